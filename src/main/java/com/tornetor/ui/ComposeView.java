package com.tornetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.tornetor.R;
import com.tornetor.ui.helpers.DaggerService;
import com.tornetor.widgets.RecipientAutoCompleteWidget;

import javax.inject.Inject;

/**
 * New message form: recipients suggested from the local contacts and groups, the text, and send.
 */
public class ComposeView extends RelativeLayout {
    @Inject ComposeScreen.Presenter presenter;

    private RecipientAutoCompleteWidget recipients;
    private EditText message;

    public ComposeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((ComposeScreen.Component) DaggerService.getDaggerComponent(context)).inject(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        recipients = (RecipientAutoCompleteWidget) findViewById(R.id.recipients);
        message = (EditText) findViewById(R.id.message_edit_text);
        findViewById(R.id.send_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onClickSend(recipients.getText().toString(), message.getText().toString());
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        presenter.takeView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        presenter.dropView(this);
        super.onDetachedFromWindow();
    }

    void addRecipient(String recipient) {
        recipients.addRecipient(recipient);
    }

    void setMessageText(String text) {
        message.setText(text);
    }
}
