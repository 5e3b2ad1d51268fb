// Stand-in for the CounterPath SIP SDK conversation handler: call events, called on the phone's
// event thread with the same SipConversation object the app holds.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.pb.Conversation.ConversationEvents;

public interface SipConversationHandler {
    void onAudioDeviceLevelChange(SipConversation conversation, ConversationEvents.ConversationAudioDeviceLevelChangeEvent event);

    void onNewConversationEvent(SipConversation conversation, ConversationEvents.NewConversationEvent event);

    void onConversationEndedEvent(SipConversation conversation, ConversationEvents.ConversationEndedEvent event);

    void onBroadsoftHoldEvent(SipConversation conversation, ConversationEvents.BroadsoftHoldEvent event);

    void onBroadsoftTalkEvent(SipConversation conversation, ConversationEvents.BroadsoftTalkEvent event);

    void onConversationMediaChangedEvent(SipConversation conversation, ConversationEvents.ConversationMediaChangedEvent event);

    void onConversationMediaChangeRequestEvent(SipConversation conversation, ConversationEvents.ConversationMediaChangeRequestEvent event);

    void onConversationAdornmentEvent(SipConversation conversation, ConversationEvents.ConversationAdornmentEvent event);

    void onConversationStateChangeRequestEvent(SipConversation conversation, ConversationEvents.ConversationStateChangeRequestEvent event);

    void onConversationStateChangedEvent(SipConversation conversation, ConversationEvents.ConversationStateChangedEvent event);

    void onConversationStatisticsUpdatedEvent(SipConversation conversation, ConversationEvents.ConversationStatisticsUpdatedEvent event);

    void onHangupRequestEvent(SipConversation conversation, ConversationEvents.HangupRequestEvent event);

    void onRedirectRequestEvent(SipConversation conversation, ConversationEvents.RedirectRequestEvent event);

    void onTargetChangeRequestEvent(SipConversation conversation, ConversationEvents.TargetChangeRequestEvent event);

    void onTransferProgressEvent(SipConversation conversation, ConversationEvents.TransferProgressEvent event);

    void onTransferRequestEvent(SipConversation conversation, ConversationEvents.TransferRequestEvent event);
}
