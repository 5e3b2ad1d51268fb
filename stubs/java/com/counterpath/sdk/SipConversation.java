// Stand-in for the CounterPath SIP SDK conversation (one call): moves through the states the app
// reads and tells the handlers, without any SIP or media. States: 1000 created, not started (this
// stand-in's own value); 1010 incoming, ringing; 1020 outgoing, progressing; 1040 connected;
// 1060 ended. An outgoing call is answered by the far end right after start().
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Conversation;

public class SipConversation {
    static final int NOT_STARTED = 1000;
    static final int INCOMING = 1010;
    static final int PROGRESSING = 1020;
    static final int CONNECTED = 1040;
    static final int ENDED = 1060;

    /** SIP code a plain reject() answers with (Busy Here). */
    private static final int DEFAULT_REJECT_CODE = 486;

    private final SipConversationApi api;
    private int state;
    private String participant;
    private boolean held;
    private int lastDtmfTone = -1;
    private String transferTarget;
    private int rejectCode;

    SipConversation(SipConversationApi api, int state, String participant) {
        this.api = api;
        this.state = state;
        this.participant = participant;
    }

    public synchronized Conversation.ConversationState getState() {
        return new Conversation.ConversationState(state);
    }

    /**
     * The far end; a URI without host is accepted as is.
     */
    public synchronized void addParticipant(String address) {
        participant = address;
    }

    /**
     * Accepted and ignored: the stand-in carries no media.
     */
    public void setMediaEnabled(int mediaType, boolean enabled) {
    }

    /**
     * Outgoing: goes to 1020, then the far end answers (1040). Does nothing unless not started.
     */
    public void start() {
        synchronized (this) {
            if (state != NOT_STARTED || participant == null) {
                return;
            }
            state = PROGRESSING;
        }
        stateChanged(PROGRESSING);
        // The far end answers, on the event thread, unless the call ended meanwhile.
        api.post(() -> {
            synchronized (this) {
                if (state != PROGRESSING) {
                    return;
                }
                state = CONNECTED;
            }
            stateChanged(CONNECTED);
        });
    }

    /**
     * Incoming: 1010 goes to 1040.
     */
    public void accept() {
        synchronized (this) {
            if (state != INCOMING) {
                return;
            }
            state = CONNECTED;
        }
        stateChanged(CONNECTED);
    }

    public void reject() {
        reject(DEFAULT_REJECT_CODE);
    }

    /**
     * Incoming, not yet accepted: ends (1060) with the given SIP code.
     */
    public void reject(int sipCode) {
        synchronized (this) {
            if (state != INCOMING) {
                return;
            }
            state = ENDED;
            rejectCode = sipCode;
        }
        ended(sipCode, "Rejected");
    }

    /**
     * Local hang-up: ends (1060) unless already ended.
     */
    public void end() {
        finish(0, "Local hangup");
    }

    /**
     * For the host or a test: the far end hangs up or cancels, or the server ends the call with
     * sipCode (e.g. 403 and "Outgoing call barred").
     */
    public void simulateRemoteEnd(int sipCode, String reason) {
        finish(sipCode, reason);
    }

    public synchronized void hold() {
        held = true;
    }

    public synchronized void unhold() {
        held = false;
    }

    /**
     * Blind transfer of a connected call: one progress event, then the call ends (1060).
     */
    public void transfer(final String target) {
        synchronized (this) {
            if (state != CONNECTED) {
                return;
            }
            transferTarget = target;
        }
        api.dispatch(h -> h.onTransferProgressEvent(this,
                new Conversation.ConversationEvents.TransferProgressEvent("Connected")));
        finish(0, "Transferred");
    }

    public synchronized void startDtmfTone(int tone, boolean playLocally) {
        lastDtmfTone = tone;
    }

    public void stopDtmfTone() {
    }

    public void refreshConversationStatistics() {
        api.dispatch(h -> h.onConversationStatisticsUpdatedEvent(this,
                new Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent()));
    }

    /**
     * Nothing to send without SIP.
     */
    public void sendRingingResponse() {
    }

    public synchronized String getParticipant() {
        return participant;
    }

    public synchronized boolean isHeld() {
        return held;
    }

    /**
     * The last tone started (0-9 digits, 10 *, 11 #, 12-15 A-D), or -1.
     */
    public synchronized int getLastDtmfTone() {
        return lastDtmfTone;
    }

    public synchronized String getTransferTarget() {
        return transferTarget;
    }

    /**
     * The SIP code of the reject, or 0 when not rejected.
     */
    public synchronized int getRejectCode() {
        return rejectCode;
    }

    /**
     * Goes to 1060 unless already ended, and tells the handlers.
     */
    private void finish(final int sipCode, final String reason) {
        synchronized (this) {
            if (state == ENDED) {
                return;
            }
            state = ENDED;
        }
        ended(sipCode, reason);
    }

    /**
     * Tells the handlers of the end: state changed to 1060, then ended.
     */
    private void ended(final int sipCode, final String reason) {
        stateChanged(ENDED);
        api.dispatch(h -> h.onConversationEndedEvent(this,
                new Conversation.ConversationEvents.ConversationEndedEvent(sipCode, reason)));
    }

    private void stateChanged(final int newState) {
        api.dispatch(h -> h.onConversationStateChangedEvent(this,
                new Conversation.ConversationEvents.ConversationStateChangedEvent(newState)));
    }
}
