/*
 * Lets the user enter a new cell number and register it as their personal cell. onClickSend
 * normalizes the typed number and posts it to addForwardingNumbers; on success it opens
 * ConfirmForwardingNumberActivity with the response and the makePersonalCell flag, then finishes.
 * A 400 response is handled as an existing number: onPhoneNumberExists fetches the forwarding
 * numbers on a worker thread, picks the one matching the typed number and updates it with
 * makePersonalCell set. Other failures go to onApiError.
 */
package com.tornetor.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.tornetor.R;
import com.tornetor.net.ApiResponse;
import com.tornetor.util.AndroidUtils;
import com.tornetor.util.PhoneNumberUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangeCellNumberActivity extends BaseLoggedInActivity {
	public static final String TAG = "ChangeCellNumberActivity";
	
	private View mTopBackButton;
	private EditText mNumber;
	private View mSend;
	
	public static void start(Context context) {
		context.startActivity(new Intent(context, ChangeCellNumberActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_cell_number);
		mTopBackButton = findViewById(R.id.top_back_button);
		mNumber = (EditText) findViewById(R.id.number);
		mSend = findViewById(R.id.send_button);
		// Formats the number as it is typed; the text is normalized again before sending.
		mNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		mSend.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			onClickSend();
		}});
		
		mTopBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickBack();
			}
		});
	}
	
	public void onClickSend() {
		showLoading(getString(R.string.change_cell_number_loading));
		JSONObject numberData = new JSONObject();
		// A JSONException is ignored, leaving the request body without a number.
		try {
			numberData.put("number", PhoneNumberUtils.normalize(mNumber.getText().toString()));
		} catch (JSONException e) { }
		
		torneTorApiService.addForwardingNumbers(AndroidUtils.jsonToGson(numberData), new retrofit.Callback<JsonObject>() { public void success(JsonObject data, Response response) {
			clearDialog();
			// The server's response becomes the NUMBER_DATA extra that the confirmation screen
			// parses.
			confirmNumber(data.toString());
			clearDialog();
			finish();
		}; public void failure(RetrofitError error) {
			clearDialog();
			ApiResponse torneTorApiResponse = new ApiResponse(error);
			// A 400 takes the existing-number path with the raw typed text; any other code goes to
			// the generic error handler.
			if (torneTorApiResponse.getCode() == 400) {
				onPhoneNumberExists(mNumber.getText().toString(), torneTorApiResponse);
			}else {
				onApiError(torneTorApiResponse, true, userSettings);
			}
		}});
	}
	
	protected void onPhoneNumberExists(final String number, final ApiResponse notAdded) {
		new Thread(new Runnable() { public void run() {
			final JSONObject numbersResponse;
			try {
				// A synchronous call, so it runs on this worker thread; on failure the error is
				// reported and nothing else happens.
				numbersResponse = AndroidUtils.gsonToJson(torneTorApiService.getForwardingNumbers());
			} catch (RetrofitError e) {
				onApiError(new ApiResponse(e), true, userSettings);
				return;
			}
			
			JSONObject numberForwardData = new JSONObject();
			JSONArray numberFwdDataArray = numbersResponse.optJSONArray("objects");
			// The typed number is normalized but stored numbers are compared as returned, and the
			// last match wins. With no match the object stays empty, get("id") throws, and the
			// server's 400 reason is shown.
			for (int i = 0; i < numberFwdDataArray.length(); i++) {
				JSONObject fwdData = numberFwdDataArray.optJSONObject(i);
				if (fwdData.optString("number").equals(PhoneNumberUtils.normalize(number))) {
					numberForwardData = fwdData;
				}
			}
			try {
				// The flag is added to the matched record, which is then sent back under its own
				// id.
				numberForwardData.put("makePersonalCell", true);
	    	
				torneTorApiService.updateForwardingNumber(numberForwardData.get("id").toString(), 
						AndroidUtils.jsonToGson(numberForwardData), new retrofit.Callback<JsonObject>() {
						public void success(JsonObject data, Response response) {
							onSuccess();
						}; public void failure(RetrofitError error) {
							// The error dialog is skipped when the activity is already finishing.
							clearDialog();
							if (!isFinishing()) {
								showError("Error", new ApiResponse(error).getUserMessage(), userSettings);
							}
						}
			        });
			} catch (JSONException e) {
				logger.handleException(TAG, e);
				// A JSON failure, including a missing id, falls back to showing the original 400
				// response on the UI thread.
				runOnUiThread(new Runnable() { public void run() {
					onApiError(notAdded, true, userSettings);
				}});
			}
		}}, "ChangeCellNumberActivity.onPhoneNumberExists()").start();
	}
	
	/**
	 * Posted to the UI thread so it can be called from any thread; it clears loading, shows a
	 * toast and finishes.
	 */
	private void onSuccess() {
		runOnUiThread(new Runnable() { public void run() {
			clearDialog();
			Toast.makeText(ChangeCellNumberActivity.this, getString(R.string.change_cell_number_success), Toast.LENGTH_LONG).show();
			finish();
		}});
	}

	private void confirmNumber(String numberData) {
		Intent addNumber = new Intent(this, ConfirmForwardingNumberActivity.class);
		addNumber.putExtra(ConfirmForwardingNumberActivity.NUMBER_DATA, numberData);
		addNumber.putExtra(ConfirmForwardingNumberActivity.MAKE_PERSONAL_CELL, true);
		startActivityForResult(addNumber, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finishes when the confirmation screen returns its SUCCESS result code.
		if (resultCode == ConfirmForwardingNumberActivity.SUCCESS) {
			finish();
		}
	}
}
