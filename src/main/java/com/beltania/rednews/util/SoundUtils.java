package com.beltania.rednews.util;

import android.media.MediaPlayer;

import com.beltania.rednews.application.MyApplication;

/**
 * Plays short raw sounds. Callers decide whether sound is on.
 */
public class SoundUtils {

    /** Plays the raw resource once, releasing the player when done. */
    public static void playSound(int rawResId) {
        MediaPlayer player = MediaPlayer.create(MyApplication.getSharedApplication(), rawResId);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
