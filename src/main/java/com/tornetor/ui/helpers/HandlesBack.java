package com.tornetor.ui.helpers;

/** Takes a back press first; returns true when it used it. */
public interface HandlesBack {
  boolean onBackPressed();
}
