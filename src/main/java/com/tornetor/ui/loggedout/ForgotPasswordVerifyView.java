/*
 * Binds the verification-step layout to ForgotPasswordVerifyScreen.Presenter. The constructor
 * injects the presenter from the screen's component found through the context. onFinishInflate
 * looks up the code, password and error widgets and routes the verify, resend and cancel buttons
 * to presenter methods. Attach and detach hand the view to the presenter and take it back. The
 * presenter reports problems through showError, which writes into the error text view.
 */
package com.tornetor.ui.loggedout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tornetor.R;
import com.tornetor.ui.helpers.DaggerService;

import javax.inject.Inject;

public class ForgotPasswordVerifyView extends BaseView {

    @Inject
    ForgotPasswordVerifyScreen.Presenter presenter;

    private EditText verificationCode;
    private EditText newPassword;
    private View verify;
    private Button resendCode;
    private Button cancel;
    private TextView errorMessage;

    /**
     * The context's Dagger component is cast to ForgotPasswordVerifyScreen.Component, so this view
     * works only inside that screen's context; any other component type throws ClassCastException.
     */
    public ForgotPasswordVerifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((ForgotPasswordVerifyScreen.Component) DaggerService.getDaggerComponent(context)).inject(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // look up the child views
        verificationCode = (EditText) findViewById(R.id.verification_code);
        newPassword = (EditText) findViewById(R.id.new_password);
        verify = findViewById(R.id.verify);
        resendCode = (Button) findViewById(R.id.resend_code);
        cancel = (Button) findViewById(R.id.cancel);
        errorMessage = (TextView) findViewById(R.id.error_message);

        // listeners
        verify.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the raw text of both fields; the presenter does all the validation.
                presenter.onClickVerify(
                        verificationCode.getText().toString(),
                        newPassword.getText().toString()
                );
            }
        });

        resendCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onClickResendCode();
            }
        });

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onClickCancel();
            }
        });
    }

    @Override
    void showError(String message) {
        errorMessage.setText(message);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pairs with dropView in onDetachedFromWindow, so the presenter is given this view only
        // between attach and detach.
        presenter.takeView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        presenter.dropView(this);
    }
}
