/*
 * Shows and edits the user's calling settings: voicemail transcription, disabling all calls,
 * sending all calls to voicemail, in-app calling and forwarding devices. onCreate picks one of two
 * layouts from userSettings.isCallFlowLocked(), and the locked one only offers a support call. In
 * the unlocked layout each switch changes the shared CallFlow or SipDevices instance, bindData
 * copies model state back into the views, and save pushes the flow in a background loader.
 * onResume subscribes to update events and starts loaders that refresh the call flow, SIP devices
 * and user settings, and onPause removes those subscriptions. A change of the lock flag in user
 * settings recreates the activity so the other layout is used.
 */
package com.tornetor.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.models.CallFlow;
import com.tornetor.models.SipDevices;
import com.tornetor.telephony.TelephonyService;
import com.tornetor.ui.NavActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CallingSettingsActivity extends BaseLoggedInActivity {
	
	public static final String TAG = "CallingSettingsActivity";
	
	private View mTopBackButton;
	private View mVoipSection;
	private TextView mVoipDescription;
	/**
	 * Computed in bindData as "sending calls to app and not sending all calls to voicemail", and
	 * used to preset the switch in the in-app calling dialog.
	 */
	private boolean mUseVoip;
	/**
	 * The last dialog shown from the VoIP section; its OK handler reads the switch from it, so it
	 * must be assigned before OK can be pressed.
	 */
	private AlertDialog mDialog;
	private TextView mToVoicemailDescription;
	private View mDevicesSection;
	private TextView mDevicesDescription;
	private View mGreetingSection;
	private SwitchCompat mVoicemailTranscription;
	private TextView mVoicemailTranscriptionDescription;
	private SwitchCompat mDisableCalls;
	private TextView mDisableCallsDescription;
	private SwitchCompat mToVoicemailSection;
	/**
	 * Stays null when CallFlow.getInstance throws; the switch handlers check it before calling
	 * save, which uses it unguarded.
	 */
	private CallFlow mCallFlow;
	/**
	 * Set once in onCreate and decides which layout, and so which views, exist; bindData and
	 * onResume skip all settings views when it is true.
	 */
	private boolean isLocked;
	private SipDevices mSipDevices;
	
	public static void start(Context context) {
		Intent intent = new Intent(context, CallingSettingsActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSipDevices = SipDevices.getInstance();
		
		// The locked layout has only the support entry, so none of the settings fields below are
		// looked up in that case.
		if (userSettings.isCallFlowLocked()) {
			isLocked = true;
			setContentView(R.layout.activity_calling_settings_locked);
			findViewById(R.id.chat_support).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearDialog();
					NavActivity.call(CallingSettingsActivity.this, getString(R.string.help_support_number));
				}
			});
		} else {
			isLocked = false;
			setContentView(R.layout.activity_calling_settings);
			mTopBackButton = findViewById(R.id.top_back_button);
			mGreetingSection = findViewById(R.id.greeting_section);
			mVoicemailTranscription = (SwitchCompat) findViewById(R.id.voicemail_transcription_value);
			mVoicemailTranscriptionDescription = (TextView) findViewById(R.id.voicemail_transcription_description);
			mVoipSection = findViewById(R.id.voip_section);
			mVoipDescription = (TextView) findViewById(R.id.voip_description);
			mDisableCalls = (SwitchCompat) findViewById(R.id.disable_calls_value);
			mDisableCallsDescription = (TextView) findViewById(R.id.disable_calls_description);
			mToVoicemailSection = (SwitchCompat) findViewById(R.id.send_to_voicemail_value);
			mToVoicemailDescription = (TextView) findViewById(R.id.send_to_voicemail_description);
			mDevicesSection = findViewById(R.id.devices_section);
			mDevicesDescription = (TextView) findViewById(R.id.devices_description);

			// Tapping the greeting section dials the number from userProfile.getTorneTorNumber().
			mGreetingSection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NavActivity.call(CallingSettingsActivity.this, userProfile.getTorneTorNumber());
				}
			});

			mDevicesSection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CallForwardingActivity.start(CallingSettingsActivity.this);
				}
			});
			
			mDisableCalls.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCallFlow != null) {
						// The flow is changed only when the switch differs from it and the flow
						// has loaded; bindData and save still run in either case, and bindData
						// resets the switch only for a loaded flow.
						if ((mDisableCalls.isChecked() !=  mCallFlow.isAllCallingDisabled()) && !mCallFlow.isEmpty()) {
							mCallFlow.disableAllCalls(mDisableCalls.isChecked(),
									userSettings.getKazooUserId(), userSettings.getVoicemailId());
						}
						bindData();
						save();
					}
				}
			});
			
			mVoicemailTranscription.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The new switch state goes to setTranscribeVoicemail, which writes user
					// settings only when the value differs.
					setTranscribeVoicemail(((SwitchCompat) v).isChecked());
				}
			});

			mVoipSection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mSipDevices == null) return;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(CallingSettingsActivity.this);
					View view = getLayoutInflater().inflate(R.layout.activity_settings_voip, null);
					builder = builder.setView(view);
					
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Read from mDialog, the dialog built just below, because the inflated
							// view is not kept elsewhere.
							final boolean useApp = ((SwitchCompat) mDialog.findViewById(R.id.voip_value)).isChecked();
							if (useApp != mSipDevices.isSendingCallsToApp()) {
								// enableTorneTor runs on a worker thread, then the telephony
								// service is started or stopped to match; the loading dialog shown
								// below stays until something calls clearDialog, such as bindData
								// from an update event.
								new Thread(new Runnable() { public void run() {
									mSipDevices.enableTorneTor(useApp);
									if (useApp) {
										startService(new Intent(CallingSettingsActivity.this, TelephonyService.class));
									} else {
										stopService(new Intent(CallingSettingsActivity.this, TelephonyService.class));
									}
								}}, "KeyPadFragment.mVoip.onClick()").start();
								String loadingMessage = useApp ? getString(R.string.enable_web_calls) : getString(R.string.enable_cell_bridge);
								showLoading(loadingMessage);
							}
						}
					});
					
					mDialog = builder.show();
					SwitchCompat toVoip = (SwitchCompat) mDialog.findViewById(R.id.voip_value);
					// Preset from mUseVoip, so when all calls go to voicemail the switch starts
					// off even if SipDevices is sending calls to the app.
					toVoip.setChecked(mUseVoip);
				}
			});
			
			mTopBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickBack();
				}
			});
			
			mToVoicemailSection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCallFlow != null) {
						// Unlike the disable-calls switch, this does not require a loaded flow
						// before changing it.
						if (mToVoicemailSection.isChecked() !=  mCallFlow.isSendingAllCallsToVoicemail()) {
							mCallFlow.sendAllCallsToVoicemail(mToVoicemailSection.isChecked());
						}
						bindData();
						save();
					}
				}
			});
			// On failure mCallFlow stays null and an error dialog is shown; the handlers above
			// then do nothing.
			try {
				mCallFlow = CallFlow.getInstance(userSettings);
			} catch (CallFlow.CallFlowException e) {
				showError(getString(R.string.bad_call_flow_title), getString(R.string.bad_call_flow_text), userSettings);
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only the unlocked layout needs flow and device events and refreshes; the user-settings
		// listener below runs in both layouts.
		if (!isLocked) {
			Events.on(this, ".UPDATE", new Events.Receiver() { public void onReceive(JSONObject data) {
				bindData();
			}});
			
			Events.on(this, "SipDevices.UPDATE", new Events.Receiver() { public void onReceive(JSONObject data) {
				bindData();
			}});
		
			// Loading is shown while the flow is loaded but empty or the devices are not loaded;
			// each loader's onComplete clears it. With a null flow and loaded devices no loading
			// is shown.
			if ((mCallFlow != null && mCallFlow.isEmpty()) || !mSipDevices.isLoaded) {
				showLoading(getString(R.string.loading_call_flows));
			}
			
			runLoader(new JsonLoader() { public JSONObject run(Context context) {
				try {
					// With no call flow, or on a CallFlowException, an empty object is returned, so
					// onComplete finds no "error" key and only the showError dialog reports the failure.
					if (mCallFlow != null) {
						return mCallFlow.refresh();
					}
				} catch (CallFlow.CallFlowException e) {
					runOnUiThread(new Runnable() { public void run() {
						showError(getString(R.string.bad_call_flow_title), getString(R.string.bad_call_flow_text), userSettings); 
					}});
				}
				return new JSONObject();
			}; public void onComplete(Context context, JSONObject data) {
				clearDialog();
				if (data.has("error")) { onError(data, true, userSettings); };
			}});

			// Devices are refreshed for the current account and user ids, and an "error" key in
			// the result is reported.
			runLoader(new JsonLoader() { public JSONObject run(Context context) {
				return mSipDevices.refresh(userSettings.getKazooAccountId(), userSettings.getKazooUserId());
			}; public void onComplete(Context context, JSONObject data) {
				clearDialog();
				if (data.has("error")) {
					onError(data, true, userSettings);
				}
			}});
		
		}
		
		// Example: showing the unlocked layout (isLocked false) and receiving "true" for
		// lock_voice_settings recreates the activity in the locked layout. Boolean.valueOf gives
		// false for any text but "true", ignoring case; a missing key throws, is logged, and
		// bindData still runs.
		Events.on(this, "UserSettings.UPDATE", new Events.Receiver() {
			public void onReceive(JSONObject data) {
				try {
					JSONObject userSettingsJson = new JSONObject(data.getString("settings_json"));
					
					Boolean lockedInSettings = Boolean.valueOf(userSettingsJson.getString("lock_voice_settings"));
					if (isLocked != lockedInSettings) {
						recreate();
					}
				} catch (JSONException e) {
					logger.logI(TAG, e.toString());
				}
				bindData();
			}});

		// Refreshes user settings on every resume in both layouts; the result is not used here.
		runLoader(new JsonLoader() { public JSONObject run(Context context) {
			return userSettings.refresh();
			}; public void onComplete(Context context, JSONObject data) {
			}});
	}

	@Override
	protected void onPause() {
		// Removes the three listeners added in onResume, which adds them again on every resume.
		Events.off(this, "UserSettings.UPDATE");
		Events.off(this, ".UPDATE");
		Events.off(this, "SipDevices.UPDATE");
		super.onPause();
	}
	
	public void bindData() {
		// Clearing first also dismisses the loading dialog, so any redraw ends a pending load
		// indicator.
		clearDialog();
		
		// The locked layout has none of the settings views
		if (isLocked) {
			return;
		}
		
		if (userSettings != null) {
			mVoicemailTranscription.setChecked(userSettings.getTranscribeVoicemails());
			mVoicemailTranscriptionDescription.setText((userSettings.getTranscribeVoicemails()) ? 
					getString(R.string.description_voicemail_transcription_on)
					: getString(R.string.description_voicemail_transcription_off));
		}
		
		// Each section is filled only when its source is ready, leaving the views unchanged
		// otherwise.
		if (mCallFlow != null && !mCallFlow.isEmpty()) {
			mDisableCalls.setChecked(mCallFlow.isAllCallingDisabled());
			mDisableCallsDescription.setText((mCallFlow.isAllCallingDisabled()) ? 
					getString(R.string.description_disable_calls_on)
					: getString(R.string.description_disable_calls_off));
			
			mToVoicemailSection.setChecked(mCallFlow.isSendingAllCallsToVoicemail());
			mToVoicemailDescription.setText((mCallFlow.isSendingAllCallsToVoicemail()) ? 
					getString(R.string.settings_calling_to_voicemail_on)
					: getString(R.string.settings_calling_to_voicemail_off));
		}

		if (mSipDevices != null && mSipDevices.isLoaded) {
			// Sending all calls to voicemail masks both rows: with app calling and forwarding both
			// on, the VoIP row reads off and forwarding reads disabled.
			boolean toVoicemail = mCallFlow != null && mCallFlow.isSendingAllCallsToVoicemail();
			mUseVoip = mSipDevices.isSendingCallsToApp() && !toVoicemail;
			mVoipDescription.setText(mUseVoip ? getString(R.string.description_web_calls_on) : getString(R.string.description_web_calls_off));
			mDevicesDescription.setText(mSipDevices.isForwarding() && !toVoicemail
					? getString(R.string.settings_call_forwarding_enabled) : getString(R.string.settings_call_forwarding_disabled));
		}
	}
	
	public void save() {
		// Pushes the flow off the UI thread, reports an "error" key, then redraws from whatever
		// state the flow holds afterwards.
		runLoader(new JsonLoader() { public JSONObject run(Context context) {
			return mCallFlow.push();
		}; public void onComplete(Context context, JSONObject data) {
			if (data.has("error")) { onError(data, true, userSettings); };
			bindData();
		}});
	}
	
	private void setTranscribeVoicemail(boolean transcribeVoicemail) {
		// Writes only on an actual change, so a click that leaves the value the same sends
		// nothing.
		if (transcribeVoicemail != userSettings.getTranscribeVoicemails()) {
			userSettings.setTranscribeVoicemails(transcribeVoicemail);
		}
	}
}
