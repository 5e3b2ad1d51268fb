/*
 * Confirms a forwarding number with a code the user enters. onCreate parses the number record from
 * the NUMBER_DATA extra, shows its number in the description and adds the makePersonalCell flag
 * from the intent. onConfirm sends the record with the code to updateForwardingNumber; on success
 * onConfirmed refreshes user settings, returns SUCCESS and finishes. A code is submitted from the
 * button, from any editor action, or as soon as six characters are typed, and onResend posts the
 * number again to request a new code.
 */
package com.tornetor.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornetor.R;
import com.tornetor.net.BaseCallback;
import com.tornetor.util.AndroidUtils;
import com.tornetor.util.Format;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class ConfirmForwardingNumberActivity extends BaseLoggedInActivity {
	public static final String TAG = "ConfirmForwardingNumberActivity";
	public static final String NUMBER_DATA = "numberData";
	public static final String MAKE_PERSONAL_CELL = "makePersonalCell";

	private TextView mCode;
	private View mSubmit;
	private View mResend;
	private JSONObject mConfirmingNumberData;
	
	/**
	 * Result code returned to the caller, which compares resultCode against it.
	 */
	public static int SUCCESS = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_confirm_forwarding_number);
		// Empty default so later opt calls still work; finish() does not end onCreate, so a parse
		// failure still fills the description with "your phone".
		mConfirmingNumberData = new JSONObject();
		try {
			mConfirmingNumberData = new JSONObject(getIntent().getExtras().get(NUMBER_DATA).toString());
		} catch (JSONException e) {
			finish();
		}
		
		TextView description = (TextView) findViewById(R.id.description); 
		String descriptionText = getResources().getString(R.string.confirm_forwarding_number_description)
			.replace("{NUMBER}", Format.phoneNumber(mConfirmingNumberData.optString("number", "your phone")));
		description.setText(descriptionText);
		
		mCode = (TextView) findViewById(R.id.number);
		mSubmit = findViewById(R.id.confirm_button);
		mResend = findViewById(R.id.resend_button);
		
		mCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// Every editor action submits, whatever its actionId; a hardware Enter on its key down only.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					onConfirm();
				}
				return true;
			}
		});
		
		mCode.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) { 
				// Six characters submit automatically, while onConfirm itself accepts codes from
				// four characters.
				if (s.length() == 6) {
					onConfirm();
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		mSubmit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			onConfirm();
		}});
		
		mResend.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			onResend();
		}});
		
		try {
			// The flag travels inside the confirmation request; without the extra it is false.
			mConfirmingNumberData.put("makePersonalCell", getIntent().getBooleanExtra(MAKE_PERSONAL_CELL, false));
		} catch (JSONException e) {
			logger.handleException(TAG, e);
		}
	}

	public void onConfirm() {
		String code = mCode.getText().toString();
		// Codes shorter than four characters are ignored without any message.
		if (code == null || (code.length() < 4)) return;
		
		showLoading(getString(R.string.confirm_forwarding_number_loading));
		
		try {
			// The code is added to the record, which is sent under its own id; without an "id" key
			// getString throws and no request is made.
			mConfirmingNumberData.put("confirmationCode", mCode.getText().toString());
			torneTorApiService.updateForwardingNumber(mConfirmingNumberData.getString("id"), 
					AndroidUtils.jsonToGson(mConfirmingNumberData), new BaseCallback(this, userSettings) { 
				public void success(JsonObject data, Response response){
					onConfirmed();
				}
			});
		} catch (JSONException e){
			
		}
	}

	public void onConfirmed() {
		runLoader(new JsonLoader() { public JSONObject run(Context context) {
			return userSettings.refresh();
		}; public void onComplete(Context context, JSONObject data) {
			// SUCCESS is returned once the refresh completes, whatever its result.
			setResult(SUCCESS);
			finish();
		}});
	}
	
	private void onResend(){
		showLoading(getString(R.string.add_number_loading));
		JSONObject requestData = new JSONObject();
		try {
			requestData.put("number", mConfirmingNumberData.getString("number"));
			// optInt gives 0 when confirmationType is absent, so "0" is then sent.
			requestData.put("confirmationType", Integer.toString(mConfirmingNumberData.optInt("confirmationType")));
		} catch (JSONException e) { }
		
		torneTorApiService.addForwardingNumbers(AndroidUtils.jsonToGson(requestData), new BaseCallback(this, userSettings){ 
			public void success(JsonObject data, Response response){
				clearDialog();
		}});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result for request code AddNumberActivity.CONFIRM, whatever its result code, is passed
		// on as SUCCESS.
		if (requestCode == AddNumberActivity.CONFIRM) {
			setResult(SUCCESS);
			finish();
		}
	}

}
