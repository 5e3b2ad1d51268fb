package com.tornetor.telephony;

import android.content.Context;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.pb.Account;
import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.net.NetworkChangeReceiver;
import com.tornetor.util.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles registration events of a {@link SipAccount}.
 * <p/>
 * It keeps track of the SIP registration status, stores it in the permanent
 * preferences and broadcasts changes as events.
 */
public class SipAccountHandler implements com.counterpath.sdk.handler.SipAccountHandler {
    public static final String TAG = "SipAccountHandler";

    private TelephonyService telephonyService;

    public static final String UPDATE = TAG + ".UPDATE";
    public static final String REGISTERED = TAG + ".REGISTERED";
    public static final String UNREGISTERED = TAG + ".UNREGISTERED";

    public static final String REGISTRATION_STATE = "registrationState";
    public static final String REGISTRATION_RESPONSE_CODE = TAG + ".responseCode";

    /**
     * Stored by ordinal (see saveState), so reordering or inserting constants changes how already
     * saved values are read back.
     */
    public enum RegistrationState {REGISTERED, RETRYING, FAILED}

    /**
     * Constructor.
     */
    public SipAccountHandler(TelephonyService telephonyService) {
        this.telephonyService = telephonyService;
    }

    /**
     * This method is called when the account registration changes state. It
     * updates the stored registration state and informs listeners of a
     * successful or failed registration.
     */
    @Override
    public void onSipAccountStatusChangedEvent(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent accountStatusChangedEvent) {
        Logger.getInstance().logD(TAG, "SIP Registration status: " + accountStatusChangedEvent.getAccountStatus());
        Logger.getInstance().logD(TAG, "SIP Registration code: " + accountStatusChangedEvent.getSignalingStatusCode());

        // Statuses without a case change no stored state and no flags, but still reach the UPDATE
        // event after the switch.
        switch (accountStatusChangedEvent.getAccountStatus()) {
            case 1:
                // Registered
                telephonyService.registrationFailed = false;
                telephonyService.updateNotification(RegistrationState.REGISTERED);
                saveState(Application.getContext(), RegistrationState.REGISTERED);
                Events.trigger(REGISTERED, new JSONObject());

                break;

            case 2:
                // Registration failed
                int code = accountStatusChangedEvent.getSignalingStatusCode();
                Logger.getInstance().logW(TAG, "SIP registration failed with code: " + code);
                // A failed registration is saved as RETRYING, not FAILED. FAILED is only written
                // by status 3. The connectivity check below only changes what is logged.
                telephonyService.updateNotification(RegistrationState.RETRYING);
                saveState(Application.getContext(), RegistrationState.RETRYING);
                if (NetworkChangeReceiver.isConnected(Application.getContext())) {
                    Logger.getInstance().logD(TAG, "Reg failed, still connected to internet");
                } else {
                    Logger.getInstance().logD(TAG, "Reg failed, no internet connection");
                }

                break;

            case 3:
                // Only this status resets registrationStarted and isRegistered, and only this one
                // announces UNREGISTERED.
                if (telephonyService != null) {
                    telephonyService.registrationFailed = false;
                    telephonyService.registrationStarted = false;
                    telephonyService.isRegistered = false;
                    saveState(Application.getContext(), RegistrationState.FAILED);
                    Events.trigger(UNREGISTERED, new JSONObject());
                }
                break;

            case 4:
                saveState(Application.getContext(), RegistrationState.RETRYING);
                break;
        }

        // UPDATE carries the raw status number and signaling code, not the RegistrationState. If a
        // put fails, the event still fires with whatever keys were added before it.
        JSONObject data = new JSONObject();
        try {
            data.put(REGISTRATION_STATE, accountStatusChangedEvent.getAccountStatus());
            data.put(REGISTRATION_RESPONSE_CODE, accountStatusChangedEvent.getSignalingStatusCode());
        } catch (JSONException e) {
            Logger.getInstance().logI(TAG, e.toString());
        }
        // Notify listeners of changes to SIP account registration state
        Events.trigger(UPDATE, data);
    }

    /**
     * This is method called when the SIP framework determines that the passed
     * in license is invalid.
     */
    @Override
    public void onLicensingError(SipAccount sipAccount,
                                 Account.AccountEvents.LicensingErrorEvent licensingErrorEvent) {
        Logger.getInstance().logW(TAG, licensingErrorEvent.getErrorText());
        // This is the only place in this class that sets registrationFailed to true. Statuses 1
        // and 3 clear it again.
        telephonyService.registrationFailed = true;
        if (telephonyService.serviceListener != null) {
            telephonyService.serviceListener.onAccountRegistrationChanged(false);
        }
    }

    /**
     * Returns the stored registration state, or RETRYING if none was stored.
     */
    public static RegistrationState getState(Context context) {
        // -1 means nothing is stored. Any other value must be an ordinal from 0 to 2, or
        // values()[state] throws ArrayIndexOutOfBoundsException.
        int state = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getInt(REGISTRATION_STATE, -1);
        if (state == -1) {
            return RegistrationState.RETRYING;
        }
        return SipAccountHandler.RegistrationState.values()[state];
    }

    /**
     * Stores the registration state in the permanent preferences.
     */
    private void saveState(Context context, RegistrationState state) {
        AndroidUtils.saveToPermanentPrefs(context, TAG, REGISTRATION_STATE, state.ordinal());
    }

    @Override
    public void onAccountAdornmentEvent(SipAccount account, Account.AccountEvents.AccountAdornmentEvent accountAdornmentEvent) {
        // n/a
    }
}
