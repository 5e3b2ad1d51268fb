/*
 * Contract for a dialog tied to a NavActivity that can be shown, cleared and asked whether to
 * redeploy.
 */
package com.tornetor.ui;

public interface PersistentDialog {

  public boolean shouldRedeploy();

  public void setActivity(NavActivity activity);

  public void show();

  public void clear();
}
