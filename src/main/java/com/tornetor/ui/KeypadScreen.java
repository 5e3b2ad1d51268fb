/*
 * Defines the keypad screen: a path that carries an optional number to dial, a Dagger component
 * scoped to that screen, and the Presenter that runs the dialing logic for KeypadView.
 * createComponent builds the component from the user component plus a KeypadModule, and the module
 * passes the screen's numberToDial to the presenter as its preset number. The presenter keeps the
 * typed text in displayPhoneNumber, and every edit goes through changeNumber, which updates the
 * view and looks up a matching contact on a background thread. onClickCall expands short numbers,
 * then placeCall chooses between a cell bridge call through the API and a call via intent, asking
 * for audio and phone-state permissions when needed. onLoad registers event listeners and onSave
 * removes them.
 */
package com.tornetor.ui;

import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.R;
import com.tornetor.models.Contact;
import com.tornetor.models.SipDevices;
import com.tornetor.models.user.TorneTorUserComponent;
import com.tornetor.models.user.UserProfile;
import com.tornetor.models.user.UserSettings;
import com.tornetor.models.user.UserSubscription;
import com.tornetor.net.NetworkChangeReceiver;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.telephony.SipAccountHandler;
import com.tornetor.ui.helpers.HandlesPermissionsResults;
import com.tornetor.ui.helpers.Layout;
import com.tornetor.ui.helpers.ScreenComponentFactory;
import com.tornetor.util.AndroidUtils;
import com.tornetor.util.Format;
import com.tornetor.util.PhoneNumberUtils;

import dagger.Provides;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Layout(R.layout.screen_keypad)
public class KeypadScreen extends Paths.KeypadPath implements ScreenComponentFactory<TorneTorUserComponent> {
    @Expose
    String numberToDial;

    /**
     * Appended to the class name in toString, which keeps screens with a preset number apart from
     * one another and from the blank keypad.
     */
    @Expose
    String scopeId;

    /**
     * A null or empty number always gets scopeId "0", so every blank keypad has the same toString,
     * "com.tornetor.ui.KeypadScreen0". A preset number gets the current time in millis, so each
     * such screen is distinct.
     */
    public KeypadScreen(String numberToDial) {
        this.numberToDial = numberToDial;
        if (numberToDial == null || numberToDial.isEmpty()) {
            scopeId = "0";
        } else {
            scopeId = String.valueOf(System.currentTimeMillis());
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + scopeId;
    }

    @Override
    public String getTitle() {
        return Application.getContext().getString(R.string.keypad_title);
    }

    /**
     * An inner class, so providePresenter can read the enclosing screen's numberToDial;
     * createComponent creates it from within that screen.
     */
    @dagger.Module
    public class KeypadModule {
        public static final String TAG = "KeypadModule";

        @Provides
        Presenter providePresenter(Application app, UserSettings userSettings, UserProfile userProfile, TorneTorApiService apiService, UserSubscription userSubscription) {
            // SipDevices comes from SipDevices.getInstance() rather than from an injected
            // provider.
            return new Presenter(app, userSettings, SipDevices.getInstance(), userProfile, apiService, userSubscription, numberToDial);
        }
    }

    @dagger.Component(
        dependencies = TorneTorUserComponent.class,
        modules = KeypadModule.class
    )
    public interface Component {
        /**
         * KeypadView calls this from its constructor to receive its presenter.
         */
        void inject(KeypadView keypadView);
    }

    @Override
    public Object createComponent(TorneTorUserComponent parentComponent) {
        // Each call builds a new component with a new module, tied to this screen instance and
        // therefore to its numberToDial.
        return DaggerKeypadScreen_Component.builder().torneTorUserComponent(parentComponent).keypadModule(new KeypadModule()).build();
    }

    public static class Presenter extends BasePresenter<KeypadView> implements HandlesPermissionsResults {

        private static final String TAG = "KeypadPresenter";
        /**
         * Request code for the runtime permission request in placeCall; onRequestPermissionsResult
         * ignores results that carry any other code.
         */
        static final int PERMISSIONS_FOR_OUTGOING_CALL = 101;

        private Application application;
        private UserSettings userSettings;
        private SipDevices sipDevices;
        private UserProfile userProfile;
        private UserSubscription userSubscription;
        private TorneTorApiService torneTorApiService;

        /**
         * Set only when the preset number is valid; onLoad clears it before calling onClickCall,
         * so the automatic call happens at most once per presenter.
         */
        private String numberToCall;

        /**
         * Maps each key label to its ToneGenerator DTMF constant; a key missing from the map still
         * changes the number but plays no tone.
         */
        private HashMap<String, Integer> tones;
        /**
         * Number of the single contact matching the current input, or empty when there is no
         * single match; onClickCall falls back to it when the typed number is not valid.
         */
        private String bestGuessPhoneNumber;
        /**
         * Text currently on the keypad, starting as the preset number; changeNumber turns null
         * into an empty string.
         */
        private String displayPhoneNumber;

        @Inject
        Presenter(Application app, UserSettings userSettings, SipDevices sipDevices, UserProfile userProfile, final TorneTorApiService apiService, UserSubscription userSubscription, String presetNumber) {
            this.application = app;
            this.userSettings = userSettings;
            this.sipDevices = sipDevices;
            this.userProfile = userProfile;
            this.userSubscription = userSubscription;
            this.torneTorApiService = apiService;

            displayPhoneNumber = presetNumber;

            tones = new HashMap<>();
            tones.put("1", ToneGenerator.TONE_DTMF_1);
            tones.put("2", ToneGenerator.TONE_DTMF_2);
            tones.put("3", ToneGenerator.TONE_DTMF_3);
            tones.put("4", ToneGenerator.TONE_DTMF_4);
            tones.put("5", ToneGenerator.TONE_DTMF_5);
            tones.put("6", ToneGenerator.TONE_DTMF_6);
            tones.put("7", ToneGenerator.TONE_DTMF_7);
            tones.put("8", ToneGenerator.TONE_DTMF_8);
            tones.put("9", ToneGenerator.TONE_DTMF_9);
            tones.put("0", ToneGenerator.TONE_DTMF_0);
            tones.put("*", ToneGenerator.TONE_DTMF_S);
            tones.put("#", ToneGenerator.TONE_DTMF_P);

            // Refreshes the SIP device list off the constructing thread; until sipDevices reports
            // isLoaded, useCellBridge picks the cell bridge.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    refreshSipDevices();
                }
            }).start();

