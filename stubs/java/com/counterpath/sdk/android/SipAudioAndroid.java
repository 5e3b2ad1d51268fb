// Stand-in for the CounterPath SIP SDK Android audio interface: one per phone (see SipAudio).
package com.counterpath.sdk.android;

import com.counterpath.sdk.SipAudio;
import com.counterpath.sdk.SipPhone;

public class SipAudioAndroid extends SipAudio {
    /** Handed out for a null phone; it never calls its handlers. */
    private static final SipAudioAndroid DETACHED = new SipAudioAndroid(null);

    SipAudioAndroid(SipPhone phone) {
        super(phone);
    }

    /**
     * The audio interface of the phone, always the same object; for null a detached one.
     */
    public static SipAudioAndroid get(SipPhone phone) {
        if (phone == null) {
            return DETACHED;
        }
        return ((SipPhoneAndroid) phone).audio();
    }
}
