// Stand-in for the CounterPath SIP SDK account handler: registration events, called on the
// phone's event thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.pb.Account;

public interface SipAccountHandler {
    void onSipAccountStatusChangedEvent(SipAccount account, Account.AccountEvents.AccountStatusChangedEvent event);

    void onLicensingError(SipAccount account, Account.AccountEvents.LicensingErrorEvent event);

    void onAccountAdornmentEvent(SipAccount account, Account.AccountEvents.AccountAdornmentEvent event);
}
