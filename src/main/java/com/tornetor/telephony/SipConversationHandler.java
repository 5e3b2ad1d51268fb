/*
 * Reacts to SIP conversation events by screening and answering incoming calls, playing an
 * end-of-call sound, managing audio focus and keeping the shared TelephonyService in step.
 * onNewConversationEvent first rejects screened numbers. For state 1010 it either rejects the call
 * or makes it the service's activeConversation, sends a ringing response, posts an ongoing
 * notification, wakes the screen and launches IncomingCallActivity.
 * onConversationStateChangedEvent forwards every state to the service listener and requests or
 * abandons audio focus, and state 0 also ends the call. onConversationEndedEvent plays the sound
 * and abandons focus, and for the active conversation it also clears the notification and reports
 * errors.
 */
package com.tornetor.telephony;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.pb.Conversation;
import com.tornetor.Application;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.activities.IncomingCallActivity;
import com.tornetor.models.Contact;
import com.tornetor.models.UserSession;
import com.tornetor.util.AndroidUtils;
import com.tornetor.util.Format;
import com.tornetor.util.PhoneNumberUtils;

/**
 * This class handles SIP conversation events.
 */
public class SipConversationHandler implements com.counterpath.sdk.handler.SipConversationHandler {
    public static final String TAG = "SipConversationHandler";

    // SIP response codes
    public final static int FORBIDDEN = 403;
    /**
     * Sent when the device is already on a native call.
     */
    public final static int BUSY = 486;
    /**
     * Sent when phone or audio permissions are missing, or when the user session is logged out.
     */
    public static final int UNAVAILABLE = 480;

