// Stand-in for the CounterPath SIP SDK audio handler: audio events, called on the phone's event
// thread.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipAudio;
import com.counterpath.sdk.pb.Audio.AudioEvents;

public interface SipAudioHandler {
    void onAudioDeviceListUpdatedEvent(SipAudio audio, AudioEvents.AudioDeviceListUpdatedEvent event);

    void onAudioCodecListUpdatedEvent(SipAudio audio, AudioEvents.AudioCodecListUpdatedEvent event);

    void onAudioDeviceLevelChangeEvent(SipAudio audio, AudioEvents.AudioDeviceLevelChangeEvent event);

    void onAudioDeviceVolumeEvent(SipAudio audio, AudioEvents.AudioDeviceVolumeEvent event);

    void onBTHeadsetStatusChangedEvent(SipAudio audio, AudioEvents.BTHeadsetStatusEvent event);

    void onPlaySoundCompleteEvent(SipAudio audio, AudioEvents.PlaySoundCompleteEvent event);

    void onPlaySoundFailureEvent(SipAudio audio, AudioEvents.PlaySoundFailureEvent event);

    void onSystemAudioServiceErrorEvent(SipAudio audio, AudioEvents.SystemAudioServiceErrorEvent event);
}
