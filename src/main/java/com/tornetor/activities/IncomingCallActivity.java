/*
 * Shows the incoming-call screen for the number in the "fromNumber" extra, with the caller's
 * contact name when one matches. onCreate looks up the contact, sets up the window and buttons,
 * and reports the call to the API. Once the telephony service connects, a listener reacts to
 * conversation state changes by finishing the screen or clearing the decline flag. Answer hands
 * off to ActiveCallActivity and accepts the call. onPause on a finishing screen declines the call
 * while mDeclineOnFinish is still set, then removes the listener.
 */
package com.tornetor.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.tornetor.R;
import com.tornetor.models.Contact;
import com.tornetor.net.pojos.CallObservation;
import com.tornetor.telephony.TelephonyServiceListener;
import com.tornetor.telephony.TelephonyUtils;
import com.tornetor.util.Format;
import com.tornetor.util.PhoneNumberUtils;

import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Full-screen ringing screen, shown even over the lock screen. Finishing it declines the call unless
 * the call was answered, had already ended, or the service reported a state that clears
 * mDeclineOnFinish.
 */
public class IncomingCallActivity extends BaseCallActivity {

	public static final String TAG = IncomingCallActivity.class.getSimpleName();

	private View mIgnore, mAnswer;

	private TextView mName, mNumber, mCallStatus;
	private Chronometer mTimer;
	private String mFromNumber;
	private Contact mContact;
	/**
	 * Finishing declines the call while this is true, as Ignore and Back do. A pause that leaves
	 * the screen open (power key, notification shade) does not.
	 */
	private boolean mDeclineOnFinish = true;

