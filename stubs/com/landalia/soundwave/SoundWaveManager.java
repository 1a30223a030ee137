// Stand-in for com.landalia.soundwave.SoundWaveManager: sets up and releases the sound-wave sender's audio.
package com.landalia.soundwave;

import android.content.Context;

public class SoundWaveManager {

    /** How many screens hold the audio; SoundWaveSender sends only while one does. */
    private static int users;

    public static synchronized void init(Context context) {
        users++;
    }

    public static synchronized void onDestroy(Context context) {
        if (users > 0) {
            users--;
        }
    }

    static synchronized boolean isReady() {
        return users > 0;
    }
}
