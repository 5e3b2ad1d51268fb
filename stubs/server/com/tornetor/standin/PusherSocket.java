// Stand-in for the Pusher service: the websocket side (protocol 7, JSON text frames) that the
// pusher-java-client connects to at ws://127.0.0.1:<port>/app/<key>.
package com.tornetor.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class PusherSocket extends WebSocketServer {

    /** Per connection: its socket id and subscribed channels. */
    private static final class Client {
        final String socketId;
        final Set<String> channels = java.util.concurrent.ConcurrentHashMap.newKeySet();

        Client(String socketId) {
            this.socketId = socketId;
        }
    }

    private final Store store;
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicLong ids = new AtomicLong(1000);

    PusherSocket(Store store) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.store = store;
        setReuseAddr(true);
    }

    void begin() {
        // Runs the server loop on a daemon thread (what start() does, minus keeping the JVM alive).
        Thread loop = new Thread(this, "standin-pusher");
        loop.setDaemon(true);
        loop.start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void end() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sends an event to every socket subscribed to the channel. */
    void send(String channel, String event, String data) {
        String frame = Store.obj("event", event, "channel", channel, "data", data).toString();
        for (WebSocket conn : getConnections()) {
            Client client = conn.getAttachment();
            if (client != null && client.channels.contains(channel) && conn.isOpen()) conn.send(frame);
        }
    }

    /** Hex HMAC-SHA256 of "socket_id:channel_name", as the channel auth signs it. */
    static String sign(String secret, String socketId, String channel) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal((socketId + ":" + channel).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/app/" + store.pusherKey)) {
            conn.close(4001, "App key not in this cluster");
            return;
        }
        Client client = new Client(ids.incrementAndGet() + "." + ids.incrementAndGet());
        conn.setAttachment(client);
        JsonObject data = Store.obj("socket_id", client.socketId, "activity_timeout", 120);
        conn.send(Store.obj("event", "pusher:connection_established", "data", data.toString()).toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Client client = conn.getAttachment();
        JsonObject msg;
        try {
            msg = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String event = Store.str(msg, "event");
        // Client events carry "data" as an object (some clients send it as a string).
        JsonObject data = msg.has("data") && msg.get("data").isJsonObject() ? msg.getAsJsonObject("data")
                : msg.has("data") && msg.get("data").isJsonPrimitive() ? JsonParser.parseString(msg.get("data").getAsString()).getAsJsonObject()
                : new JsonObject();
        // Only ping, subscribe and unsubscribe are handled here, and any other event is dropped
        // without a reply. Pusher, by contrast, relays client- events on private and presence
        // channels to the channel's other subscribers when the app has client events enabled.
        if (event.equals("pusher:ping")) {
            conn.send(Store.obj("event", "pusher:pong", "data", "{}").toString());
        } else if (event.equals("pusher:subscribe")) {
            String channel = Store.str(data, "channel");
            // Only private- names are checked against a signature here, so a presence- channel is
            // subscribed without one and without channel_data. Pusher requires a valid auth
            // signature for presence- channels too.
            if (channel.startsWith("private-")) {
                String expected = store.pusherKey + ":" + sign(store.pusherSecret, client.socketId, channel);
                if (!expected.equals(Store.str(data, "auth"))) {
                    conn.send(Store.obj("event", "pusher:error", "data",
                            Store.obj("code", 4009, "message", "Invalid signature for " + channel)).toString());
                    return;
                }
            }
            client.channels.add(channel);
            conn.send(Store.obj("event", "pusher_internal:subscription_succeeded", "channel", channel, "data", "{}").toString());
        } else if (event.equals("pusher:unsubscribe")) {
            client.channels.remove(Store.str(data, "channel"));
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        // A failed bind or a broken connection; the client reconnects on its own.
        started.countDown();
    }
}
