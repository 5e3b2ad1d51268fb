// Stand-in for the CounterPath SIP SDK logger interface: the one callback the phone logs through.
package com.counterpath.sdk.android.log;

public interface CpcPhoneLogger {
    /**
     * Severity 0 none, 1 error, 2 warn, 3 info, 4 debug, 5 max.
     */
    void log(int severity, String component, String module, String file, int line, String function, String message);
}
