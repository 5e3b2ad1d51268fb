/*
 * Turns clicks on the log-in and sign-up buttons into presenter calls. The presenter is injected
 * at construction and tied to the view only while it is attached to a window.
 */
package com.tornetor.ui.loggedout;

import android.content.Context;
import android.util.AttributeSet;

import com.tornetor.R;
import com.tornetor.ui.helpers.DaggerService;

import javax.inject.Inject;

/**
 * The logged-out landing screen: log in or sign up.
 */
public class InitialView extends BaseView {
  @Inject InitialScreen.Presenter presenter;

  /**
   * The context must yield InitialScreen's Component; any other component type makes this cast
   * throw ClassCastException.
   */
  public InitialView(Context context, AttributeSet attrs) {
    super(context, attrs);
    ((InitialScreen.Component) DaggerService.getDaggerComponent(context)).inject(this);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    findViewById(R.id.log_in_button).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(android.view.View v) {
        presenter.onClickLogIn();
      }
    });
    findViewById(R.id.sign_up_button).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(android.view.View v) {
        presenter.onClickSignUp();
      }
    });
  }

  /**
   * Errors passed in are dropped; this screen shows none.
   */
  @Override
  void showError(String message) {
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    presenter.takeView(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    presenter.dropView(this);
  }
}
