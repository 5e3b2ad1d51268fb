/*
 * Inflated view for the login screen that forwards every user action to its injected
 * LoginScreen.Presenter. The constructor injects the presenter from the LoginScreen component
 * found in the context, onFinishInflate binds the widgets and listeners, and attach and detach
 * hand the view to and from the presenter. Activity results are delegated to the presenter, and
 * showError writes into the error text field.
 */
package com.tornetor.ui.loggedout;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.tornetor.R;
import com.tornetor.ui.helpers.DaggerService;
import com.tornetor.ui.helpers.HandlesActivityResults;

import javax.inject.Inject;

public class LoginView extends BaseView implements HandlesActivityResults {
  @Inject LoginScreen.Presenter presenter;

  private EditText username;
  private EditText password;
  private View logInWithTorneTor;
  private View logInWithGoogle;
  private View forgotPassword;
  private View forgotUsername;
  private View help;
  private TextView errorMessage;
  private CheckBox showPassword;

  public LoginView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Injection happens in the constructor, so presenter is set before onFinishInflate wires any
    // listener; the context must carry a LoginScreen.Component that DaggerService can return.
    LoginScreen.Component daggerComponent =
        DaggerService.getDaggerComponent(context);
    daggerComponent.inject(this);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    username = (EditText) findViewById(R.id.username);
    password = (EditText) findViewById(R.id.password);
    logInWithTorneTor = findViewById(R.id.log_in_with_tornetor);
    logInWithGoogle = findViewById(R.id.log_in_with_google);
    forgotPassword = findViewById(R.id.forgot_password);
    forgotUsername = findViewById(R.id.forgot_username);
    showPassword = (CheckBox) findViewById(R.id.show_password);
    help         = findViewById(R.id.help);
    errorMessage = (TextView) findViewById(R.id.error_message);

    logInWithTorneTor.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Field text is read at click time, so the presenter always gets the current contents.
        presenter.onClickLogInWithTorneTor(username.getText().toString(), password.getText().toString());
      }
    });

    logInWithGoogle.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        presenter.onClickLogInWithGoogle();
      }
    });

    forgotPassword.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        presenter.onClickForgotPassword();
      }
    });

    forgotUsername.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        presenter.onClickForgotUsername();
      }
    });

    showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        showPassword(b);
      }
    });

    // Any editor action on the password field submits the login, a hardware Enter on its key down
    // only. Returning true consumes the event.
    password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // A null keyEvent comes from a soft-keyboard action such as Done; a hardware Enter sends
        // both down and up events, and only the down triggers a login, so it submits once.
        if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
          presenter.onClickLogInWithTorneTor(username.getText().toString(), password.getText().toString());
        }
        return true;
      }
    });

    help.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        presenter.onClickHelp();
      }
    });
  }

  void showPassword(boolean visible) {
    if (visible) {
      // Both variants keep TYPE_CLASS_TEXT; only the variation changes between visible and masked
      // password text.
      password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    } else {
      password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
  }

  @Override
  void showError(String message) {
    errorMessage.setText(message);
  }

  // Take a reference to self when added to the hierarchy.

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Between takeView and dropView the presenter can reach this view through getView, which its
    // click handlers rely on.
    presenter.takeView(this);
  }

  // Drop reference to self when removed from the hierarchy.

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    presenter.dropView(this);
  }

  @Override
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Reports whatever the presenter returns, so results for the two Google request codes count as
    // handled and others do not.
    return presenter.handleActivityResult(requestCode, resultCode, data);
  }
}
