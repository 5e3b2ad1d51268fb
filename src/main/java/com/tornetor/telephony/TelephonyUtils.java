/*
 * Gathers the static helpers for telephony: SIP credentials, SDK account settings, call
 * notifications and DTMF codes. The username joins a number with an eight-character installation
 * id held in user prefs, and fetchPassword stores the SIP password there. initTelephony runs
 * fetchPassword, then refreshes SipDevices on a new thread and starts TelephonyService only if
 * calls go to the app. The ringing and active-call notifications share the tag TAG, so each is
 * addressed by its id.
 */
package com.tornetor.telephony;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.counterpath.sdk.pb.Account;
import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.R;
import com.tornetor.models.AppInfo;
import com.tornetor.models.SipDevices;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.KazooApi;
import com.tornetor.net.pojos.SipDevice;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.AndroidUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TelephonyUtils {
    public static final String TAG = "TelephonyUtils";

    /**
     * Seconds; passed to setRegistrationIntervalSeconds in getAccountSettings.
     */
    public static final int REGISTRATION_INTERVAL = 600; // 10 min
    public static final int TCP_KEEPALIVE_FREQUENCY = 9;
    public static final int UDP_KEEPALIVE_FREQUENCY = 9;

    /**
     * Notification ids; every post and cancel in this class pairs them with the tag TAG.
     */
    public static final int NOTIFICATION_RINGING = 11;
    public static final int NOTIFICATION_ACTIVE = 12;

    /**
     * Pref keys under the group TAG; PASSWORD and INSTALLATION_ID are read and written by the
     * methods below.
     */
    public static final String PASSWORD = "TelephonyUtils.PASSWORD", INSTALLATION_ID = "TelephonyUtils.INSTALLATION_ID",
            ENTITLEMENTS_ERROR = "TelephonyUtils.ENTITLEMENTS_ERROR";

    /**
     * E.g. number 5551234 with installation id k3x9p2qa gives a5551234-k3x9p2qa; the id is created
     * on first use by getInstallationId.
     */
    public static String getUsername(String number, Context context) {
        return  "a" + number + "-" + getInstallationId(context);
    }

    public static String getPassword(Context context) {
        return AndroidUtils.getFromUserPrefs(context, TAG, PASSWORD);
    }

    public static String getInstallationId(Context context) {
        // An empty stored value means no id yet, so one is generated and saved, then read back, so
        // later calls return the same id.
        if (AndroidUtils.getFromUserPrefs(context, TAG, INSTALLATION_ID).equals("")) {
            AndroidUtils.saveToUserPrefs(context, TAG, INSTALLATION_ID, generateInstallationId());
        }
        return AndroidUtils.getFromUserPrefs(context, TAG, INSTALLATION_ID);
    }

    public static void setPassword(String password, Context context) {
        AndroidUtils.saveToUserPrefs(context, TAG, PASSWORD, password);
    }

    private static String generateInstallationId() {
        // Eight characters drawn from 36 letters and digits; Math.random() 0.5 gives floor(0.5 *
        // 36) = 18, which picks 's'.
        String id = "", charList = "abcdefghijklmnopqrstuvwxyz0123456789";
        while (id.length() < 8) {
            id += charList.charAt((int) Math.floor(Math.random() * charList.length()));
        }
        return id;
    }

    public static void initTelephony(final Context context, TorneTorApiService torneTorApiService, final UserSettings userSettings) {
        fetchPassword(context, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // The refresh and the routing check run on a new thread, not on the callback's
                // thread; a failed fetch starts nothing.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SipDevices sipDevices = SipDevices.getInstance();
                            sipDevices.refresh(userSettings.getKazooAccountId(), userSettings.getKazooUserId());
                            if (sipDevices.isSendingCallsToApp()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    context.startForegroundService(new Intent(context, TelephonyService.class));
                                } else {
                                    context.startService(new Intent(context, TelephonyService.class));
                                }
                            }
                    }
                }).start();
            }

            @Override
            public void failure(RetrofitError error) {}
        }, torneTorApiService);
    }

    /**
     * Registers this installation as a SIP device until the server answers 200. Each 202 is
     * retried after the current delay, which then doubles: waits of 1, 2, 4, 8, 16 and 32 seconds.
     * After that the delay is 64000, past the 34e3 limit, so the next 202 goes to
     * callback.failure(null), as does any status other than 200 or 202.
     */
    public static void fetchPassword(final Context context, final Callback<JsonObject> callback,
                                     final TorneTorApiService torneTorApiService) {
        String installationId = getInstallationId(context);
        final SipDevice sipDevice = new SipDevice(installationId);
        torneTorApiService.createSipDevice(sipDevice, new Callback<JsonObject>() {
            // Shared by all retries, since each one passes this same callback.
            int delay = 1000;

            @Override
            public void success(JsonObject jsonObject, Response response) {
                if (response.getStatus() == 202 && delay < 34e3) {
                    // The wait runs on its own thread, so the callback's thread is not blocked. An
                    // interrupt only cuts the wait short; the retry still happens.
                    new Thread(() -> {
                        try { Thread.sleep(delay); } catch (InterruptedException e) {}
                        delay *= 2;
                        // Inside the lambda this is still the enclosing callback, so the retry
                        // keeps the doubled delay.
                        torneTorApiService.createSipDevice(sipDevice, this);
                    }, "TelephonyUtils.fetchPassword()").start();
                } else if (response.getStatus() == 200) {
                    // Both values are stored before callback.success runs, so getPassword already
                    // returns the new SIP password inside it.
                    KazooApi.setKazooCredentials(jsonObject.get("kazooApiPassword").getAsString());
                    TelephonyUtils.setPassword(jsonObject.get("sipPassword").getAsString(), Application.getContext());
                    callback.success(jsonObject, response);
                } else {
                    callback.failure(null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Outbound is turned off while the outbound proxy is still taken from AppInfo.
     */
    public static Account.AccountSettings getAccountSettings(String username, String password, String domain, AppInfo appInfo) {
        Account.AccountSettings settings = new Account.AccountSettings();
        settings.setRegistrationIntervalSeconds(REGISTRATION_INTERVAL);
        settings.setDomain(domain);
        settings.setUsername(username);
        settings.setPassword(password);
        settings.setSipTransportType(getTransportType(appInfo));
        settings.setUseOutbound(false);
        settings.setUdpKeepAliveTime(UDP_KEEPALIVE_FREQUENCY);
        settings.setTcpKeepAliveTime(TCP_KEEPALIVE_FREQUENCY);
        settings.setOutboundProxy(appInfo.getSipProxy());
        return settings;
    }

    /**
     * TCP maps to SDK value 3; every other transport type maps to 2.
     */
    static int getTransportType(AppInfo appInfo) {
        switch (appInfo.getSipTransportType()) {
            case TCP:
                return 3;
            default:
                return 2;
        }
    }

    /**
     * On Android O and later the channel is created on every call, with the ringtone as sound, a
     * vibration pattern and a green light; then the ringing slot is cleared and, for a non-null
     * notification, posted again.
     */
    public static void notifyIncoming(Notification notification, Context context) {
        NotificationManager nm = (NotificationManager) Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();

            NotificationChannel channel = new NotificationChannel(context.getString(R.string.incoming_call_channel_id), "Incoming call", NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            // Off and on times in milliseconds, starting with off: no delay, then 11 pulses of 750
            // ms with 2000 ms gaps, 28250 ms in all.
            channel.setVibrationPattern(new long[]{0, 750, 2000, 750, 2000, 750, 2000, 750, 2000, 750, 2000, 750, 2000, 750, 2000, 750, 2000, 750, 2000, 750, 2000, 750});
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setSound(sound, audioAttributes);
            // If a channel with this id already exists, its sound and vibration are not changed by
            // this call.
            nm.createNotificationChannel(channel);
        }

        nm.cancel(TAG, NOTIFICATION_RINGING);
        if (notification != null) {
            nm.notify(TAG, NOTIFICATION_RINGING, notification);
        }
    }

    public static void notifyActive(Notification notification) {
        NotificationManager nm = (NotificationManager) Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(TAG, NOTIFICATION_ACTIVE);
        if (notification != null) {
            nm.notify(TAG, NOTIFICATION_ACTIVE, notification);
        }
    }

    public static void cancelNotification(int notification) {
        NotificationManager nm = (NotificationManager) Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(TAG, notification);
    }

    /**
     * A digit gives its own value, * gives 10, # gives 11, A to D give 12 to 15 and any other
     * first character gives 0; non-digit input is judged by its first character only, so "#5"
     * gives 11.
     */
    public static int dtmfToneLookup(String tone) {
        if ("0123456789".contains(tone)) {
            return Integer.parseInt(tone);
        } else {
            switch (tone.charAt(0)) {
                case 'A':
                    return 12;
                case 'B':
                    return 13;
                case 'C':
                    return 14;
                case 'D':
                    return 15;
                case '*':
                    return 10;
                case '#':
                    return 11;
                default:
                    return 0;
            }
        }
    }
}
