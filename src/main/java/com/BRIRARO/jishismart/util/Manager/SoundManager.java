/*
 * Plays alert sounds from a SoundPool, throttles them and vibrates with each alert it plays. init
 * loads seven raw sounds and must run before playAlert. VibratorManager must also be initialised,
 * because each played alert calls its vibrateRepeat. While one alert is inside its 2000 ms window,
 * further playAlert calls are dropped, neither playing nor vibrating.
 */
package com.BRIRARO.jishismart.util.Manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

import com.BRIRARO.jishismart.R;

/**
 * 用于播放报警声音和伴随的提示音。
 */
public class SoundManager {

    private static volatile SoundManager soundManager;
    private SoundPool soundPool;
    private boolean isPlayingAlert;
    private final int PLAY_ALERT_TIME = 2000;
    /**
     * Bound to the Looper of the thread that builds the instance, so getSoundManager must first be
     * called on a thread that has one; the flag reset runs on that thread.
     */
    private Handler handler = new Handler();    // 防止播放太过密集

    public static SoundManager getSoundManager() {
        if (soundManager == null) {
            synchronized (SoundManager.class) {
                if (soundManager == null) {
                    soundManager = new SoundManager();
                }
            }
        }
        return soundManager;
    }

    public void init(Context context) {
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundPool.load(context, R.raw.alert, 1);
        soundPool.load(context, R.raw.alert_door, 1);
        soundPool.load(context, R.raw.alert_gas, 1);
        soundPool.load(context, R.raw.alert_pir, 1);
        soundPool.load(context, R.raw.alert_smoke, 1);
        soundPool.load(context, R.raw.alert_water, 1);
        soundPool.load(context, R.raw.alert_open_door, 1);
    }

    public void playAlert(int soundId) {

        if (!isPlayingAlert) {

            // A loop count of 1 makes the sound play twice. soundId must be an id that load
            // returned, and this class keeps none of those ids.
            soundPool.play(soundId, 1, 1, 1, 1, 1);
            isPlayingAlert = true;
            VibratorManager.getVibratorManager().vibrateRepeat();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isPlayingAlert = false;
                }
            }, PLAY_ALERT_TIME);

        }

    }

    public boolean haveInit() {
        return soundPool != null;
    }

}
