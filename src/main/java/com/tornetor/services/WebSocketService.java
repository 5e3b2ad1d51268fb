/*
 * Holds the app's single push socket and forwards what arrives on it as app events. onCreate
 * subscribes to UserSession.UPDATE, connecting when the session is logged in and disconnecting
 * otherwise, and also makes a first connection attempt on a new thread. onDestroy drops the
 * subscription and disconnects. The socket calls back into handleActivity, which maps each known
 * activity type to the MESSAGES, MESSAGE_UPDATE, CONTACTS or VOIP event.
 */
package com.tornetor.services;

import com.tornetor.Application;
import com.tornetor.Events;
import com.tornetor.Settings;
import com.tornetor.models.UserSession;
import com.tornetor.net.ActivityHandler;
import com.tornetor.net.WebSocket;
import com.tornetor.telephony.TelephonyService;

import org.json.JSONObject;

/** Manages web socket connection */
public class WebSocketService extends BaseService implements ActivityHandler {
  public static final String TAG = "WebSocketService";
  public static final String MESSAGES_ACTIVITY = "WebSocketService.MESSAGES_ACTIVITY";
  public static final String MESSAGE_UPDATE_ACTIVITY = "WebSocketService.MESSAGE_UPDATE_ACTIVITY";
  public static final String CONTACTS_ACTIVITY = "WebSocketService.CONTACTS_ACTIVITY";
  public static final String VOIP_ACTIVITY = "WebSocketService.VOIP_ACTIVITY";

  private WebSocket mWebSocket = null;

  public WebSocketService(Application application) {
    super(application);
  }

  public void onCreate() {
    on(
        "UserSession.UPDATE",
        new Events.Receiver() {
          @Override
          public void onReceive(JSONObject data) {
            if (userSession.getState() == UserSession.State.LOGGED_IN) {
              setUpWebSocket(userSession);
            } else {
              tearDownWebSocket();
            }
          }
        });
    // The startup attempt runs off the caller's thread and can overlap with an update event. The
    // lock in setUpWebSocket stops both of them from building a socket.
    new Thread(
        new Runnable() {
          @Override
          public void run() {
            setUpWebSocket(userSession);
          }
        })
        .start();
  }

  public void onDestroy() {
    off("UserSession.UPDATE");
    tearDownWebSocket();
  }

  private void setUpWebSocket(UserSession userSession) {
    if (userSession.getState() == UserSession.State.LOGGED_IN) {
      // The null check under the lock keeps at most one socket, so repeated logged-in updates do
      // not reconnect. If building or connecting throws, the field is left null and the next
      // logged-in update tries again.
      synchronized (this) {
        logger.logD(TAG, "Setting up sockets");
        if (mWebSocket == null) {
          try {
            mWebSocket =
                new WebSocket.WebSocketBuilder()
                    .activityHandler(this)
                    .pusherKey(appInfo.getPusherKey())
                    .authUrl(Settings.HOST + "/pusher/auth")
                    .userId(userSession.getUserId())
                    .sessionKey(userSession.getAuthToken())
                    .build();
            mWebSocket.connect();
          } catch (Exception e) {
            logger.logE(TAG, e.toString());
            mWebSocket = null;
          }
        }
      }
    }
  }

  public void tearDownWebSocket() {
    synchronized (this) {
      // When no socket exists this does nothing, so it can be called repeatedly, as both onDestroy
      // and a logged-out update do.
      if (mWebSocket != null) {
        mWebSocket.disconnect();
        mWebSocket = null;
      }
    }
  }

  @Override
  public void handleActivity(String activityType, final JSONObject activityData) {
    logger.logI(TAG, "--> " + activityType + ", " + activityData);

    int what;
    // Each type first maps to a code, and the code then picks the event. An unknown type gets -1,
    // which matches no case below, so nothing is triggered.
    switch (activityType) {
      case "messages":
        what = 0;
        break;
      case "message_update":
        what = 1;
        break;
      case "voip":
        what = 3;
        break;
      case "contacts":
        what = 2;
        break;
      default:
        what = -1;
        break;
    }

    switch (what) {
      case 0:
        trigger(MESSAGES_ACTIVITY, activityData);
        break;
      case 1:
        trigger(MESSAGE_UPDATE_ACTIVITY, activityData);
        break;
      case 2:
        trigger(CONTACTS_ACTIVITY, activityData);
        break;
      case 3:
        // The call id is stored before VOIP_ACTIVITY fires. A payload without call_sid stores
        // null.
        TelephonyService.setLastCallSid(activityData.optString("call_sid", null));
        trigger(VOIP_ACTIVITY, activityData);
        break;
    }
  }
}
