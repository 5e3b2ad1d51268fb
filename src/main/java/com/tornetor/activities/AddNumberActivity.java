/*
 * Collects a phone number and a confirmation method (text or call) and posts them to the
 * forwarding-number API call. On success it opens ConfirmForwardingNumberActivity with the
 * server's reply. Two radio listeners keep mMethod in step with whichever button is checked, and
 * submit reads that value when the button is pressed. When the confirmation screen returns its
 * SUCCESS result under the CONFIRM request code, this activity finishes as well.
 */
package com.tornetor.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornetor.R;
import com.tornetor.net.BaseCallback;
import com.tornetor.util.AndroidUtils;
import com.tornetor.util.PhoneNumberUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class AddNumberActivity extends BaseLoggedInActivity{
    public static final String TAG = "AddNumberActivity";

    public static int CONFIRM;

    private View     mTopBackButton;
    private TextView mNumber;
    private RadioButton mText;
    private RadioButton mCall;
    private View     mSubmit;

    /**
     * The method codes are sent as strings in confirmationType: text gives "0" and call gives "1".
     */
    private int METHOD_TEXT = 0;
    private int METHOD_CALL = 1;
    private int mMethod;

    public static void start(Context context) {
        Intent intent = new Intent(context, AddNumberActivity.class);

        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_add_number);

        mTopBackButton = findViewById(R.id.top_back_button);
        mNumber = (TextView) findViewById(R.id.number);
        mText = (RadioButton) findViewById(R.id.text_radio);
        mCall = (RadioButton) findViewById(R.id.call_radio);
        mSubmit = findViewById(R.id.submit_button);

        // Text is the default, so a submit with no radio touched sends confirmationType "0".
        mMethod = METHOD_TEXT;

        mTopBackButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onClickBack();
            }
        });

        // Formats the number as the user types; submit passes the displayed text through
        // PhoneNumberUtils.normalize before sending it.
        mNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        mText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only the check event acts. Unchecking mCall here fires its listener with
                // isChecked false, which does nothing, so the two listeners never bounce off each
                // other.
                if(isChecked) {
                    mCall.setChecked(false);
                    mMethod = METHOD_TEXT;
                }
            }
        });

        mCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    mText.setChecked(false);
                    mMethod = METHOD_CALL;
                }
            }
        });

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                submit();
            }
        });
    }

    private void submit() {
        // The loading dialog is stored in mDialog, so clearDialog, finish() or the next dialog
        // shown dismisses it.
        showLoading(getString(R.string.add_number_loading));

        JSONObject post = new JSONObject();
        try {
            post.put("number", PhoneNumberUtils.normalize(mNumber.getText().toString()));
            post.put("confirmationType", Integer.toString(mMethod));
        } catch (JSONException error) {
            // no-op
        }

        // The body is the JSON object converted for Gson; userSettings is inherited from
        // BaseLoggedInActivity and handed to the callback.
        torneTorApiService.addForwardingNumbers(AndroidUtils.jsonToGson(post), new BaseCallback(this, userSettings) {
            @Override public void success(JsonObject jsonObject, Response response) {
                // The whole reply is passed as a JSON string under "numberData"; the outcome comes
                // back through onActivityResult under CONFIRM.
                startActivityForResult(new Intent(AddNumberActivity.this, ConfirmForwardingNumberActivity.class).putExtra("numberData", jsonObject.toString()), CONFIRM);
            }
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code or result leaves this screen open.
        if (requestCode == CONFIRM && resultCode == ConfirmForwardingNumberActivity.SUCCESS) {
            finish();
        }
    }

}
