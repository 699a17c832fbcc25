/*
 * Wraps AudioManager and MediaPlayer calls so that a null manager or any thrown exception is
 * silently ignored. Callers get no signal that a call failed; createMediaPlayer is the exception,
 * since its caller gets null.
 */
package com.telnovo.partnersminiscreentester_ble.utilities;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.telnovo.partnersminiscreentester_ble.App;

public class AudioUtils {

    public static void setAudioMode(AudioManager audioManager, int mode) {
        if (audioManager == null) return;
        try {
            // If setMode throws, the debug line below is skipped and the exception is swallowed.
            audioManager.setMode(mode);
            LoggingHelper.d("setAudioMode", "mode: " + mode);
        } catch (Exception e) {
            //ignore
        }
    }
    public static void setSpeakerphoneOn(AudioManager audioManager, boolean on) {
        if (audioManager == null) return;
        try {
            audioManager.setSpeakerphoneOn(on);
            LoggingHelper.d("setSpeakerphoneOn", "on: " + on);
        } catch (Exception e) {
            //ignore
        }
    }

    public static MediaPlayer createMediaPlayer(int resource) {
        MediaPlayer mp = null;
        try {
            // MediaPlayer.create uses the application context from App.instance() and returns null
            // when it cannot create the player.
            mp = MediaPlayer.create(App.instance(), resource);
        } catch (Exception e) {
            //ignore
        }
        // Null either when create returned null or when it threw, so callers must check before
        // use.
        return mp;
    }
}
