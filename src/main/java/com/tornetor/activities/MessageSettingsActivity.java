/*
 * Displays the user's message settings and edits them: signature, automated SMS response and
 * whether incoming messages are allowed, with a link to SMS forwarding. onCreate wires the rows
 * and binds the current userSettings values. onResume starts a settings refresh and registers a
 * UserSettings.UPDATE receiver that rebinds. onPause removes that receiver. Each edit goes
 * straight to a userSettings setter, and only when the value differs from the stored one.
 */
package com.tornetor.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.tornetor.Events;
import com.tornetor.R;

import org.json.JSONObject;

public class MessageSettingsActivity extends BaseLoggedInActivity {

    public static final String TAG = "MessageSettingsActivity";

    /**
     * Lets the anonymous listeners pass the activity itself as a Context and reach its members.
     */
    final MessageSettingsActivity self = this;
    private View mTopBackButton, mSignatureSection, mAutoResponseSection, mForwardingSection;
    private TextView mSignatureDescription, mAutoResponseDescription, mIncomingMessagingDescription;
    private SwitchCompat mIncomingMessagesSelect;

    public static void start(Context context) {
        Intent starter = new Intent(context, MessageSettingsActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_message_settings);

        mTopBackButton = findViewById(R.id.top_back_button);
        mSignatureSection = findViewById(R.id.signature_section);
        mSignatureDescription = (TextView) findViewById(R.id.signature_status);
        mAutoResponseSection = findViewById(R.id.auto_response_section);
        mAutoResponseDescription = (TextView) findViewById(R.id.auto_response_status);
        mIncomingMessagingDescription = (TextView) findViewById(R.id.incoming_message_description);
        mIncomingMessagesSelect = (SwitchCompat) findViewById(R.id.incoming_message_value);
        mForwardingSection = findViewById(R.id.forwarding_section);

        mTopBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBack();
            }
        });

        mSignatureSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSignatureDialog();
            }
        });

        mAutoResponseSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAutoResponseDialog();
            }
        });

        // The switch shows incoming messages as enabled, so its checked state is inverted before
        // it is stored as the disable flag; turning the switch off passes true.
        mIncomingMessagesSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDisableIncomingMessages(!((SwitchCompat) view).isChecked());
            }
        });

        mForwardingSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SmsForwardingActivity.start(self);
            }
        });

        bindData();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The loader's result goes unused because onComplete is empty, so the screen only redraws
        // through the UserSettings.UPDATE receiver registered below.
        runLoader(new JsonLoader() {
            @Override
            public JSONObject run(Context context) {
                return userSettings.refresh();
            }

            @Override
            public void onComplete(Context context, JSONObject result) {

            }
        });

        // Registered on every resume and paired with the off call in onPause, so updates are bound
        // only while the screen is in the foreground.
        Events.on(self, "UserSettings.UPDATE", new Events.Receiver() {
            @Override
            public void onReceive(JSONObject object) {
                bindData();
            }
        });

    }

    @Override
    protected void onPause() {
        off("UserSettings.UPDATE");
        super.onPause();
    }

    /**
     * Copies the current settings into the views, once from onCreate and again on each
     * UserSettings.UPDATE. The stored flag means "disable", so the switch and its description both
     * use its negation.
     */
    public void bindData() {
        mSignatureDescription.setText(userSettings.getSignature());
        mAutoResponseDescription.setText(userSettings.getAutomatedSmsResponse());
        mIncomingMessagesSelect.setChecked(!userSettings.getDisableIncomingMessages());
        mIncomingMessagingDescription.setText(
                !userSettings.getDisableIncomingMessages() ?
                        getString(R.string.settings_message_incoming_on) :
                        getString(R.string.settings_message_incoming_off)
        );
    }

    private void showSignatureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(getLayoutInflater().inflate(R.layout.activity_settings_signature, null))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The signature is written only when it changed, so pressing OK on an
                        // untouched dialog makes no setSignature call.
                        String signature = ((EditText) ((AlertDialog) dialog).findViewById(R.id.signature)).getText().toString();
                        if (!signature.equals(userSettings.getSignature())) {
                            userSettings.setSignature(signature);
                        }
                        dialog.dismiss();
                    }
                });
        // The EditText sits in the dialog's inflated view, which findViewById reaches only after
        // show(), so the current signature is filled in after showing.
        mDialog = builder.show();
        ((EditText) mDialog.findViewById(R.id.signature)).setText(userSettings.getSignature());
    }

    private void setDisableIncomingMessages(boolean disableIncoming) {
        // Skips the write when the stored flag already matches.
        if (disableIncoming != userSettings.getDisableIncomingMessages()) {
            userSettings.setDisableIncomingMessages(disableIncoming);
        }
    }

    private void showAutoResponseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        builder.setView(getLayoutInflater().inflate(R.layout.activity_settings_automated_response, null))
                .setPositiveButton(self.getString(R.string.generic_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        AlertDialog d = (AlertDialog) dialog;
                        SwitchCompat shouldRespond = (SwitchCompat) d.findViewById(R.id.value);
                        // An empty string means auto response is off. With the switch unchecked
                        // the typed text is dropped and "" is stored, whatever the field holds.
                        String response = shouldRespond.isChecked() ? ((TextView) d.findViewById(R.id.response)).getText().toString() : "";
                        if (!self.userSettings.getAutomatedSmsResponse().equals(response)) {
                            self.userSettings.setAutomatedSmsResponse(response);
                        }
                        dialog.dismiss();
                    }
                });
        mDialog = builder.show();

        final SwitchCompat shouldAutoRespond = (SwitchCompat) mDialog.findViewById(R.id.value);
        final TextView response = (TextView) mDialog.findViewById(R.id.response);

        // The switch starts checked only when a non-empty response is stored.
        shouldAutoRespond.setChecked(!userSettings.getAutomatedSmsResponse().equals(""));

        // Shows the response field while the switch is on and removes it from layout while it is
        // off.
        shouldAutoRespond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shouldAutoRespond.isChecked()) {
                    response.setVisibility(View.VISIBLE);
                } else {
                    response.setVisibility(View.GONE);
                }
            }
        });

        // The field is filled and shown only for a non-empty stored response. Otherwise it keeps
        // its layout visibility until the switch is turned on.
        if (!userSettings.getAutomatedSmsResponse().equals("")) {
            response.setText(userSettings.getAutomatedSmsResponse());
            response.setVisibility(View.VISIBLE);
        }
    }
}
