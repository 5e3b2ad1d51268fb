// Stand-in for the CounterPath SIP SDK conversation message types: the state snapshot that
// SipConversation.getState() returns, and the conversation events with their fields.
package com.counterpath.sdk.pb;

public class Conversation {
    public static class ConversationState {
        private final int conversationState;

        public ConversationState(int conversationState) {
            this.conversationState = conversationState;
        }

        public int getConversationState() {
            return conversationState;
        }
    }

    public static class ConversationEvents {
        public static class NewConversationEvent {
            private final String remoteAddress;
            private final int conversationState;

            public NewConversationEvent(String remoteAddress, int conversationState) {
                this.remoteAddress = remoteAddress;
                this.conversationState = conversationState;
            }

            public String getRemoteAddress() {
                return remoteAddress;
            }

            public int getConversationState() {
                return conversationState;
            }
        }

        public static class ConversationEndedEvent {
            private final int sipResponseCode;
            private final String signallingEndReason;

            public ConversationEndedEvent(int sipResponseCode, String signallingEndReason) {
                this.sipResponseCode = sipResponseCode;
                this.signallingEndReason = signallingEndReason;
            }

            public int getSipResponseCode() {
                return sipResponseCode;
            }

            public String getSignallingEndReason() {
                return signallingEndReason;
            }
        }

        public static class ConversationStateChangedEvent {
            private final int conversationState;

            public ConversationStateChangedEvent(int conversationState) {
                this.conversationState = conversationState;
            }

            public int getConversationState() {
                return conversationState;
            }
        }

        public static class TransferProgressEvent {
            private final String progressEventType;

            public TransferProgressEvent(String progressEventType) {
                this.progressEventType = progressEventType;
            }

            public String getProgressEventType() {
                return progressEventType;
            }
        }

        public static class ConversationAudioDeviceLevelChangeEvent {
        }

        public static class BroadsoftHoldEvent {
        }

        public static class BroadsoftTalkEvent {
        }

        public static class ConversationMediaChangedEvent {
        }

        public static class ConversationMediaChangeRequestEvent {
        }

        public static class ConversationAdornmentEvent {
        }

        public static class ConversationStateChangeRequestEvent {
        }

        public static class ConversationStatisticsUpdatedEvent {
        }

        public static class HangupRequestEvent {
        }

        public static class RedirectRequestEvent {
        }

        public static class TargetChangeRequestEvent {
        }

        public static class TransferRequestEvent {
        }
    }
}