            // An invalid preset is still shown on the keypad but is never dialed automatically.
            if (PhoneNumberUtils.isValidPhoneNumber(presetNumber)) {
                numberToCall = presetNumber;
            }
        }

        @Override
        protected void onLoad(Bundle savedInstanceState) {
            super.onLoad(savedInstanceState);
            // Listeners are registered before bindData, so updates that arrive from this point on
            // rebind the view.
            startListening();
            bindData();

            // Clearing numberToCall before calling means a later onLoad on the same presenter, for
            // example after onSave, does not dial again.
            if (numberToCall != null) {
                numberToCall = null;
                onClickCall();
            }
        }

        @Override
        protected void onSave(Bundle outState) {
            // Removes the three event names registered in startListening.
            stopListening();
            super.onSave(outState);
        }

        @Override
        void bindData() {
            // Does nothing when no view is attached; otherwise it redraws the number through
            // changeNumber, which also restarts the contact lookup, and refreshes the web/cell
            // label and the registration state.
            if (getView() != null) {
                clearDialog();
                changeNumber(displayPhoneNumber);
                getView().setCellCallToggleText(useCellBridge() ? application.getString(R.string.keypad_cell) : application.getString(R.string.keypad_web));
                getView().setSignalStrength(SipAccountHandler.getState(application));
            }

        }

        /**
         * Example, with a profile number whose ten-digit form starts 512: typed 5550123 has length
         * 7 and becomes 5125550123; typed +15550123 has length 9 and starts with +1, so its last
         * seven characters 5550123 become 5125550123.
         */
        void onClickCall() {
            if (displayPhoneNumber.isEmpty()) {
                Toast.makeText(application, application.getString(R.string.no_phone_number), Toast.LENGTH_LONG).show();
            } else if (displayPhoneNumber.length() == 7 || (displayPhoneNumber.length() == 9 && displayPhoneNumber.startsWith("+1"))) {
                String myAreaCode = Format.tenDigitNumber(userProfile.getTorneTorNumber()).substring(0, 3);
                displayPhoneNumber = myAreaCode + displayPhoneNumber.substring(displayPhoneNumber.length() - 7);
            }
            // Runs before the validity check, so the expanded number is on screen even when no
            // call follows.
            bindData();
            // When the input is invalid but the single-contact guess is valid, the guess replaces
            // the input instead of being dialed, and a second press places the call.
            if (PhoneNumberUtils.isValidPhoneNumber(displayPhoneNumber)) {
                placeCall(displayPhoneNumber);
            } else if (PhoneNumberUtils.isValidPhoneNumber(bestGuessPhoneNumber)) {
                changeNumber(bestGuessPhoneNumber);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        private void placeCall(String phoneNumber) {
            // Returns without any message when there is no connection.
            if (!NetworkChangeReceiver.isConnected(application)) return;

            // When isOverMinutesPercent(100) holds, an upgrade dialog is shown instead of placing
            // a call.
            if (userSettings.isOverMinutesPercent(100)) {
                showPersistentDialog(new UpgradeDialog(application.getString(R.string.upgrade_over_minutes), application.getString(R.string.upgrade_default_title), userSubscription, this));
                return;
            }

            // The cell bridge goes through the API, so no runtime permissions are checked on this
            // path.
            if (useCellBridge()) {
                placeCellCall(phoneNumber);
                return;
            }

            boolean hasPhoneStatePermission = AndroidUtils.hasPermission(android.Manifest.permission.READ_PHONE_STATE);
            boolean hasRecordAudioPermission = AndroidUtils.hasPermission(android.Manifest.permission.RECORD_AUDIO);
            // An in-app call needs both RECORD_AUDIO and READ_PHONE_STATE; if a rationale should
            // be shown for either one, a dialog explains instead of requesting, and otherwise only
            // the missing permissions are requested.
            if (hasPhoneStatePermission && hasRecordAudioPermission) {
                callViaIntent(displayPhoneNumber, application);
            } else if (getNavActivity().shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO) || getNavActivity().shouldShowRequestPermissionRationale(android.Manifest.permission.READ_PHONE_STATE)) {
                showPersistentDialog(new CallingPermissionsDialog());
            } else {
                ArrayList<String> permissions = new ArrayList<> ();
                if (!hasRecordAudioPermission) permissions.add(android.Manifest.permission.RECORD_AUDIO);
                if (!hasPhoneStatePermission) permissions.add(android.Manifest.permission.READ_PHONE_STATE);
                // KeypadView forwards the result to onRequestPermissionsResult below.
                getNavActivity().requestPermissions(permissions.toArray(new String[permissions.size()]), PERMISSIONS_FOR_OUTGOING_CALL);
            }
        }

        @Override
        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Returns false for request codes it did not issue, and true for its own even when
            // permissions were refused.
            if (requestCode != PERMISSIONS_FOR_OUTGOING_CALL) return false;

            // Re-reads both permissions instead of using grantResults; if either is still missing,
            // the same number falls back to a cell bridge call.
            boolean hasPhoneStatePermission = AndroidUtils.hasPermission(android.Manifest.permission.READ_PHONE_STATE);
            boolean hasRecordAudioPermission = AndroidUtils.hasPermission(android.Manifest.permission.RECORD_AUDIO);

            if (hasRecordAudioPermission && hasPhoneStatePermission) {
                callViaIntent(displayPhoneNumber, application);
            } else {
                placeCellCall(displayPhoneNumber);
            }

            return true;
        }

        void placeCellCall(String phoneNumber) {
            // A cell call needs the user's own phone number in settings; with none, an error is
            // shown and no request is sent.
            if (userSettings.getPhoneNumber() == null || userSettings.getPhoneNumber().isEmpty()) {
                showError(
                        application.getString(R.string.error_phone_number_required_title),
                        application.getString(R.string.error_phone_number_required_text),
                        userSettings
                );
            } else {
                // The dialog is shown before the request is sent; success adds nothing here, and a
                // failure goes to showApiError.
                showPersistentDialog(new CellCallDialog(this));
                torneTorApiService.call(phoneNumber, new Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject object, Response r) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        showApiError(error);
                    }
                });
            }
        }

        void onClickBackspace() {
            // Drops the last character; an empty number stays unchanged.
            if (displayPhoneNumber.length() != 0) {
                changeNumber(displayPhoneNumber.substring(0, displayPhoneNumber.length() - 1));
            }
        }

        boolean onLongClickBackspace() {
            if (displayPhoneNumber.length() != 0) {
                // Clears the whole number and always reports the long press as handled.
                changeNumber("");
            }
            return true;
        }

        void onClickKeypad(String digit) {
            // The tone plays first, then the key's string is appended as it is.
            if (tones.containsKey(digit)) {
                getView().playTone(tones.get(digit));
            }
            changeNumber(displayPhoneNumber + digit);
        }

        void onClickNumber() {
            // Only clipboard text that passes isValidPhoneNumber is used, reduced by
            // Format.tenDigitNumber; an empty clipboard does nothing, and invalid text shows the
            // failure toast.
            ClipboardManager clipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.getText() != null) {
                String maybeNumber = clipboard.getText().toString();
                if (PhoneNumberUtils.isValidPhoneNumber(maybeNumber)) {
                    changeNumber(Format.tenDigitNumber(clipboard.getText().toString()));
                    Toast.makeText(application, application.getString(R.string.keypad_paste_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(application, application.getString(R.string.keypad_paste_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }

        void onClickCellCallToggle() {
            showPersistentDialog(new CellCallToggleDialog(this, sipDevices));
        }

        void refreshSipDevices() {
            // Uses the account and user ids stored in settings.
            sipDevices.refresh(userSettings.getKazooAccountId(), userSettings.getKazooUserId());
        }

        boolean useCellBridge() {
            // True until sipDevices is loaded, and after that whenever it is not sending calls to
            // the app.
            return !sipDevices.isLoaded || !sipDevices.isSendingCallsToApp();
        }

        void changeNumber(final String newNumber) {
            // After this line displayPhoneNumber is never null.
            this.displayPhoneNumber = newNumber == null ? "" : newNumber;
            getView().setNumber(Format.partialPhoneNumber(displayPhoneNumber));
            // An empty number or a lone plus sign skips the lookup and clears the name at once.
            if (!displayPhoneNumber.equals("") && !displayPhoneNumber.equals("+")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Contact contact = null;
                        Cursor c = null;
                        try {
                            // Queries with +1 followed by the ten-digit form; only exactly one
                            // match yields a contact, and zero or several matches clear the name.
                            c = Contact.getByNumber(application, "+1" + Format.tenDigitNumber(newNumber));
                            if (c.getCount() == 1) {
                                c.moveToFirst();
                                contact = new Contact(c, application);
                            }
                            // The result is dropped if the activity or view is gone when it
                            // arrives, or if a later key changed the number since.
                            NavActivity activity = getNavActivity();
                            if (activity != null) {
                                final Contact finalContact = contact;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        KeypadView view = getView();
                                        if (view != null && newNumber.equals(displayPhoneNumber)) {
                                            if (finalContact == null) {
                                                view.setName("");
                                                // Reset to empty when no single contact matched, so
                                                // onClickCall cannot fall back to a guess left over
                                                // from earlier input.
                                                bestGuessPhoneNumber = "";
                                            } else {
                                                view.setName(finalContact.getNameOrNumber());
                                                bestGuessPhoneNumber = finalContact.getNumber();
                                            }
                                        }
                                    }
                                });
                            }
                        } finally {
                            // Closes the cursor even if the lookup throws.
                            if (c != null) c.close();
                        }
                    }
                }, "KeyPadFragment.changeNumber()").start();
            } else {
                getView().setName("");
            }
        }

        private void startListening() {
            // All three events lead to the same bindDataOnUiThread rebind; stopListening removes
            // them by name.
            Events.on(application, "UserSettings.UPDATE", new Events.Receiver() {
                @Override
                public void onReceive(JSONObject data) {
                    bindDataOnUiThread();
                }
            });

            Events.on(application, "SipDevices.UPDATE", new Events.Receiver() {
                @Override
                public void onReceive(JSONObject data) {
                    bindDataOnUiThread();
                }
            });

            Events.on(application, "SipAccountHandler.UPDATE", new Events.Receiver() {
                @Override
                public void onReceive(JSONObject data) {
                    bindDataOnUiThread();
                }
            });
        }

        private void stopListening() {
            Events.off(application, "UserSettings.UPDATE");
            Events.off(application, "SipAccountHandler.UPDATE");
            Events.off(application, "SipDevices.UPDATE");
        }

    }
}