	@Override
	protected void onTelephonyServiceConnected() {
		// With no active call left, the ringing notification is cleared and the screen closes
		// without declining.
		if (!telephonyService.hasActiveCall()) {
			TelephonyUtils.cancelNotification(TelephonyUtils.NOTIFICATION_RINGING);

			// If there is no active call, finish. (e.g. caller hangs up during
			// ringing)
			mDeclineOnFinish = false;
			this.finish();
			return;
		}

		telephonyService.addListener(new TelephonyServiceListener() {
			@Override
			public void onAccountRegistrationChanged(boolean isRegistered) {
			}

			@Override
			public void onConversationStateChanged(int state) {
				// Only states 1060, 1040 and 0 are handled. 1060 and 0 close the screen without
				// declining, while 1040 only clears the flag so a later finish does not decline.
				// Other states are ignored.
				switch (state) {
				case 1060:
					TelephonyUtils.cancelNotification(TelephonyUtils.NOTIFICATION_RINGING);
					mDeclineOnFinish = false;
					IncomingCallActivity.this.finish();
					break;
				case 1040:
					mDeclineOnFinish = false;
					break;
				case 0:
					mDeclineOnFinish = false;
					TelephonyUtils.cancelNotification(TelephonyUtils.NOTIFICATION_RINGING);
					IncomingCallActivity.this.finish();
					break;
				}
			}

			@Override
			public void onCallDetailsUpdated(
					@SuppressWarnings("rawtypes") Map details) {
			}

			@Override
			public void onTelephonyError(String error) {
				// The entitlements error opens the upgrade prompt; any other error text is shown
				// unchanged in a toast.
				if (error.equals("TelephonyUtils.ENTITLEMENTS_ERROR")) {
					showUpgrade(getString(R.string.upgrade_over_minutes));
				} else {
					Toast.makeText(IncomingCallActivity.this, error,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onConversationStatisticsUpdated(
					final Map statisticsMap) {
			}

			@Override
			public void onMuteToggle(boolean isMute) {
			}

			@Override
			public void onSpeakerphoneToggled(boolean isOn) {
			}
		});

		// onCreate disabled the buttons if the service was not yet bound; they are enabled now
		// that the call can be accepted or declined.
		if (mAnswer != null)
			mAnswer.setEnabled(true);
		if (mIgnore != null)
			mIgnore.setEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// Determine the incoming caller.
		if (intent.hasExtra("fromNumber")) {
			// The number is normalized before the lookup, and only the first matching contact row
			// is used. The cursor is closed even if reading it throws.
			mFromNumber = PhoneNumberUtils.normalize(intent.getStringExtra("fromNumber"));

			// Try to find a corresponding contact.
			Cursor cursor = null;
			try {
				cursor = Contact.getByNumber(this, mFromNumber);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					mContact = new Contact(cursor, this.application);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		// Special Android layout goodies that allow this activity to show over
		// home screen and stuff.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Fullscreen and show-when-locked flags let the ringing screen appear over the lock
		// screen. Window features such as the no-title request above must be set before
		// setContentView.
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.activity_incoming_call);

		mName = (TextView) findViewById(R.id.call_name);
		mNumber = (TextView) findViewById(R.id.call_number);
		mTimer = (Chronometer) findViewById(R.id.call_timer);

		mIgnore = findViewById(R.id.ignore);
		mAnswer = findViewById(R.id.answer);

		mCallStatus = (TextView) findViewById(R.id.call_status);

		// The caller's number from the extra is reported to the API as an observed call.
		if (intent.hasExtra("fromNumber")) {
			mFromNumber = intent.getStringExtra("fromNumber");
			observeCall(mFromNumber);
		}

		mAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the flag means that a later finish of this screen does not decline the
				// call being answered.
				mDeclineOnFinish = false;

				Intent activeCall = new Intent(IncomingCallActivity.this,
						ActiveCallActivity.class);
				activeCall.putExtra("TargetNumber", PhoneNumberUtils.normalize(mFromNumber));
				startActivity(activeCall);
				TelephonyUtils.cancelNotification(TelephonyUtils.NOTIFICATION_RINGING);
				mDeclineOnFinish = false;
				telephonyService.acceptCall();
			}
		});

		bindData();

		mIgnore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignore finishes with mDeclineOnFinish still set, so onPause declines the call.
				TelephonyUtils.cancelNotification(TelephonyUtils.NOTIFICATION_RINGING);
				IncomingCallActivity.this.finish();
			}
		});

		// Both buttons stay disabled until onTelephonyServiceConnected if the service is not bound
		// yet.
		mAnswer.setEnabled(telephonyService != null);
		mIgnore.setEnabled(telephonyService != null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindData();
	}

	@Override
	protected void onPause() {
		// Only a finishing screen acts here. A pause that keeps the screen open neither declines
		// the call nor drops the listener.
		if (telephonyService != null && isFinishing()) {
			// The listener is removed when the screen finishes, including when the call was answered.
			if (this.mDeclineOnFinish) {
				telephonyService.declineCall();
				Toast.makeText(this,
						this.getString(R.string.incoming_call_declined),
						Toast.LENGTH_LONG).show();
			}
			telephonyService.removeListener();
		}
		super.onPause();
	}

	public void bindData() {
		if (mContact != null) {
			mName.setText(mContact.getName());
		} else {
			mName.setText(this.getString(R.string.no_contact_name));
		}
		mNumber.setText(Format.phoneNumber(mFromNumber));
		// While ringing there is no call time to show, so the timer stays hidden and the status
		// reads as incoming.
		mTimer.setVisibility(View.GONE);
		mCallStatus.setText(this.getString(R.string.incoming_call));
	}

	/**
	 * Reports the call to the API with the user's own number as the destination, the caller's
	 * number, and the device's ANDROID_ID. Success is ignored and failure is only logged.
	 */
	private void observeCall(String fromNumber) {
		String to = userProfile.getTorneTorNumber();
		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		torneTorApiService.observeCall(new CallObservation(to, fromNumber, deviceId),
				new retrofit.Callback<JsonObject>() {
					@Override
					public void success(JsonObject data, Response response) {
					}

					@Override
					public void failure(RetrofitError error) {
						logger.logV(TAG, "Failed to observe call");
					}
				});
	}
}
