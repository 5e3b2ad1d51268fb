// Stand-in for the CounterPath SIP SDK phone handler, with a no-op adapter. The stand-in phone
// never reports errors, so these are not called.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipPhone;
import com.counterpath.sdk.pb.Phone;

public interface SipPhoneHandler {
    void onErrorEvent(SipPhone phone, Phone.PhoneEvents.PhoneErrorEvent event);

    void onLogEvent(SipPhone phone, Phone.PhoneEvents.PhoneLogEvent event);

    void onLicensingErrorEvent(SipPhone phone, Phone.PhoneEvents.PhoneLicensingErrorEvent event);

    class SipPhoneHandlerAdapter implements SipPhoneHandler {
        public SipPhoneHandlerAdapter() {
        }

        @Override
        public void onErrorEvent(SipPhone phone, Phone.PhoneEvents.PhoneErrorEvent event) {
        }

        @Override
        public void onLogEvent(SipPhone phone, Phone.PhoneEvents.PhoneLogEvent event) {
        }

        @Override
        public void onLicensingErrorEvent(SipPhone phone, Phone.PhoneEvents.PhoneLicensingErrorEvent event) {
        }
    }
}
