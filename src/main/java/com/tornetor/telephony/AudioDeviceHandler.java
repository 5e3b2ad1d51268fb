/*
 * Responds to audio device list updates from the SIP SDK by logging the devices, setting noise
 * suppression for two modes and choosing a capture device, and ignores every other audio event. On
 * each update it scans the list once, keeping the first device of role 1 and the first of role 2.
 * It then applies both noise suppression settings and passes the chosen role 1 device to
 * setCaptureDevice.
 */
package com.tornetor.telephony;

import com.counterpath.sdk.SipAudio;
import com.counterpath.sdk.handler.SipAudioHandler;
import com.counterpath.sdk.pb.Audio;
import com.tornetor.Logger;

import java.util.List;

/**
 * This class handles audio device related events from the SIP core.
 */
public class AudioDeviceHandler implements SipAudioHandler {
    public static final String TAG = "AudioDeviceHandler";

    /**
     * Level passed to setNoiseSuppressionMode for speakerMode; it holds the same value as the
     * headset level, so both modes are currently configured identically.
     */
    private static final int SPEAKERPHONE_NOISE_SUPPRESSION = 4;
    private static final int HEADSET_NOISE_SUPPRESSION = 4;

    @Override
    public void onAudioDeviceListUpdatedEvent(SipAudio sipAudio, Audio.AudioEvents.AudioDeviceListUpdatedEvent audioDeviceListUpdatedEvent) {
        List<Audio.AudioDeviceInfo> devices = audioDeviceListUpdatedEvent.getDeviceInfoList();
        Logger.getInstance().logI(TAG, "Audio Devices: " + devices.toString());

        // Pick the first device of each role; the first role 1 device becomes the capture device.
        Audio.AudioDeviceInfo firstMicrophone = null;
        Audio.AudioDeviceInfo firstSpeaker = null;
        // A role 1 device that is not the first falls through to the role 2 check, which it fails,
        // so it is skipped. If the list holds no role 1 device, firstMicrophone stays null and
        // null is what reaches setCaptureDevice.
        for (Audio.AudioDeviceInfo deviceInfo : devices) {
            if (deviceInfo.getRole() == 1 && firstMicrophone == null) {
                firstMicrophone = deviceInfo;
            } else if (deviceInfo.getRole() == 2 && firstSpeaker == null) {
                firstSpeaker = deviceInfo;
            }
        }

        // Mode identifiers for setNoiseSuppressionMode, each paired with the level constant of the
        // same name.
        int speakerMode = 1;
        int headsetMode = 2;

        // Set noise suppression configurations before setting the capture device.
        sipAudio.setNoiseSuppressionMode(speakerMode, SPEAKERPHONE_NOISE_SUPPRESSION);
        sipAudio.setNoiseSuppressionMode(headsetMode, HEADSET_NOISE_SUPPRESSION);
        // Runs on every device list update, so the capture device is chosen again whenever the
        // list changes; for example, a list [role 2 A, role 1 B, role 1 C] selects B.
        sipAudio.setCaptureDevice(firstMicrophone);
    }

    @Override
    public void onAudioCodecListUpdatedEvent(SipAudio sipAudio, Audio.AudioEvents.AudioCodecListUpdatedEvent audioCodecListUpdatedEvent) {
        // Not implemented
    }

    @Override
    public void onAudioDeviceLevelChangeEvent(SipAudio sipAudio, Audio.AudioEvents.AudioDeviceLevelChangeEvent audioDeviceLevelChangeEvent) {
        // Not implemented
    }

    @Override
    public void onAudioDeviceVolumeEvent(SipAudio sipAudio, Audio.AudioEvents.AudioDeviceVolumeEvent audioDeviceVolumeEvent) {
        // Not implemented
    }

    @Override
    public void onBTHeadsetStatusChangedEvent(SipAudio sipAudio, Audio.AudioEvents.BTHeadsetStatusEvent btHeadsetStatusEvent) {
        // Not implemented
    }

    @Override
    public void onPlaySoundCompleteEvent(SipAudio sipAudio, Audio.AudioEvents.PlaySoundCompleteEvent playSoundCompleteEvent) {
        // Not implemented
    }

    @Override
    public void onPlaySoundFailureEvent(SipAudio sipAudio, Audio.AudioEvents.PlaySoundFailureEvent playSoundFailureEvent) {
        // Not implemented
    }

    @Override
    public void onSystemAudioServiceErrorEvent(SipAudio sipAudio, Audio.AudioEvents.SystemAudioServiceErrorEvent systemAudioServiceErrorEvent) {
        // Not implemented
    }
}
