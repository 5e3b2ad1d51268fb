// Stand-in for the CounterPath SIP SDK account factory: makes the accounts of one phone.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Account;

import java.util.ArrayList;
import java.util.List;

public class SipAccountApi {
    private final SipPhone phone;
    private final List<SipAccount> accounts = new ArrayList<>();

    SipAccountApi(SipPhone phone) {
        this.phone = phone;
    }

    public static SipAccountApi get(SipPhone phone) {
        return phone.accountApi();
    }

    public synchronized SipAccount newAccount(Account.AccountSettings settings) {
        SipAccount account = new SipAccount(phone, settings);
        accounts.add(account);
        return account;
    }

    /**
     * Every account made so far, oldest first.
     */
    public synchronized List<SipAccount> getAccounts() {
        return new ArrayList<>(accounts);
    }
}
