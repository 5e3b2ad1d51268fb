// Stand-in for the CounterPath SIP SDK Android phone: any license, including the empty one, is
// accepted; nothing is checked or connected.
package com.counterpath.sdk.android;

import android.content.Context;

import com.counterpath.sdk.SipPhone;

public class SipPhoneAndroid extends SipPhone {
    private SipAudioAndroid audio;

    /**
     * The arguments are accepted and not used.
     */
    public SipPhoneAndroid(Context context, String license, boolean flag, String instanceId) {
    }

    synchronized SipAudioAndroid audio() {
        if (audio == null) {
            audio = new SipAudioAndroid(this);
        }
        return audio;
    }
}
