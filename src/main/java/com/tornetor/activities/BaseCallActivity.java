/*
 * Keeps a connection to TelephonyService for call screens and mirrors its SIP registration state
 * in three public flags. onStart binds and onStop unbinds. When the binding connects, the flags
 * are copied from the service and subclasses are notified through onTelephonyServiceConnected.
 * While the activity is resumed, "SipAccountHandler.UPDATE" events overwrite the flags.
 */
package com.tornetor.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.counterpath.sdk.android.SipAudioAndroid;
import com.tornetor.Events;
import com.tornetor.models.SipDevices;
import com.tornetor.telephony.TelephonyService;

import org.json.JSONObject;

public abstract class BaseCallActivity extends BaseLoggedInActivity {

    protected TelephonyService telephonyService;
    protected boolean mBound;

    public boolean mRegistrationFailed;  // true if registration failed
    public boolean mIsRegistered;
    public boolean mHasService;
    public static String TAG = "BaseCallActivity";

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to TelephonyService
        Intent intent = new Intent(this, TelephonyService.class);
        // Flags of 0 leave out BIND_AUTO_CREATE, so onServiceConnected only fires once
        // TelephonyService is running. mBound is set whatever bindService returns.
        bindService(intent, mConnection, 0);
        mBound = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!SipDevices.getInstance().isLoaded) {
            // The device list is loaded off the UI thread, and only when SipDevices reports that
            // it is not yet loaded.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    SipDevices.getInstance().refresh(userSettings.getKazooAccountId(), userSettings.getKazooUserId());
                }
            }, "BaseCallActivity.onResume()").start();
        }

        on("SipAccountHandler.UPDATE", new Events.Receiver() {

            @Override
            public void onReceive(JSONObject e) {
                // registrationState: 1 = registered, 2 = failed
                int state = e.optInt("registrationState", 0);
                // A missing response code counts as 200, so an update with state 2 and no code
                // sets mRegistrationFailed.
                int responseCode = e.optInt("SipAccountHandler.responseCode", 200);
                mIsRegistered = (state == 1);
                // Worked cases with state 2: code 403 gives true, while 408 (timeout) and 503 (any
                // code of 500 or more) give false. Any state other than 1 clears mIsRegistered.
                mRegistrationFailed = (state == 2 && responseCode != 408 && responseCode < 500);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the receiver added in onResume, so updates only change the flags while the
        // activity is in the foreground.
        off("SipAccountHandler.UPDATE");
    }

    protected abstract void onTelephonyServiceConnected();

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) { }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            TelephonyService.LocalBinder binder = (TelephonyService.LocalBinder) service;
            telephonyService = binder.getService();
            // Subclasses are notified twice per connection: once before the registration flags are
            // copied and again after them, so they must tolerate repeated calls.
            onTelephonyServiceConnected();
            mRegistrationFailed = telephonyService.registrationFailed;
            mIsRegistered = telephonyService.isRegistered;
            mHasService = true;

            // Refresh the list of codecs
            SipAudioAndroid.get(telephonyService.getPhone()).queryCodecList();

            // Notify again now that the registration state is known
            onTelephonyServiceConnected();
        } };

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service
        if (mBound) {
            // This is guarded by mBound, so a second onStop without an onStart in between does not
            // unbind twice.
            unbindService(mConnection);
            mBound = false;
        }
    }

}
