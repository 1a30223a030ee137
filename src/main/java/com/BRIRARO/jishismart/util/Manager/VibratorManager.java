/*
 * Wraps the system vibrator as a lazily built shared instance; init must run before any vibrate
 * call, since that is where the Vibrator is fetched.
 */
package com.BRIRARO.jishismart.util.Manager;

import android.content.Context;
import android.os.Vibrator;

public class VibratorManager {

    private static volatile VibratorManager vibratorManager;
    private Vibrator vibrator;

    public static VibratorManager getVibratorManager() {
        if (vibratorManager == null) {
            synchronized (VibratorManager.class) {
                if (vibratorManager == null) {
                    vibratorManager = new VibratorManager();
                }
            }
        }
        return vibratorManager;
    }

    public void init(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrateShort() {
        vibrator.vibrate(50);
    }

    public void vibrateLong() {
        vibrator.vibrate(500);
    }

    public void vibrateRepeat() {
        // Starts at once, then gives six 800 ms pulses with 300 ms gaps, about 6300 ms in all; a
        // repeat index of -1 plays the pattern once.
        long[] pattern = {0, 800, 300, 800, 300, 800, 300, 800, 300, 800, 300, 800};
        vibrator.vibrate(pattern, -1);
    }
}
