// Stand-in for the CounterPath SIP SDK conversation interface of one account: makes outgoing
// conversations, and lets the host or a test deliver an incoming call with simulateIncomingCall.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipConversationHandler;
import com.counterpath.sdk.pb.Conversation;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SipConversationApi {
    private final SipAccount account;
    private final List<SipConversationHandler> handlers = new CopyOnWriteArrayList<>();

    SipConversationApi(SipAccount account) {
        this.account = account;
    }

    public static SipConversationApi get(SipAccount account) {
        return account.conversationApi();
    }

    public void addHandler(SipConversationHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(SipConversationHandler handler) {
        handlers.remove(handler);
    }

    public List<SipConversationHandler> getHandlers() {
        return Collections.unmodifiableList(handlers);
    }

    /**
     * A new outgoing conversation, not started yet.
     */
    public SipConversation newConversation() {
        return new SipConversation(this, SipConversation.NOT_STARTED, null);
    }

    /**
     * Delivers an incoming call from remoteAddress (e.g. "sip:+15551234567@host"): makes a
     * conversation in state 1010 and calls onNewConversationEvent on the handlers. Throws
     * IllegalStateException while the account is not registered.
     */
    public SipConversation simulateIncomingCall(final String remoteAddress) {
        if (!account.isRegistered()) {
            throw new IllegalStateException("Account not registered");
        }
        final SipConversation conversation = new SipConversation(this, SipConversation.INCOMING, remoteAddress);
        account.phone().log("SipConversation", "incoming call from " + remoteAddress);
        dispatch(h -> h.onNewConversationEvent(conversation,
                new Conversation.ConversationEvents.NewConversationEvent(remoteAddress, SipConversation.INCOMING)));
        return conversation;
    }

    /**
     * Runs the task on the phone's event thread.
     */
    void post(Runnable task) {
        account.phone().post(task);
    }

    /**
     * Calls every handler on the phone's event thread.
     */
    void dispatch(final Consumer<SipConversationHandler> call) {
        account.phone().post(() -> {
            for (SipConversationHandler handler : handlers) {
                call.accept(handler);
            }
        });
    }
}
