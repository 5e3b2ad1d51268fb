package com.tornetor.ui.helpers;

/** A shown screen that takes the host activity's permission results. */
public interface HandlesPermissionsResults {
  boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
