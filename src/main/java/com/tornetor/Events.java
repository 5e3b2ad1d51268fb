/*
 * Exposes one shared event collection through static methods, so every class that registers,
 * triggers or posts work goes through the same registry and threads. Each static method forwards
 * directly to the matching instance method.
 */
package com.tornetor;

import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;

public final class Events {
    public static final String TAG = "Events";
    /**
     * Single instance behind every static method; listeners registered anywhere in the app share
     * this registry.
     */
    private static final EventCollection mEvents = new EventCollection();

    public static final String API_AUTH_ERROR = "api:error";
    public static final String WEBSOCKET_EVENT = "Events.WEBSOCKET_EVENT";

    public static abstract class Receiver {
        public abstract void onReceive(JSONObject e);
    }

    public static abstract class Handler {
        public abstract void onReceive(Integer type, JSONObject e);
    }

    public static void runOnMainThread(Runnable runnable) {
        mEvents.runOnMainThread(runnable);
    }

    public static void run(Runnable runnable) {
        // The runnable serves as its own caller, so it runs on the pool unless the runnable is
        // itself an Activity.
        mEvents.run(runnable, runnable);
    }

    public static void run(Object caller, Runnable runnable) {
        mEvents.run(caller, runnable);
    }

    public static ScheduledFuture runDelayed(Object caller, Runnable runnable, int ms) {
        return mEvents.runDelayed(caller, runnable, ms);
    }

    public static ScheduledFuture runInterval(Object caller, Runnable runnable, int startDelayMs, int intervalMs) {
        return mEvents.runInterval(caller, runnable, startDelayMs, intervalMs);
    }

    public static void trigger(String type, JSONObject event) {
        mEvents.trigger(type, event);
    }

    public static void on(Object caller, String type, Receiver receiver) {
        mEvents.on(caller, type, receiver);
    }

    public static void off(Object caller, String type) {
        mEvents.off(caller, type);
    }
}
