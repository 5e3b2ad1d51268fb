/*
 * Runs tasks on a thread chosen by the caller, and dispatches string-typed events to registered
 * receivers. Any Activity caller gets the main looper; every other caller gets a cached thread
 * pool. Delayed and repeating tasks use one scheduler thread only for timing, then hand off to the
 * same dispatch. Receivers sit in a map keyed by event type and then by caller identity, and all
 * access is synchronized on that map. Triggering an event queues each receiver through the same
 * dispatch, so the thread it runs on depends on the caller that registered it.
 */
package com.tornetor;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.tornetor.net.KazooApi;

import org.json.JSONObject;

public class EventCollection {
    public static final String TAG = "EventCollection";
    /**
     * One scheduler thread handles all timing; the scheduled wrappers only hand work to run(), so
     * a slow task does not hold up other timers.
     */
    private ScheduledExecutorService mScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    private ExecutorService mPoolExecutor = Executors.newCachedThreadPool();
    /**
     * The inner map compares callers by identity, not equals(), so two equal but distinct callers
     * keep separate receivers; each caller holds at most one receiver per type.
     */
    private HashMap<String, IdentityHashMap<Object, Events.Receiver>> mReceivers = new HashMap<>();
    private Handler mMainThread = new Handler(Looper.getMainLooper());

    private static void log(String type, String eventType, Object target, JSONObject event) {
        Logger.getInstance().logI("Events",
                String.format("| %8s | %-20s | %s | %s",
                        type,
                        target == null ? "" : target.getClass().getSimpleName(),
                        eventType,
                        event == null ? "" : KazooApi.loggable(event))
        );
    }

    /**
     * Exceptions from the task are caught and logged rather than thrown to the poster; Errors are
     * not caught. The caller object is used only to choose the thread.
     */
    public void run(final Object caller, final Runnable runnable) {
        Runnable protectedRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    Logger.getInstance().logE(TAG, e.toString());
                }
            }
        };
        if (caller instanceof Activity) {
            mMainThread.post(protectedRunnable);
        } else {
            mPoolExecutor.submit(protectedRunnable);
        }
    }

    public void runOnMainThread(Runnable runnable) {
        mMainThread.post(runnable);
    }

    /**
     * The returned future can cancel the handoff while it is still pending; once the wrapper has
     * fired, the task is already queued and cancelling does not stop it.
     */
    public ScheduledFuture runDelayed(final Object caller, final Runnable runnable, int ms) {
        return mScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                EventCollection.this.run(caller, runnable);
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    /**
     * The fixed-rate timing covers only the quick handoff, so if a pool-run task takes longer than
     * intervalMs, runs of the same task can overlap.
     */
    public ScheduledFuture runInterval(final Object caller, final Runnable runnable, int startDelayMs, int intervalMs) {
        return mScheduledExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                EventCollection.this.run(caller, runnable);
            }
        }, startDelayMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    public void on(Object caller, String type, Events.Receiver receiver) {
        log("on", type, caller, null);
        synchronized (mReceivers) {
            if (!mReceivers.containsKey(type)) {
                mReceivers.put(type, new IdentityHashMap<Object, Events.Receiver>());
            }
            // Registering again with the same caller and type replaces that caller's earlier
            // receiver.
            mReceivers.get(type).put(caller, receiver);
        }
    }

    public void off(Object caller, String type) {
        log("off", type, caller, null);
        synchronized (mReceivers) {
            if (mReceivers.containsKey(type)) {
                // Removing an unknown type or caller does nothing; an emptied inner map stays in
                // place.
                mReceivers.get(type).remove(caller);
            }
        }
    }

    public void trigger(final String type, final JSONObject event) {
        log("trigger", type, null, event);
        // The lock is held only while receivers are queued, not while they run, so a receiver can
        // call on() or off() itself; on() and off() from other threads wait until queuing
        // finishes.
        synchronized (mReceivers) {

            if (mReceivers.containsKey(type)) {
                for (Map.Entry<Object, Events.Receiver> target : mReceivers.get(type).entrySet()) {
                    final Events.Receiver receiver = target.getValue();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                receiver.onReceive(event);
                            } catch (Exception e) {
                                Logger.getInstance().logE(TAG, e.toString());
                            }

                        }
                    };
                    // The registering caller picks the thread: a receiver registered by an
                    // Activity runs on the main thread, any other on the pool.
                    run(target.getKey(), runnable);
                }

            }
        }
    }
}
