/*
 * Receives Firebase push messages and turns chat payloads into a single system notification that
 * opens the matching thread; it also registers the device for push. register runs on its own
 * thread, stores the token and the build number it was fetched under in permanent prefs, then
 * fires REGISTERED. getRegistrationId reads both back and discards the token once the build
 * changes. For each incoming message, onMessageReceived passes the data map to showNotification,
 * which records the latest alert in static fields shared by all instances, builds the notification
 * through getNotification and createPendingIntent, and posts it under a fixed id.
 */
package com.tornetor.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Logger;
import com.tornetor.R;
import com.tornetor.ui.NavActivity;
import com.tornetor.util.AndroidUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends FirebaseMessagingService {
  private static final String TAG = "GcmIntentService";

  // Indication that this device is registered with GCM.
  public static final String REGISTERED = "GcmIntentService.REGISTERED";

  // User data that is stored across application versions.
  private static final String USER_DATA = "GcmIntentService";

  // The registration ID.
  public static final String REGISTRATION_ID = "GcmIntentService.REGISTRATION_ID";

  // Building Number of the app-version under which the registration ID was stored
  private static final String APP_VERSION = "GcmIntentService.APP_VERSION";

  /**
   * These static fields are shared by every instance and are written under the instance lock in
   * setLastNotification. mLastNotificationThreadId is public, so other code can read which thread
   * the last alert belonged to.
   */
  private static long mLastNotificationTime;
  private static String mLastNotification;
  public static String mLastNotificationThreadId;

  private Application application;
  private NotificationManager notificationManager;

  /**
   * Looks up the notification manager from the application returned by Application.getContext(),
   * so that context must already exist when the platform creates this service.
   */
  public GcmIntentService() {
    super();
    this.application = (Application) Application.getContext();
    notificationManager =
      (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Lets callers supply the notification manager and the application directly instead of looking
   * them up.
   */
  public GcmIntentService(NotificationManager notificationManager, Application application) {
    this.notificationManager = notificationManager;
    this.application = application;
  }

  /** Used to register the device. */
  public static void register(final Context context) {
    // getToken() blocks, so move it off the UI thread.
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  FirebaseApp.initializeApp(context);
                  String registrationId = FirebaseInstanceId.getInstance().getToken();

                  Log.d(TAG, "run: " + registrationId);

                  // The build number is saved next to the token so that getRegistrationId can tell
                  // whether the token was stored under the installed build.
                  AndroidUtils.saveToPermanentPrefs(context, USER_DATA, REGISTRATION_ID, registrationId);
                  AndroidUtils.saveToPermanentPrefs(context, USER_DATA, APP_VERSION, AndroidUtils.getBuildNumber(context));

                  JSONObject registrationData = new JSONObject();
                  try {
                    registrationData.put(REGISTRATION_ID, registrationId);
                  } catch (JSONException e) {
                    // Ignore this failure.
                  }

                  // Receivers get a JSON object that holds the token under the REGISTRATION_ID
                  // key. If put fails, the object is sent empty.
                  Events.trigger(REGISTERED, registrationData);
                } catch (SecurityException ex) {
                  // A SecurityException skips both the saving and the REGISTERED event, so any
                  // earlier token stays in prefs.
                  Logger.getInstance()
                      .logW(
                          TAG,
                          "Could not access Google push notification service. "
                              + "Is this a non-Google device?");
                }
              }
            })
        .start();
  }

  /** Returns an empty string if the app build has changed since the registration ID was stored. */
  public static String getRegistrationId(final Context context) {
    String registrationId = AndroidUtils.getFromPermanentPrefs(context, USER_DATA, REGISTRATION_ID);
    int currentBuildNumber = AndroidUtils.getBuildNumber(context);
    int registeredBuildNumber = AndroidUtils.getIntFromPermanentPrefs(context, USER_DATA, APP_VERSION);
    // For example, a token stored under build 41 and read under build 42 gives an empty string;
    // read under build 41, it is returned as stored.
    if (registeredBuildNumber != currentBuildNumber) {
      return "";
    } else {
      return registrationId;
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    showNotification(remoteMessage.getData());
  }

  private void showNotification(Map<String, String> payload) {
    String message, title;
    Uri sound;

    // Get the notification extra where we set "user_id" and "thread_id".
    String destinationUserId = null;
    String destinationThreadId = null;
    try {
      if (payload != null) {
        // Parse user id so the notification is only shown for the current user.
        if (payload.containsKey("extra")) {
          // The "extra" value is parsed as a JSON string. If it is malformed, or if "user_id" is
          // missing (get throws for absent keys), control lands in the catch below and the user id
          // stays null, so no notification is shown.
          JSONObject notificationObject = new JSONObject(payload.get("extra"));
          if (notificationObject.get("user_id") != null) {
            destinationUserId = notificationObject.get("user_id").toString();
          }

          // opt is used here so that a missing thread_id falls through to the contact lookup. The
          // contact_id route is only tried once a user id has been found.
          if (notificationObject.opt("thread_id") != null) {
            destinationThreadId = notificationObject.get("thread_id").toString();
          } else if (destinationUserId != null
              && notificationObject.opt("contact_id") != null) {
            destinationThreadId = com.tornetor.models.Thread.getThreadIdByContactId(
                getBaseContext(), notificationObject.get("contact_id").toString());
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Notify only for the current user, a known thread and no voice call.
    if (destinationUserId != null
            && destinationUserId.equals(application.getSession().getUserId())
            && destinationThreadId != null
            && payload.get("voiceCallId") == null) {
      setLastNotification(payload);

      message = payload.get("alert");

      if (message == null) message = "";

      // Splits at the first ": ". For example, "Ann: see you" gives the title "Ann" and the text
      // "see you". Without ": ", the whole alert becomes the text under the title "TorneTor".
      if (message.contains(": ")) {
        title = message.substring(0, message.indexOf(": "));
        message = message.substring(message.indexOf(": ") + 2);
      } else {
        title = "TorneTor";
      }

      // On Android O and later the channel's sound and vibration take effect, so this builder
      // sound only matters on older versions.
      sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

      String channelId = this.getString(R.string.default_notification_channel_id);
      Notification notification =
              getNotification(
                      channelId,
                      title,
                      message,
                      payload.get("alert"),
                      sound,
                      createPendingIntent(destinationThreadId));

      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        // Setup NotificationChannel
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes =
                new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
        // When a channel with this id already exists, the platform only updates its name and
        // description. Its sound and vibration stay as they were first set.
        NotificationChannel notificationChannel =
                new NotificationChannel(channelId, "Message Alerts", NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setVibrationPattern(new long[] {0, 250});
        notificationChannel.enableVibration(true);
        notificationChannel.setSound(soundUri, audioAttributes);
        notificationManager.createNotificationChannel(notificationChannel);
      }

      // Every chat notification uses id 2, so cancelling first and then posting leaves at most one
      // on screen, always showing the newest message.
      notificationManager.cancel(2);
      if (notification != null) {
        notificationManager.notify(2, notification);
      }

      // Also trigger a websocket "Message" event.
      Events.trigger(WebSocketService.MESSAGES_ACTIVITY, new JSONObject());
    }
  }

  private synchronized void setLastNotification(Map<String, String> payload) {
    mLastNotification = payload.get("alert");
    mLastNotificationTime = System.currentTimeMillis();

    try {
      // A payload with no thread_id throws here, and the catch leaves the previous thread id in
      // place.
      mLastNotificationThreadId = payload.get("thread_id").toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private PendingIntent createPendingIntent(String threadId) {
    Intent intent = new Intent(application, NavActivity.class);
    intent.setAction("NavActivity.VIEW_THREAD");
    intent.putExtra("NavActivity.ThreadId", threadId);
    // Request code 0 is the same for every thread, so FLAG_CANCEL_CURRENT cancels the earlier
    // PendingIntent. The notification on screen therefore always opens the thread of the latest
    // message.
    return PendingIntent.getActivity(
            application, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  /**
   * The ticker gets the full, unsplit alert, while the title and text carry its two parts.
   * Auto-cancel removes the notification once it is tapped.
   */
  public Notification getNotification(
      String channelId,
      String title,
      String text,
      String alert,
      Uri sound,
      PendingIntent pendingIntent) {

    NotificationCompat.Builder builder =
            new NotificationCompat.Builder(application, channelId)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(alert)
                    .setSmallIcon(R.drawable.ic_status)
                    .setVibrate(new long[] {0, 250})
                    .setAutoCancel(true)
                    .setSound(sound)
                    .setContentIntent(pendingIntent);

    return builder.build();
  }
}
