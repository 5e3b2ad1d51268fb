// Stand-in for the CounterPath SIP SDK phone: no real SIP or audio. Each phone owns one background
// thread on which every handler of its accounts, conversations and audio is called, in order.
package com.counterpath.sdk;

import com.counterpath.sdk.android.log.CpcPhoneLogger;
import com.counterpath.sdk.handler.SipPhoneHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SipPhone {
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SipPhone-events");
        thread.setDaemon(true);
        return thread;
    });
    private final List<SipPhoneHandler> handlers = new CopyOnWriteArrayList<>();
    private volatile CpcPhoneLogger logger;
    private volatile boolean loggingEnabled;
    private MediaManager mediaManager;
    private SipAccountApi accountApi;

    /**
     * An opaque handle, only fed back to enableLogging.
     */
    public int handle() {
        return System.identityHashCode(this);
    }

    public void enableLogging(int handle, CpcPhoneLogger logger) {
        this.logger = logger;
        this.loggingEnabled = true;
    }

    public void setLoggingEnabled(boolean enabled) {
        this.loggingEnabled = enabled;
    }

    public void addHandler(SipPhoneHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(SipPhoneHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Runs the task on the phone's event thread, after the tasks posted before it.
     */
    void post(Runnable task) {
        events.execute(task);
    }

    /**
     * Logs one info line through the logger, when logging is on.
     */
    void log(String module, String message) {
        CpcPhoneLogger current = logger;
        if (loggingEnabled && current != null) {
            current.log(3, "SipPhone", module, "stand-in", 0, "", message);
        }
    }

    synchronized MediaManager mediaManager() {
        if (mediaManager == null) {
            mediaManager = new MediaManager();
        }
        return mediaManager;
    }

    synchronized SipAccountApi accountApi() {
        if (accountApi == null) {
            accountApi = new SipAccountApi(this);
        }
        return accountApi;
    }
}
