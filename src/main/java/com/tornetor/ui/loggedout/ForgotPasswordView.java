/*
 * Binds the first recovery-step layout to ForgotPasswordScreen.Presenter. The constructor injects
 * the presenter from the screen component found through the context. onFinishInflate finds the
 * username field, buttons and error text and routes the send, forgot-username and cancel clicks to
 * the presenter. Attach and detach hand the view to the presenter and take it back. The presenter
 * calls back through setUsername, setForgotUsernameVisible and showError.
 */
package com.tornetor.ui.loggedout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tornetor.R;
import com.tornetor.ui.helpers.DaggerService;

import javax.inject.Inject;

public class ForgotPasswordView extends BaseView {

    @Inject
    ForgotPasswordScreen.Presenter presenter;

    private EditText usernameView;
    private View sendResetCode;
    private View forgotUsername;
    private View cancel;
    private TextView errorMessage;

    /**
     * Requires a context whose Dagger component is a ForgotPasswordScreen.Component; any other
     * type makes the cast throw.
     */
    public ForgotPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((ForgotPasswordScreen.Component) DaggerService.getDaggerComponent(context)).inject(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // look up the child views
        usernameView = (EditText) findViewById(R.id.username);
        sendResetCode = findViewById(R.id.send_reset_code);
        forgotUsername = findViewById(R.id.forgot_username);
        cancel = findViewById(R.id.cancel);
        errorMessage = (TextView) findViewById(R.id.error_message);

        // set event listeners
        sendResetCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the field's current text, so an empty field reaches the presenter as an
                // empty string and triggers its error.
                presenter.onClickSendResetCode(usernameView.getText().toString());
            }
        });

        forgotUsername.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onClickForgotUsername();
            }
        });

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onClickCancel();
            }
        });
    }

    /**
     * Called from the presenter's onLoad, which depends on onFinishInflate having already found
     * usernameView.
     */
    void setUsername(String username){
        usernameView.setText(username);
    }

    void setForgotUsernameVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the link's space in the layout while it is hidden.
        forgotUsername.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    void showError(String message) {
        errorMessage.setText(message);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers the view with the presenter; the matching dropView runs on detach.
        presenter.takeView(ForgotPasswordView.this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        presenter.dropView(ForgotPasswordView.this);
    }


}
