/*
 * Keeps the re-show flag and the NavActivity that subclasses show on; clear dismisses that
 * activity's dialog and resets the flag, so shouldRedeploy turns false.
 */
package com.tornetor.ui;

public abstract class BasePersistentDialog implements PersistentDialog {
    boolean shouldShow = false;
    NavActivity activity;

    @Override
    public boolean shouldRedeploy() {
        return shouldShow;
    }

    @Override
    public void clear() {
        activity.clearDialog();
        shouldShow = false;
    }

    @Override
    public void setActivity(NavActivity activity) {
        this.activity = activity;
    }
}