    private Context context;
    private TelephonyService telephonyService;
    /**
     * Created once in the constructor and started again by each onConversationEndedEvent, so the
     * end-of-call sound always comes from this one shared MediaPlayer.
     */
    private MediaPlayer mp;
    Logger logger;
    UserSession userSession;
    /**
     * The same listener instance is used for every requestAudioFocus and abandonAudioFocus call,
     * because AudioManager matches an abandon call to the earlier request by its listener.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener;
    AudioManager am;

    public SipConversationHandler(Context context, TelephonyService telephonyService, Logger logger, UserSession userSession) {
        this.context = context;
        this.telephonyService = telephonyService;
        this.logger = logger;
        this.userSession = userSession;

        // Ignores focus changes; it exists only as the key for requesting and abandoning focus.
        afChangeListener = focusChange -> {
            // No-op
        };

        am = (AudioManager) Application.getContext().getSystemService(Context.AUDIO_SERVICE);
        mp = MediaPlayer.create(context, R.raw.ending_call);
    }

    @Override
    public void onAudioDeviceLevelChange(SipConversation sipConversation, Conversation.ConversationEvents.ConversationAudioDeviceLevelChangeEvent conversationAudioDeviceLevelChangeEvent) {
        // Not implemented
    }

    /**
     * Handles a new conversation: rejects screened contacts and shows the
     * incoming call UI.
     */
    @Override
    public void onNewConversationEvent(SipConversation sipConversation, Conversation.ConversationEvents.NewConversationEvent newConversationEvent) {
        // Screening runs before the state switch, so a screened number is rejected with 403
        // whatever the conversation state. The finally block closes the cursor on both the early
        // return and the normal path.
        Cursor cursor = null;
        try {
          // The lookup uses the normalized remote address, the same form later passed to
          // IncomingCallActivity as fromNumber.
          cursor = Contact.getByNumber(Application.getContext(), PhoneNumberUtils.normalize(newConversationEvent.getRemoteAddress()));
          if (cursor.getCount() > 0) {
            // Only the first matching contact is checked for screening.
            cursor.moveToFirst();
            Contact contact = new Contact(cursor, context);
            if (contact.getIsScreened()) {
                sipConversation.reject(FORBIDDEN);
                return;
              }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        int state = newConversationEvent.getConversationState();
        // Any earlier ringing notification is cleared on every new conversation event, before the
        // state is examined.
        TelephonyUtils.cancelNotification(TelephonyUtils.NOTIFICATION_RINGING);

        switch (state) {
            // The checks run in order. A native call gives 486, then a missing READ_PHONE_STATE or
            // RECORD_AUDIO permission gives 480, then a logged-out session gives 480. Only after
            // these is the call accepted, if no call is active or the event is for the
            // conversation already active.
            case 1010:
                if (AndroidUtils.isOnNativeCall(context)) {
                    sipConversation.reject(BUSY);
                } else if (!AndroidUtils.hasPermission(Manifest.permission.READ_PHONE_STATE) ||
                    !AndroidUtils.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                    // All incoming calls will be rejected if the app doesn't have the phone or
                    // audio permissions set.
                    sipConversation.reject(UNAVAILABLE);
                } else if (this.userSession.getState() == UserSession.State.LOGGED_OUT) {
                    // If user is logged out, we won't be able to pick up incoming calls either.
                    sipConversation.reject(UNAVAILABLE);
                } else if (!telephonyService.hasActiveCall() || telephonyService.activeConversation.equals(sipConversation)) {
                    // Resets per-call state on the service before the call becomes active;
                    // elapsedRealtime counts from boot including sleep, so the start time is
                    // unaffected by wall-clock changes.
                    telephonyService.setSpeakerphone(false);
                    telephonyService.setMicMute(false);
                    telephonyService.setStartTime(SystemClock.elapsedRealtime());
                    // Once this is the activeConversation, later events for it pass the equality
                    // check in the branch above and in onConversationEndedEvent.
                    telephonyService.activeConversation = sipConversation;
                    sipConversation.sendRingingResponse();

                    Uri ringSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

                    // NEW_TASK is required to start an activity from a non-activity context;
                    // NO_HISTORY keeps the call screen off the back stack once the user leaves it.
                    Intent intent = new Intent(context, IncomingCallActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.putExtra("fromNumber", PhoneNumberUtils.normalize(newConversationEvent.getRemoteAddress()));

                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0,
                    // so the notification opens the screen with this call's number.
                    PendingIntent pending = PendingIntent.getActivity(
                            Application.getContext(),
                            0,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

                    // The vibrate pattern starts after a 0 ms delay, then gives 11 pulses of 750
                    // ms separated by 2000 ms pauses: 11 × 750 + 10 × 2000 = 28250 ms in total.
                    // The green light blinks 500 ms on and 1000 ms off.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(
                            Application.getContext(), context.getString(R.string.incoming_call_channel_id))
                            .setContentTitle(Format.phoneNumber(Format.phoneNumber(newConversationEvent.getRemoteAddress())))
                            .setContentText("Incoming Call")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setVibrate(new long[]{0, 750, 2000, 750, 2000, 750, 2000, 750, 2000, 750, 2000, 750, 2000, 750, 2000, 750, 2000, 750, 2000, 750, 2000, 750})
                            .setSound(ringSound)
                            .setOngoing(true)
                            .setContentIntent(pending)
                            .setLights(Color.GREEN, 500, 1000);
                    Notification incomingCallNotification = builder.build();

                    // Wake up the device so we can display the incoming call screen.
                    PowerManager.WakeLock screenLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                            PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "myapp:WakeLogTag");
                    // The lock times out after 15 × 1000 = 15000 ms, so it is released without an
                    // explicit release call.
                    screenLock.acquire(15 * 1000);

                    // The notification is posted and the activity is also started directly; the
                    // notification's content intent reopens the same screen.
                    TelephonyUtils.notifyIncoming(incomingCallNotification, context);
                    context.getApplicationContext().startActivity(intent);
                } else {
                    // A new call that arrives while a different conversation is active is rejected
                    // without a response code.
                    sipConversation.reject();
                }
                break;

            // For state 1040 only the service's audio is stopped; any other state gets no action
            // beyond the screening and notification cancel above.
            case 1040:
                telephonyService.stopAudio();
                break;
        }
    }

    @Override
    public void onConversationEndedEvent(SipConversation sipConversation, Conversation.ConversationEvents.ConversationEndedEvent conversationEndedEvent) {
        this.logger.logI(TAG, "Conversation Ended" + conversationEndedEvent.getSignallingEndReason());
        TelephonyUtils.cancelNotification(TelephonyUtils.NOTIFICATION_RINGING);

        // The sound plays and focus is abandoned for every conversation that ends, not only the
        // active one.
        mp.start();
        am.abandonAudioFocus(afChangeListener);

        // Only the active conversation clears the active-call notification and informs the
        // listener.
        if (telephonyService != null && sipConversation.equals(telephonyService.activeConversation)) {
            TelephonyUtils.cancelNotification(TelephonyUtils.NOTIFICATION_ACTIVE);
            if (telephonyService.serviceListener != null) {
                // The entitlements error is reported only when the response is 403 and the end
                // reason text matches exactly.
                if (conversationEndedEvent.getSipResponseCode() == FORBIDDEN &&
                        conversationEndedEvent.getSignallingEndReason().equals("Outgoing call barred")) {
                    telephonyService.serviceListener.onTelephonyError("TelephonyUtils.ENTITLEMENTS_ERROR");
                }

                // Reads the conversation's current state rather than the event, and forwards it
                // only when it is 1060.
                if (sipConversation.getState().getConversationState() == 1060) {
                    telephonyService.serviceListener.onConversationStateChanged(1060);
                }
            }
        }
    }

    @Override
    public void onBroadsoftHoldEvent(SipConversation sipConversation, Conversation.ConversationEvents.BroadsoftHoldEvent broadsoftHoldEvent) {
        // Not implemented
    }

    @Override
    public void onBroadsoftTalkEvent(SipConversation sipConversation, Conversation.ConversationEvents.BroadsoftTalkEvent broadsoftTalkEvent) {
        // Not implemented
    }

    @Override
    public void onConversationMediaChangedEvent(SipConversation sipConversation, Conversation.ConversationEvents.ConversationMediaChangedEvent conversationMediaChangedEvent) {
        // Not implemented
    }

    @Override
    public void onConversationMediaChangeRequestEvent(SipConversation sipConversation, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent conversationMediaChangeRequestEvent) {
        // Not implemented
    }

    @Override
    public void onConversationAdornmentEvent(SipConversation sipConversation, Conversation.ConversationEvents.ConversationAdornmentEvent conversationAdornmentEvent) {
        // Not implemented
    }

    @Override
    public void onConversationStateChangeRequestEvent(SipConversation sipConversation, Conversation.ConversationEvents.ConversationStateChangeRequestEvent conversationStateChangeRequestEvent) {
        // Not implemented
    }

    @Override
    public void onConversationStateChangedEvent(SipConversation sipConversation, Conversation.ConversationEvents.ConversationStateChangedEvent conversationStateChangedEvent) {
        int state = conversationStateChangedEvent.getConversationState();
        logger.logI(TAG, "Conversation state changed to: " + state);
        // Notify conversation state changes to call screen listeners
        if (telephonyService.serviceListener != null) {
            telephonyService.serviceListener.onConversationStateChanged(conversationStateChangedEvent.getConversationState());
        }
        switch (state) {
            // States 1020 and 1040 both request transient focus on the voice call stream with the
            // shared listener.
            case 1020:
                am.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                break;
            case 1040:
                logger.logE(TAG, "Conversation State: Connected");
                am.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                break;
            // State 0 tears the call down in order: focus is abandoned, the conversation is ended,
            // the active notification is cleared and the service ends its call.
            case 0:
                am.abandonAudioFocus(afChangeListener);
                sipConversation.end();
                TelephonyUtils.cancelNotification(TelephonyUtils.NOTIFICATION_ACTIVE);
                telephonyService.endCall();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConversationStatisticsUpdatedEvent(SipConversation sipConversation, Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent conversationStatisticsUpdatedEvent) {
        // Not implemented
    }

    @Override
    public void onHangupRequestEvent(SipConversation sipConversation, Conversation.ConversationEvents.HangupRequestEvent hangupRequestEvent) {
        // Not implemented
    }

    @Override
    public void onRedirectRequestEvent(SipConversation sipConversation, Conversation.ConversationEvents.RedirectRequestEvent redirectRequestEvent) {
        // Not implemented
    }

    @Override
    public void onTargetChangeRequestEvent(SipConversation sipConversation, Conversation.ConversationEvents.TargetChangeRequestEvent targetChangeRequestEvent) {
        // Not implemented
    }

    @Override
    public void onTransferProgressEvent(SipConversation sipConversation, Conversation.ConversationEvents.TransferProgressEvent transferProgressEvent) {
        // Transfer progress is only logged; no state is changed.
        logger.logI(TAG, "Transfer progress state: " + transferProgressEvent.getProgressEventType());
    }

    @Override
    public void onTransferRequestEvent(SipConversation sipConversation, Conversation.ConversationEvents.TransferRequestEvent transferRequestEvent) {
        // Not implemented
    }
}
