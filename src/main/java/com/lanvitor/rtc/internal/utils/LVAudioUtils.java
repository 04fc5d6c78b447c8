package com.lanvitor.rtc.internal.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Audio routing through AudioManager.
 */
public class LVAudioUtils {
    public static boolean isSpeakerphoneOn(Context context) {
        AudioManager am = audioManager(context);
        return am != null && am.isSpeakerphoneOn();
    }

    public static void setSpeakerphoneOn(Context context, boolean on) {
        AudioManager am = audioManager(context);
        if (am != null) {
            am.setSpeakerphoneOn(on);
        }
    }

    /**
     * Sets the AudioManager mode (AudioManager.MODE_*) that the engine asks for.
     */
    public static void changeAudioMode(Context context, int mode) {
        AudioManager am = audioManager(context);
        if (am != null) {
            am.setMode(mode);
        }
    }

    private static AudioManager audioManager(Context context) {
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
