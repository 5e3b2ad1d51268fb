// Stand-in for the CounterPath SIP SDK account message types: the account settings and the
// account events with their fields.
package com.counterpath.sdk.pb;

public class Account {
    /**
     * Transport 2 is UDP, 3 is TCP.
     */
    public static class AccountSettings {
        private int registrationIntervalSeconds;
        private String domain = "";
        private String username = "";
        private String password = "";
        private int sipTransportType;
        private boolean useOutbound;
        private int udpKeepAliveTime;
        private int tcpKeepAliveTime;
        private String outboundProxy = "";

        public void setRegistrationIntervalSeconds(int seconds) {
            this.registrationIntervalSeconds = seconds;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setSipTransportType(int type) {
            this.sipTransportType = type;
        }

        public void setUseOutbound(boolean useOutbound) {
            this.useOutbound = useOutbound;
        }

        public void setUdpKeepAliveTime(int seconds) {
            this.udpKeepAliveTime = seconds;
        }

        public void setTcpKeepAliveTime(int seconds) {
            this.tcpKeepAliveTime = seconds;
        }

        public void setOutboundProxy(String outboundProxy) {
            this.outboundProxy = outboundProxy;
        }

        public int getRegistrationIntervalSeconds() {
            return registrationIntervalSeconds;
        }

        public String getDomain() {
            return domain;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public int getSipTransportType() {
            return sipTransportType;
        }

        public boolean getUseOutbound() {
            return useOutbound;
        }

        public int getUdpKeepAliveTime() {
            return udpKeepAliveTime;
        }

        public int getTcpKeepAliveTime() {
            return tcpKeepAliveTime;
        }

        public String getOutboundProxy() {
            return outboundProxy;
        }
    }

    public static class AccountEvents {
        /**
         * Status 1 registered, 2 failed, 3 unregistered, 4 retrying.
         */
        public static class AccountStatusChangedEvent {
            private final int accountStatus;
            private final int signalingStatusCode;

            public AccountStatusChangedEvent(int accountStatus, int signalingStatusCode) {
                this.accountStatus = accountStatus;
                this.signalingStatusCode = signalingStatusCode;
            }

            public int getAccountStatus() {
                return accountStatus;
            }

            public int getSignalingStatusCode() {
                return signalingStatusCode;
            }
        }

        public static class LicensingErrorEvent {
            private final String errorText;

            public LicensingErrorEvent(String errorText) {
                this.errorText = errorText;
            }

            public String getErrorText() {
                return errorText;
            }
        }

        public static class AccountAdornmentEvent {
        }
    }
}
