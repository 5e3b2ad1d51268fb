// Stand-in for the CounterPath SIP SDK audio message types: the audio device info and the audio
// events with their fields.
package com.counterpath.sdk.pb;

import java.util.List;

public class Audio {
    /**
     * Role 1 is a capture device (microphone), 2 a render device (speaker).
     */
    public static class AudioDeviceInfo {
        private final int role;
        private final String friendlyName;

        public AudioDeviceInfo(int role, String friendlyName) {
            this.role = role;
            this.friendlyName = friendlyName;
        }

        public int getRole() {
            return role;
        }

        public String getFriendlyName() {
            return friendlyName;
        }

        @Override
        public String toString() {
            return friendlyName + " (role " + role + ")";
        }
    }

    public static class AudioEvents {
        public static class AudioDeviceListUpdatedEvent {
            private final List<AudioDeviceInfo> deviceInfoList;

            public AudioDeviceListUpdatedEvent(List<AudioDeviceInfo> deviceInfoList) {
                this.deviceInfoList = deviceInfoList;
            }

            public List<AudioDeviceInfo> getDeviceInfoList() {
                return deviceInfoList;
            }
        }

        public static class AudioCodecListUpdatedEvent {
        }

        public static class AudioDeviceLevelChangeEvent {
        }

        public static class AudioDeviceVolumeEvent {
        }

        public static class BTHeadsetStatusEvent {
        }

        public static class PlaySoundCompleteEvent {
        }

        public static class PlaySoundFailureEvent {
        }

        public static class SystemAudioServiceErrorEvent {
        }
    }
}
