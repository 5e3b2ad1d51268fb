package com.tornetor.ui.helpers;

import android.view.MenuItem;

/** A shown screen that takes the host activity's context menu clicks. */
public interface HandlesContextMenuClicks {
  boolean onContextItemSelected(MenuItem item);
}
