/*
 * Runs a foreground Android service that owns one SIP phone, registers one SIP account for the
 * logged-in user, and drives the single active conversation. onCreate builds the phone, media
 * stack and audio handler, and watches app-info updates for transport changes. onStartCommand
 * shows the foreground notification, places or queues PLACE_CALL intents, and asks registerAccount
 * to register. Registration runs on a background thread behind the registrationStarted guard, and
 * it fetches a missing password or waits for settings first. updateNotification takes each new
 * registration state: it flips isRegistered, places a queued call and redraws the notification.
 * Call controls each run on short-lived threads against activeConversation, and clients reach the
 * service through LocalBinder and get events through one TelephonyServiceListener.
 */
package com.tornetor.telephony;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.counterpath.sdk.MediaManager;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.SipConversationApi;
import com.counterpath.sdk.SipPhone;
import com.counterpath.sdk.android.SipAudioAndroid;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.SipPhoneHandler;
import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Media;
import com.counterpath.sdk.pb.Phone;
import com.google.gson.JsonObject;
import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.Settings;
import com.tornetor.activities.ActiveCallActivity;
import com.tornetor.activities.InitialActivity;
import com.tornetor.models.AppInfo;
import com.tornetor.models.UserSession;
import com.tornetor.models.user.UserProfile;
import com.tornetor.models.user.UserSettings;
import com.tornetor.net.tornetor.TorneTorApiService;
import com.tornetor.util.Format;
import com.tornetor.util.PhoneNumberUtils;

