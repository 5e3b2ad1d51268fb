// Stand-in for the CounterPath SIP SDK phone message types: the phone events and their fields.
package com.counterpath.sdk.pb;

public class Phone {
    public static class PhoneEvents {
        public static class PhoneErrorEvent {
            private final String errorText;

            public PhoneErrorEvent(String errorText) {
                this.errorText = errorText;
            }

            public String getErrorText() {
                return errorText;
            }
        }

        public static class PhoneLogEvent {
            private final String subsystem;
            private final String logMessage;

            public PhoneLogEvent(String subsystem, String logMessage) {
                this.subsystem = subsystem;
                this.logMessage = logMessage;
            }

            public String getSubsystem() {
                return subsystem;
            }

            public String getLogMessage() {
                return logMessage;
            }
        }

        public static class PhoneLicensingErrorEvent {
            private final String errorText;

            public PhoneLicensingErrorEvent(String errorText) {
                this.errorText = errorText;
            }

            public String getErrorText() {
                return errorText;
            }
        }
    }
}
