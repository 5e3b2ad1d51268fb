package com.tornetor.ui.helpers;

import android.view.Menu;
import android.view.MenuItem;

/** A shown screen that adds items to the host activity's options menu and handles them. */
public interface AddsToOptionsMenu {
  Menu onCreateOptionsMenu(Menu menu);

  boolean onOptionsItemSelected(MenuItem item);
}
