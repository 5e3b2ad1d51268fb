package com.tornetor.ui.loggedout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root of every logged-out screen layout. Subclasses inject their presenter in the constructor and
 * show its errors.
 */
public abstract class BaseView extends FrameLayout {

  public BaseView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  abstract void showError(String message);
}
