/*
 * Callbacks a listener given to TelephonyService.addListener implements for registration, call
 * state, audio toggles, call details and statistics.
 */
package com.tornetor.telephony;

import java.util.Map;

public interface TelephonyServiceListener {
    public void onTelephonyError(String errmsg);
    public void onAccountRegistrationChanged(boolean registered);
    public void onConversationStateChanged(int state);
    public void onSpeakerphoneToggled(boolean speakerOn);
    public void onMuteToggle(boolean micMuted);
    public void onCallDetailsUpdated(Map callDetails);
    public void onConversationStatisticsUpdated(Map stats);
}
