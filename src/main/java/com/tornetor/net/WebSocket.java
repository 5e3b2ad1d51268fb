/*
 * Connects the logged-in user to Pusher for live updates. A builder gathers the Pusher key, the
 * authorization URL, the user id, the session key and a handler; the constructor turns them into a
 * Pusher client whose channel authorization requests carry the session key as a header. connect()
 * subscribes to the user's private channel for a fixed set of event names and then opens the
 * connection; each event's data is parsed to JSON and passed, with the event name, to the handler.
 * disconnect() closes the client.
 */
package com.tornetor.net;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.util.HttpChannelAuthorizer;
import com.tornetor.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's live updates over Pusher: a private channel per user, authorized by the API with the
 * session key, whose events go to the activity handler.
 */
public class WebSocket {
    public static final String TAG = "WebSocket";

    /**
     * Where the socket connects; a null host keeps the Pusher service's own, over TLS. A host set
     * here is reached by plain websocket on WS_PORT.
     */
    public static String HOST = null;
    public static int WS_PORT = 80;

    /**
     * The only event names bound on the channel; events with any other name are not passed to the
     * handler.
     */
    private static final String[] EVENTS = {"messages", "message_update", "contacts", "voip"};

    private final Pusher mPusher;
    private final String mChannelName;
    private final ActivityHandler mActivityHandler;

    private WebSocket(WebSocketBuilder builder) {
        HttpChannelAuthorizer authorizer = new HttpChannelAuthorizer(builder.authUrl);
        Map<String, String> headers = new HashMap<>();
        // Sent with every channel authorization request to authUrl, so the API can match the
        // channel to the session.
        headers.put("HTTP_X_SH_SESSION_KEY", builder.sessionKey);
        authorizer.setHeaders(headers);

        PusherOptions options = new PusherOptions().setChannelAuthorizer(authorizer);
        // The static host and port are read only here, so a change to them affects only sockets
        // built afterwards.
        if (HOST != null) {
            options.setHost(HOST).setWsPort(WS_PORT).setUseTLS(false);
        }
        mPusher = new Pusher(builder.pusherKey, options);
        // Pusher private channels need the "private-" prefix; user id 42 gives "private-user-42".
        mChannelName = "private-user-" + builder.userId;
        mActivityHandler = builder.activityHandler;
    }

    public void connect() {
        // The subscription is registered before connect() is called, so its listener is in place
        // when the connection opens.
        mPusher.subscribePrivate(mChannelName, new PrivateChannelEventListener() {
            @Override
            public void onEvent(PusherEvent event) {
                JSONObject payload;
                try {
                    // Data that is missing or not a JSON object gives an empty object, so the
                    // handler always gets a non-null payload.
                    payload = new JSONObject(event.getData());
                } catch (JSONException | NullPointerException e) {
                    payload = new JSONObject();
                }
                mActivityHandler.handleActivity(event.getEventName(), payload);
            }

            @Override
            public void onSubscriptionSucceeded(String channelName) {
                Logger.getInstance().logD(TAG, "Subscribed to " + channelName);
            }

            @Override
            public void onAuthenticationFailure(String message, Exception e) {
                Logger.getInstance().logW(TAG, "Channel authorization failed: " + message);
            }
        }, EVENTS);
        mPusher.connect();
    }

    public void disconnect() {
        mPusher.disconnect();
    }

    public static class WebSocketBuilder {
        private ActivityHandler activityHandler;
        private String pusherKey;
        private String authUrl;
        private String userId;
        private String sessionKey;

        public WebSocketBuilder activityHandler(ActivityHandler activityHandler) {
            this.activityHandler = activityHandler;
            return this;
        }

        public WebSocketBuilder pusherKey(String pusherKey) {
            this.pusherKey = pusherKey;
            return this;
        }

        public WebSocketBuilder authUrl(String authUrl) {
            this.authUrl = authUrl;
            return this;
        }

        public WebSocketBuilder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public WebSocketBuilder sessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
            return this;
        }

        /**
         * Throws when the key, the user or the handler is missing.
         */
        public WebSocket build() {
            if (pusherKey == null || pusherKey.isEmpty() || userId == null || activityHandler == null) {
                throw new IllegalStateException("pusherKey, userId and activityHandler must be set");
            }
            return new WebSocket(this);
        }
    }
}
