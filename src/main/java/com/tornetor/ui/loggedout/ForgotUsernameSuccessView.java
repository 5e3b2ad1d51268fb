/*
 * Shows the success message and a log-in button for the forgot-username flow. It takes its
 * presenter from the screen component on construction and links to it while attached to a window.
 */
package com.tornetor.ui.loggedout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tornetor.R;
import com.tornetor.ui.helpers.DaggerService;

import javax.inject.Inject;

/**
 * Tells where the username reminder went, with a way back to log in.
 */
public class ForgotUsernameSuccessView extends BaseView {
  @Inject ForgotUsernameSuccessScreen.Presenter presenter;

  private TextView message;

  /**
   * The context must yield this screen's Component, or the cast throws ClassCastException.
   * Injecting here means the presenter is set before any click or attach.
   */
  public ForgotUsernameSuccessView(Context context, AttributeSet attrs) {
    super(context, attrs);
    ((ForgotUsernameSuccessScreen.Component) DaggerService.getDaggerComponent(context))
        .inject(this);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    message = (TextView) findViewById(R.id.message);
    findViewById(R.id.log_in_button).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(android.view.View v) {
        presenter.onClickLogIn();
      }
    });
  }

  /**
   * Only valid after onFinishInflate() has found the message view; before that the field is null.
   */
  void setMessage(String text) {
    message.setText(text);
  }

  @Override
  void showError(String text) {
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
