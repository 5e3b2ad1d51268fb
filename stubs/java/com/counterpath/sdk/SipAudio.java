// Stand-in for the CounterPath SIP SDK audio interface: reports one microphone and one speaker,
// and records mute, speakerphone and capture device. No audio is played or captured.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipAudioHandler;
import com.counterpath.sdk.pb.Audio;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SipAudio {
    private final SipPhone phone;
    private final List<SipAudioHandler> handlers = new CopyOnWriteArrayList<>();
    private volatile boolean muted;
    private volatile boolean speakerOn;
    private volatile Audio.AudioDeviceInfo captureDevice;

    /**
     * With a null phone nothing is ever delivered to the handlers.
     */
    protected SipAudio(SipPhone phone) {
        this.phone = phone;
    }

    public void addHandler(SipAudioHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(SipAudioHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Delivers onAudioDeviceListUpdatedEvent with a role 1 (capture) and a role 2 (render) device.
     */
    public void queryDeviceList() {
        final List<Audio.AudioDeviceInfo> devices = Arrays.asList(
                new Audio.AudioDeviceInfo(1, "Microphone"),
                new Audio.AudioDeviceInfo(2, "Speaker"));
        dispatch(h -> h.onAudioDeviceListUpdatedEvent(this, new Audio.AudioEvents.AudioDeviceListUpdatedEvent(devices)));
    }

    public void queryCodecList() {
        dispatch(h -> h.onAudioCodecListUpdatedEvent(this, new Audio.AudioEvents.AudioCodecListUpdatedEvent()));
    }

    public void setSpeakerPhone(boolean on) {
        speakerOn = on;
    }

    public void setMicMute(boolean mute) {
        muted = mute;
    }

    /**
     * No sound is ever played, so there is nothing to stop.
     */
    public void stopPlaySound(int soundId) {
    }

    public void setNoiseSuppressionMode(int mode, int level) {
    }

    public void setCaptureDevice(Audio.AudioDeviceInfo device) {
        captureDevice = device;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public Audio.AudioDeviceInfo getCaptureDevice() {
        return captureDevice;
    }

    private void dispatch(final Consumer<SipAudioHandler> call) {
        if (phone != null) {
            phone.post(() -> {
                for (SipAudioHandler handler : handlers) {
                    call.accept(handler);
                }
            });
        }
    }
}
