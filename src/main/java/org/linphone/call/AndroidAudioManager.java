/*
 * Pairs the platform AudioManager with the core, so that audio mode changes can depend on the call
 * count. Tokens are registered while they play. Only when the last token stops and no call is left
 * does the stream return to normal mode.
 */
package org.linphone.call;

import android.content.Context;
import android.media.AudioManager;

import java.util.HashSet;

import org.linphone.core.Core;

/**
 * The device audio around calls: who is playing on the voice-call stream, the audio route and
 * the echo calibration.
 */
public class AndroidAudioManager {
    public final AudioManager audioManager;
    public final Core core;
    /**
     * Because this is a set, a token added twice still needs only one stop to remove it; removing
     * an unknown token does nothing.
     */
    public final HashSet<Object> playing = new HashSet<>();
    public boolean deviceRingtone = true;

    public AndroidAudioManager(Context context, Core core) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.core = core;
    }

    /** The token plays on the communication stream until it stops. */
    public void setIsPlayingAudioCommunication(Object token) {
        playing.add(token);
    }

    /** The token stopped; with nobody playing and no call, the stream goes back to normal. */
    public void setStopPlayingAudioCommunication(Object token) {
        playing.remove(token);
        // While a call is still up, the mode is left alone even after the last token stops.
        if (playing.isEmpty() && core.getCallsNb() == 0) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    public void routeAudioToEarPiece() {
        audioManager.setSpeakerphoneOn(false);
    }

    public void routeAudioToSpeaker() {
        audioManager.setSpeakerphoneOn(true);
    }

    /** Calibrates on the speaker in communication mode; the result goes to the core's listeners. */
    public void startEcCalibration() {
        routeAudioToSpeaker();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        core.startEchoCancellerCalibration();
    }
}