import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TelephonyService extends Service {
    public final static String TAG = "TelephonyService";
    /**
     * Notification id used by every startForeground and notify call, so each update replaces the
     * same ongoing notification.
     */
    public static final int ID = 1;
    /**
     * retry is the wait in milliseconds before settings are refreshed again when no domain is set.
     * It is static, so it is shared across service instances, and it doubles after each wait.
     * Worked: waits of 5000, 10000, 20000 and 40000 leave it at 80000, which is not below
     * retryMax, so later passes neither sleep nor refresh.
     */
    private static int retry = 5000, retryMax = 60000;

    /**
     * Extra key for the dialed number in a PLACE_CALL intent, read by startCallFromIntent.
     */
    public static final String NUMBER = "TelephonyService.number";
    /**
     * Intent action that asks the service to dial the NUMBER extra, either at once or after
     * registration.
     */
    public static final String PLACE_CALL = "com.tornetor.intent.action.PLACE_CALL";

    public static final String TAG_SDK = "CounterpathSDK";

    // User session from login
    UserSession userSession;

    @Inject
    UserProfile userProfile;

    @Inject
    TorneTorApiService torneTorApiService;
    @Inject
    Logger logger;

    @Inject
    AppInfo appInfo;
    @Inject
    Application application;

    /**
     * Volatile because registration, call and audio threads read it; beginRegistration refuses to
     * start while it is still null.
     */
    private volatile SipPhoneAndroid phone;
    /**
     * Static, and replaced with a new handler on each registration pass that gets past
     * beginRegistration.
     */
    public static volatile SipAccountHandler accountHandler;
    private SipPhoneHandler phoneHandler;
    AudioDeviceHandler audioDeviceHandler;
    /**
     * The conversation that every call control acts on; startCall replaces it only when
     * hasActiveCall is false.
     */
    public SipConversation activeConversation;
    SipConversationHandler conversationHandler;
    /**
     * Account from the last registration pass that reached enable; null before that, so
     * unregisterAccount checks it.
     */
    SipAccount account;
    SipConversationApi conversationApi;
    private static String lastCallSid;

    /**
     * Set by beginRegistration and cleared by onDestroy and by the settings-update receiver; while
     * it is true, each new registerAccount thread exits without doing anything.
     */
    public volatile boolean registrationStarted;
    /**
     * Only one listener is held at a time.
     */
    TelephonyServiceListener serviceListener;

    /**
     * SystemClock.elapsedRealtime at call start, so durations measured from it ignore wall-clock
     * changes.
     */
    public long startTime;

    private final IBinder iBinder = new LocalBinder();

    @Inject UserSettings userSettings;
    public boolean registrationFailed = false;
    /**
     * Written only by updateNotification. It picks the notification shown on start and decides
     * whether a PLACE_CALL is dialed now or queued.
     */
    public boolean isRegistered = false;
    /** A PLACE_CALL received before registration, placed when it completes. */
    private volatile Intent pendingCall;

    /**
     * Returned by onBind so in-process clients can call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public TelephonyService getService() {
            return TelephonyService.this;
        }
    }

    /**
     * Only builds the phone-level handler, which just logs SDK error, log and licensing events;
     * onCreate attaches it once the phone exists.
     */
    public TelephonyService() {
        this.phoneHandler = new SipPhoneHandler.SipPhoneHandlerAdapter() {

            @Override
            public void onErrorEvent(SipPhone sipPhone, Phone.PhoneEvents.PhoneErrorEvent phoneErrorEvent) {
                Log.d(TAG_SDK, "Phone onErrorEvent MSG: " + phoneErrorEvent.getErrorText());
            }

            @Override
            public void onLogEvent(SipPhone sipPhone, Phone.PhoneEvents.PhoneLogEvent phoneLog) {
                Log.d(TAG_SDK, "[" + phoneLog.getSubsystem().trim() + "] " + phoneLog.getLogMessage());
            }

            @Override
            public void onLicensingErrorEvent(SipPhone sipPhone, Phone.PhoneEvents.PhoneLicensingErrorEvent phoneLicensingErrorEvent) {
                Log.d(TAG_SDK, "onLicensingError() with MSG: " + phoneLicensingErrorEvent.getErrorText());
            }
        };
    }

    /**
     * A logged-out session stops the service at once; otherwise the service injects its
     * dependencies, goes foreground, then builds and configures the phone.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        userSession = ((Application) getApplication()).getSession();

        if (userSession.getState() != UserSession.State.LOGGED_IN) {
            stopSelf();
        } else {
            userSession.getUserComponent().inject(this);

            // The state is checked again after injection.
            if (userSession.getState() != UserSession.State.LOGGED_IN) {
                stopSelf();
            }

            // Display the foreground notification now
            if (isRegistered) {
                startForeground(ID, getServiceNotification(SipAccountHandler.RegistrationState.REGISTERED));
            } else {
                startForeground(ID, getServiceNotification(SipAccountHandler.RegistrationState.FAILED));
            }

            // The phone identity is the user id followed by COUNTERPATH_USER_SUFFIX.
            phone = new SipPhoneAndroid(
                    application,  // Application context
                    Settings.COUNTERPATH_LICENSE,      // License
                    false,
                    userProfile.getUserId() + TelephonyService.COUNTERPATH_USER_SUFFIX
            );
            phone.enableLogging(phone.handle(), logger);
            phone.addHandler(phoneHandler);

            phone.setLoggingEnabled(false);

            // Voice-call stream type, so call audio follows the in-call volume and routing.
            Media.MediaStackSettings mediaStackSettings = new Media.MediaStackSettings();
            mediaStackSettings.setStreamType(AudioManager.STREAM_VOICE_CALL);
            try {
                MediaManager.get(phone).initializeMediaStack(mediaStackSettings);
            } catch (IllegalStateException e) {
                // If the media stack was initialized before, we must update the settings, which has to be valid at that point.
                MediaManager.get(phone).updateMediaSettings(mediaStackSettings);
            }

            audioDeviceHandler = new AudioDeviceHandler();
            SipAudioAndroid.get(phone).addHandler(audioDeviceHandler);
            SipAudioAndroid.get(phone).queryDeviceList();

            // Settings for transport type updated
            Events.on(application, "AppInfo.UPDATE",
                    new Events.Receiver() {
                        @Override
                        public void onReceive(JSONObject data) {
                            // Re-registers only when the account is registered and its transport
                            // differs from the one TelephonyUtils now derives from appInfo. The
                            // UNREGISTERED receiver is added before unregisterAccount runs, so
                            // that event cannot be missed.
                            if (isRegistered && (account.getSettings().getSipTransportType() != TelephonyUtils.getTransportType(appInfo))) {
                                Events.on(application, "SipAccountHandler.UNREGISTERED",
                                        new Events.Receiver() {
                                            @Override
                                            public void onReceive(JSONObject data) {
                                                // The receiver removes itself first, so one
                                                // transport change triggers at most one
                                                // re-registration.
                                                Events.off(application, "SipAccountHandler.UNREGISTERED");
                                                registerAccount(userSession);
                                            }
                                        });

                                unregisterAccount();
                            }
                        }
                    });
        }
    }

    /**
     * START_STICKY lets the system restart the service, and a restarted service receives a null
     * intent, hence the null check. A PLACE_CALL that arrives while unregistered is kept and placed
     * once the account registers (updateNotification). Registration is requested on every start
     * while unregistered; registrationStarted turns repeats into no-ops while one is in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (userSession.getState().equals(UserSession.State.LOGGED_IN)) {
            logger.logD(TAG, "TelephonyService.onStartCommand()");

            if (intent != null) {
                final String action = intent.getAction();
                // Put the service in the foreground, attaching a fresh Notify
                if (isRegistered) {
                    startForeground(ID, getServiceNotification(SipAccountHandler.RegistrationState.REGISTERED));
                } else {
                    startForeground(ID, getServiceNotification(SipAccountHandler.RegistrationState.FAILED));
                }

                if (userSession.getState().equals(UserSession.State.LOGGED_IN)) {
                    // Queuing overwrites any earlier pending call, so only the latest PLACE_CALL
                    // received while unregistered is dialed.
                    if (PLACE_CALL.equals(action) && isRegistered) {
                        startCallFromIntent(intent);
                    } else if (PLACE_CALL.equals(action)) {
                        pendingCall = intent;
                    }
                }
            }

            if (userSession.getState().equals(UserSession.State.LOGGED_IN) && !isRegistered) {
                registerAccount(userSession);
            }

            return START_STICKY;
        } else {
            stopSelf();	//If not logged in, don't run service.
        }

        // Reached only for a logged-out session, so the system does not recreate the stopped
        // service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        if (this.logger != null) {
            this.logger.logD(TAG, "TelephonyService.onDestroy()");
        }
        // Passing true also removes the ongoing notification.
        stopForeground(true);

        if (this.isRegistered) {
            unregisterAccount();
        }

        // Resets the guard so a later instance's state is not inherited through this object.
        this.registrationStarted = false;

        // Make sure we don't get left with any orphan event listeners
        Events.off(this, "UserSettings.UPDATE");
        Events.off(application, "AppInfo.UPDATE");

        super.onDestroy();
    }

    /**
     * Appended to the user id to form the phone identity in onCreate.
     */
    public static final String COUNTERPATH_USER_SUFFIX = "@tornetor.com";

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * Test-and-set on registrationStarted, synchronized on the service so two registration threads
     * cannot both claim it. It returns false while a pass is running, when the session is not
     * logged in, or before the phone is built.
     */
    private synchronized boolean beginRegistration() {
        if (registrationStarted || !userSession.getState().equals(UserSession.State.LOGGED_IN) || phone == null) {
            return false;
        }
        registrationStarted = true;
        return true;
    }

    /**
     * Returns at once. The synchronized lock covers only starting the thread, and
     * beginRegistration decides whether that thread does any work.
     */
    public synchronized void registerAccount(final UserSession session) {
        logger.logD(TAG, "TelephonyService.registerAccount()");
        new Thread(new Runnable() {
            @Override
            public void run() {
            if (beginRegistration()) {

                logger.logD(TAG, "Registration starting");

                accountHandler = new SipAccountHandler(TelephonyService.this);

                // Drops the conversation API and handler from any earlier account before a new
                // account is built; the handler is removed only if the API still lists handlers.
                if (conversationApi != null) {
                    if (conversationApi.getHandlers().size() > 0) {
                        conversationApi.removeHandler(conversationHandler);
                    }
                    conversationApi = null;
                }
                conversationHandler = null;

                String torneTorUserId = session.getUserId();

                // Refresh the user settings if they have not been loaded yet
                if (userSettings.getJson().toString().equals("{}") || userSettings.getDomain().equals("")) {
                    userSettings.refresh();
                }

                String torneTorUsername = TelephonyUtils.getUsername(torneTorUserId, TelephonyService.this);
                String torneTorPassword = TelephonyUtils.getPassword(Application.getContext());

                // A null, empty or literal "null" password starts a fetch. The latch blocks this
                // worker thread until the callback fires on success or failure, then the password
                // is read again.
                if (torneTorPassword == null || torneTorPassword.equals("") || torneTorPassword.equals("null")) {
                    final CountDownLatch countDownLatch = new CountDownLatch(1);

                    TelephonyUtils.fetchPassword(TelephonyService.this, new Callback<JsonObject>() {
                        @Override
                        public void success(JsonObject result, Response response) {
                            countDownLatch.countDown();
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            countDownLatch.countDown();
                        }
                    }, torneTorApiService);

                    try {
                        countDownLatch.await();
                    } catch (InterruptedException e) {
                        // ignore
                    }

                    torneTorPassword = TelephonyUtils.getPassword(Application.getContext());
                }
                // If no domain, settings aren't ready. Register again on the next settings update,
                // and refresh the settings after a delay that doubles on each attempt.
                if (userSettings.getDomain().equals("")) {
                    Events.on(getApplicationContext(), "UserSettings.UPDATE",
                            new Events.Receiver() {
                                @Override
                                public void onReceive(JSONObject data) {
                                    Events.off(getApplicationContext(), "UserSettings.UPDATE");

                                    // This path leaves the guard set, so clearing it here lets the
                                    // re-entry pass beginRegistration.
                                    TelephonyService.this.registrationStarted = false;

                                    registerAccount(session);
                                }
                            });
                    // The sleep blocks only this worker thread. Once retry reaches retryMax, only
                    // the UserSettings.UPDATE receiver can restart registration.
                    if (retry < retryMax) {
                        try { Thread.sleep(retry); } catch (InterruptedException e) { }

                        retry = retry * 2;

                        userSettings.refresh();
                    }
                } else if (torneTorPassword != null && !torneTorPassword.equals("")) {
                    // Account settings combine the username, password, settings domain and app
                    // info, and the transport checked in onCreate comes from here.
                    Account.AccountSettings accountSettings = TelephonyUtils.getAccountSettings(torneTorUsername, torneTorPassword, userSettings.getDomain(), appInfo);
                    account = SipAccountApi.get(phone).newAccount(accountSettings);
                    // Both handlers are attached before account.enable() is called.
                    account.addHandler(accountHandler);

                    conversationApi = SipConversationApi.get(account);

                    conversationHandler = new SipConversationHandler(TelephonyService.this, TelephonyService.this, logger, userSession);
                    conversationApi.addHandler(conversationHandler);

                    account.enable();

                    logger.logD("CPC", "Account Enabled");
                } else {
                    logger.logD(TAG, "No password, killing TelephonyService");

                    // The service is stopped; the system then calls onDestroy on the main thread.
                    stopSelf();
                }
            }
            }
        }, "TelephonyService.registerAccount()").start();

    }

    /**
     * Only disables the account; isRegistered changes later, when a new state reaches
     * updateNotification.
     */
    public void unregisterAccount() {
        logger.logD(TAG, "TelephonyService.unregisterAccount()");

        if (account != null) {
            account.disable();
        }
    }

    /**
     * Runs on a new thread and needs an existing account, which startCallFromIntent guarantees by
     * running only once registered. A new conversation is made only when hasActiveCall is false or
     * the current state is 1060; otherwise the request is dropped. The target is normalized and
     * prefixed with "sip:", with no domain appended, unlike transferTo.
     */
    public synchronized void startCall(final String target) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 1060 is the removed conversation state
                if (!hasActiveCall() || activeConversation.getState().getConversationState() == 1060) {
                    activeConversation = SipConversationApi.get(account).newConversation();
                    activeConversation.addParticipant("sip:" + com.tornetor.util.PhoneNumberUtils.normalize(target));
                    activeConversation.setMediaEnabled(2, false);
                    activeConversation.start();
                }
            }
        }, "TelephonyService.startCall()").start();
    }

    /**
     * Acts on whatever activeConversation holds when the thread runs, and does nothing if there is
     * none.
     */
    public void acceptCall() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (activeConversation != null) {
                    activeConversation.accept();
                }
            }
        }, "TelephonyService.acceptCall()").start();
    }

    /**
     * After reject, endCall starts a further thread that ends the conversation only if its state
     * is not 0.
     */
    public void declineCall() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (activeConversation != null) {
                    activeConversation.reject();
                    endCall();
                }
            }
        }, "TelephonyService.declineCall()").start();
    }

    /**
     * A conversation in state 0 is only logged, not ended.
     */
    public void endCall() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (activeConversation != null && activeConversation.getState().getConversationState() != 0) {
                    activeConversation.end();
                } else {
                    logger.logD(TAG, "activeConversation null or in none state");
                }

            }
        }, "TelephonyService.endCall()").start();
    }

    public void addListener(TelephonyServiceListener serviceListener) {	//Lets us send events to activities
        this.serviceListener = serviceListener;
    }

    public void removeListener() {
        if (this.serviceListener != null) {
            this.serviceListener = null;
        }
    }

    /**
     * Unlike most controls, this runs on the caller's thread.
     */
    public void setHold(boolean hold) {
        if (activeConversation != null) {
            if (hold) {
                activeConversation.hold();
            } else {
                activeConversation.unhold();
            }
        }
    }

    public void stopAudio() {
        SipAudioAndroid.get(phone).stopPlaySound(1);
    }

    /**
     * The listener is notified from the worker thread after the SDK call, not on the main thread.
     */
    public void setSpeakerphone(final boolean on) {
        new Thread(new Runnable() {
            public void run() {
                SipAudioAndroid.get(phone).setSpeakerPhone(on);
                if (serviceListener != null) {
                    serviceListener.onSpeakerphoneToggled(on);
                }
            }
        }, "TelephonyService.setSpeakerphone()").start();
    }

    /**
     * Same threading as setSpeakerphone: the listener hears of the change from the worker thread.
     */
    public void setMicMute(final boolean on) {
        new Thread(new Runnable() {
            public void run() {
                SipAudioAndroid.get(phone).setMicMute(on);
                if (serviceListener != null) {
                    serviceListener.onMuteToggle(on);
                }
            }
        }, "TelephonyService.setMicMute()").start();
    }

    /**
     * Only asks the conversation to refresh its statistics; nothing is returned here.
     */
    public void refreshCallStats() {
        new Thread(new Runnable() {
            public void run() {
                if (activeConversation != null) {

                    activeConversation.refreshConversationStatistics();
                }
            }
        }, "TelephonyService.refreshCallStats()").start();
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public SipPhoneAndroid getPhone() {
        return phone;
    }


    /**
     * Holds the call first, then transfers it. For a normalized target N and settings domain D the
     * URI is "sip:N@D".
     */
    public void transferTo(final String target) {
        new Thread(new Runnable() {
            public void run() {
                if (activeConversation != null) {
                    activeConversation.hold();
                    String targetPhoneURI = "sip:" + com.tornetor.util.PhoneNumberUtils.normalize(target) + "@" + userSettings.getDomain();
                    activeConversation.transfer(targetPhoneURI);
                }
            }
        }, "TelephonyService.transferTo()").start();
    }

    /**
     * Any tone still playing is stopped before the new digit's tone starts.
     */
    public void playDTMFTone(final int digit) {
        new Thread(new Runnable() {
            public void run() {
                if (activeConversation != null) {
                    activeConversation.stopDtmfTone();
                    activeConversation.startDtmfTone(digit, true);
                }
            }
        }, "TelephonyService.playDTMFTone()").start();
    }

    /**
     * A conversation in state 1060 counts as no active call, which lets startCall replace it.
     */
    public boolean hasActiveCall() {
        return activeConversation != null && activeConversation.getState().getConversationState() != 1060;
    }

    /**
     * Builds the notification but does not post it; callers pass it to startForeground or notify.
     * On Android O and later it also creates the channel each time, and re-creating an existing
     * channel keeps its user-set behavior.
     */
    private Notification getServiceNotification(SipAccountHandler.RegistrationState regState) {
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this, getString(R.string.foreground_notification_channel_id));

        switch (regState) {
            case REGISTERED:
                // Currently registered, display the notification with the users TorneTor number
                notifyBuilder.setSmallIcon(R.drawable.ic_reg_status);
                notifyBuilder.setContentTitle(getString(R.string.reg_state_connected_notification_title));
                String formattedNumber = Format.phoneNumber(userProfile.getTorneTorNumber());
                // A result of "--" leaves the content text out, so only the title shows.
                if(!formattedNumber.equals("--")) {
                    notifyBuilder.setContentText(getString(R.string.reg_state_connected_notification_text) + " " + formattedNumber);
                }
                break;
            case FAILED:
                // Currently failed to register, display the failure notification
                notifyBuilder.setSmallIcon(R.drawable.ic_reg_status_fail);
                notifyBuilder.setContentTitle(getString(R.string.reg_state_failed_notification_title));
                notifyBuilder.setContentText(getString(R.string.reg_state_failed_notification_text));
                break;
            case RETRYING:
                // Currently retrying to register, display the retrying notification
                notifyBuilder.setSmallIcon(R.drawable.ic_reg_status_fail);
                notifyBuilder.setContentTitle(getString(R.string.reg_state_retrying_notification_title));
                notifyBuilder.setContentText(getString(R.string.reg_state_retrying_notification_text));
                break;
            default:
                break;
        }

        // Tapping opens InitialActivity; CLEAR_TOP with SINGLE_TOP reuses an existing instance
        // instead of stacking a new one.
        Intent resultIntent = new Intent(this, InitialActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        0
                );
        notifyBuilder.setContentIntent(resultPendingIntent);
        // An ongoing notification cannot be swiped away while the service runs.
        notifyBuilder.setOngoing(true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.foreground_notification_channel_id),
                    "Connection Status",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationManager.createNotificationChannel(channel);
        }

        return notifyBuilder.build();
    }

    /**
     * Any state other than REGISTERED sets isRegistered false, and a queued call then stays
     * queued. The pending call is placed before the listener hears of the change.
     */
    public void updateNotification(SipAccountHandler.RegistrationState newState) {
        logger.logD(TAG, "TelephonyService.updateNotification(" + newState + ")");
        isRegistered = newState == SipAccountHandler.RegistrationState.REGISTERED;
        if (isRegistered && pendingCall != null) {
            startCallFromIntent(pendingCall);
            pendingCall = null;
        }
        if (serviceListener != null) {
            serviceListener.onAccountRegistrationChanged(newState == SipAccountHandler.RegistrationState.REGISTERED);
        }
        // Skipped after logout. Both calls use ID, so the existing notification is replaced rather
        // than added to.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!userSession.getState().equals(UserSession.State.LOGGED_OUT)) {
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    startForeground(ID, getServiceNotification(newState));

                    nm.notify(ID, getServiceNotification(newState));
                }
            }
        }, "TelephonyService.updateNotification()").start();

    }

    /**
     * Static and synchronized, so it holds one value across all instances and threads.
     */
    public static synchronized void setLastCallSid(String lastCallSidReceived) {
        TelephonyService.lastCallSid = lastCallSidReceived;
    }

    public static synchronized String getLastCallSid() {
        return TelephonyService.lastCallSid;
    }

    /**
     * Resets the speaker and mute and records the start time, then dials and opens
     * ActiveCallActivity with the normalized number. Each of these calls starts its own thread, so
     * they may finish in any order. FLAG_ACTIVITY_NEW_TASK is required because a Service is not an
     * Activity context.
     */
    private void startCallFromIntent(Intent intent) {
        setSpeakerphone(false);
        setMicMute(false);
        setStartTime(SystemClock.elapsedRealtime());

        String target = intent.getStringExtra(TelephonyService.NUMBER);
        startCall(target);

        Intent viewCallIntent = new Intent(this, ActiveCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewCallIntent.putExtra("TargetNumber", com.tornetor.util.PhoneNumberUtils.normalize(target));
        startActivity(viewCallIntent);
    }
}
