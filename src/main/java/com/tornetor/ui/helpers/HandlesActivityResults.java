package com.tornetor.ui.helpers;

import android.content.Intent;

/**
 * A shown screen that takes the host activity's results. Not named onActivityResult, which a View
 * already has (hidden, returning void) in the platform that Robolectric runs.
 */
public interface HandlesActivityResults {
  boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
