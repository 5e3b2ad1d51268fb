// Stand-in for the CounterPath SIP SDK account: enable() "registers" at once (status 1, code 200)
// and disable() unregisters (status 3); no SIP traffic is sent.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.Account;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Status changes at once under the lock, but handlers hear of it later on the phone's event
 * thread, so isRegistered can be true before any handler runs. Both changes always report code
 * 200, while a real SIP registration can be refused.
 */
public class SipAccount {
    private static final int REGISTERED = 1;
    private static final int UNREGISTERED = 3;

    private final SipPhone phone;
    private final Account.AccountSettings settings;
    private final List<SipAccountHandler> handlers = new CopyOnWriteArrayList<>();
    /** 0 until first enabled, then 1 registered or 3 unregistered. */
    private int status;
    private SipConversationApi conversationApi;

    SipAccount(SipPhone phone, Account.AccountSettings settings) {
        this.phone = phone;
        this.settings = settings;
    }

    public Account.AccountSettings getSettings() {
        return settings;
    }

    public void addHandler(SipAccountHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(SipAccountHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Registers: the handlers get status 1 with code 200. Does nothing while registered.
     */
    public void enable() {
        synchronized (this) {
            if (status == REGISTERED) {
                return;
            }
            status = REGISTERED;
        }
        phone.log("SipAccount", "registered " + settings.getUsername() + "@" + settings.getDomain());
        statusChanged(REGISTERED, 200);
    }

    /**
     * Unregisters: the handlers get status 3 with code 200. Does nothing unless registered.
     */
    public void disable() {
        synchronized (this) {
            if (status != REGISTERED) {
                return;
            }
            status = UNREGISTERED;
        }
        phone.log("SipAccount", "unregistered " + settings.getUsername() + "@" + settings.getDomain());
        statusChanged(UNREGISTERED, 200);
    }

    synchronized boolean isRegistered() {
        return status == REGISTERED;
    }

    SipPhone phone() {
        return phone;
    }

    synchronized SipConversationApi conversationApi() {
        if (conversationApi == null) {
            conversationApi = new SipConversationApi(this);
        }
        return conversationApi;
    }

    private void statusChanged(final int newStatus, final int code) {
        phone.post(() -> {
            Account.AccountEvents.AccountStatusChangedEvent event =
                    new Account.AccountEvents.AccountStatusChangedEvent(newStatus, code);
            for (SipAccountHandler handler : handlers) {
                handler.onSipAccountStatusChangedEvent(this, event);
            }
        });
    }
}
