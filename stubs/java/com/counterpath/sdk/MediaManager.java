// Stand-in for the CounterPath SIP SDK media manager: records the media settings; the media stack
// can be initialized once per process, as with the real library.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Media;

public class MediaManager {
    private static boolean stackInitialized;

    private volatile Media.MediaStackSettings settings;

    MediaManager() {
    }

    public static MediaManager get(SipPhone phone) {
        return phone.mediaManager();
    }

    /**
     * Throws IllegalStateException when the stack is already up in this process.
     */
    public void initializeMediaStack(Media.MediaStackSettings settings) {
        synchronized (MediaManager.class) {
            if (stackInitialized) {
                throw new IllegalStateException("Media stack already initialized");
            }
            stackInitialized = true;
        }
        this.settings = settings;
    }

    public void updateMediaSettings(Media.MediaStackSettings settings) {
        this.settings = settings;
    }
}
