/*
 * Lowers the spoken-instruction volume when a call goes off-hook and restores it when the phone
 * returns to idle, tracking the previous call state between callbacks.
 */
package org.tallemex.util;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.tallemex.service.Audio;

/**
 * Watches out for active calls and lowers the volume of spoken instructions
 * while a call is active, restoring it afterwards.
 */
public class AudioPhoneStateListener extends PhoneStateListener {

    private Audio audio;
    private int lastPhoneState = TelephonyManager.CALL_STATE_IDLE;

    public AudioPhoneStateListener(Audio audio) {
        this.audio = audio;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // Restore runs only when leaving a ringing or off-hook state, so an unanswered
                // ring that returns to idle calls restore without a prior decrease.
                if(lastPhoneState == TelephonyManager.CALL_STATE_OFFHOOK || lastPhoneState == TelephonyManager.CALL_STATE_RINGING) {
                    audio.restoreTTSVolume();
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                audio.decreaseTTSVolume();
                break;
        }
        lastPhoneState = state;
        super.onCallStateChanged(state, incomingNumber);
    }
}
