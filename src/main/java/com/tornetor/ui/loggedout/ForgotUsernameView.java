/*
 * Collects an e-mail address and a phone number and passes both, trimmed, to the presenter. The
 * presenter receives the view on attach and releases it on detach, and errors come back through
 * showError().
 */
package com.tornetor.ui.loggedout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.tornetor.R;
import com.tornetor.ui.helpers.DaggerService;

import javax.inject.Inject;

/**
 * Form where an e-mail address or a cell number is entered to get a username reminder.
 */
public class ForgotUsernameView extends BaseView {
  @Inject ForgotUsernameScreen.Presenter presenter;

  private EditText email;
  private EditText phone;
  private TextView errorMessage;

  /**
   * Injection in the constructor sets the presenter before the click listeners or
   * onAttachedToWindow() use it. The context must yield ForgotUsernameScreen's Component, or the
   * cast fails.
   */
  public ForgotUsernameView(Context context, AttributeSet attrs) {
    super(context, attrs);
    ((ForgotUsernameScreen.Component) DaggerService.getDaggerComponent(context)).inject(this);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    email = (EditText) findViewById(R.id.email);
    phone = (EditText) findViewById(R.id.phone);
    errorMessage = (TextView) findViewById(R.id.error_message);

    findViewById(R.id.send_username).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(android.view.View v) {
        // Both values go through even when empty; for example, "  " in the email field arrives as
        // an empty string.
        presenter.onClickSendUsername(email.getText().toString().trim(),
            phone.getText().toString().trim());
      }
    });
    findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(android.view.View v) {
        presenter.onClickCancel();
      }
    });
  }

  @Override
  void showError(String message) {
    errorMessage.setText(message);
    // Once shown, the message stays visible; this view never hides it again.
    errorMessage.setVisibility(VISIBLE);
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
