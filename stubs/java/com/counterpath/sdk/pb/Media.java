// Stand-in for the CounterPath SIP SDK media message types: the media stack settings.
package com.counterpath.sdk.pb;

public class Media {
    public static class MediaStackSettings {
        private int streamType;

        /**
         * The Android audio stream calls play on, e.g. AudioManager.STREAM_VOICE_CALL.
         */
        public void setStreamType(int streamType) {
            this.streamType = streamType;
        }

        public int getStreamType() {
            return streamType;
        }
    }
}
