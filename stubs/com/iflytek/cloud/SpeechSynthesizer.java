// Stand-in for com.iflytek.cloud.SpeechSynthesizer (the speech cloud's text-to-speech): no sound; it "speaks" by telling the listener each step for the text.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * One synthesizer for the app, as in the SDK. startSpeaking tells the listener, on the main thread
 * and in order: onSpeakBegin, onBufferProgress(100, 0, length, null), then onSpeakProgress for each
 * character at the pace the "speed" parameter (0..100, 50 by default) gives, and onCompleted(null).
 * A new startSpeaking or stopSpeaking ends the text being spoken without onCompleted.
 */
public class SpeechSynthesizer {

    /** Milliseconds per character at speed 50. */
    private static final int CHAR_MILLIS = 200;

    private static SpeechSynthesizer synthesizer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private String speakingText;

    private SpeechSynthesizer() {
    }

    public static synchronized SpeechSynthesizer createSynthesizer(Context context, final InitListener initListener) {
        if (synthesizer == null) {
            synthesizer = new SpeechSynthesizer();
        }
        if (initListener != null) {
            synthesizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(0);
                }
            });
        }
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    /** The text now being spoken, or null (for a test or run to hear what the app said). */
    public String getSpeakingText() {
        return speakingText;
    }

    public int startSpeaking(final String text, final SynthesizerListener listener) {
        stopSpeaking();
        speakingText = text;
        final int length = text == null ? 0 : text.length();
        int speed = 50;
        try {
            speed = Integer.parseInt(params.containsKey("speed") ? params.get("speed").trim() : "50");
        } catch (NumberFormatException ignored) {
        }
        long charMillis = CHAR_MILLIS * 50L / Math.max(1, Math.min(100, speed));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSpeakBegin();
                listener.onBufferProgress(100, 0, length, null);
            }
        });
        for (int i = 0; i < length; i++) {
            final int pos = i;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onSpeakProgress((pos + 1) * 100 / length, pos, pos + 1);
                }
            }, charMillis * i);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                speakingText = null;
                listener.onCompleted(null);
            }
        }, charMillis * length);
        return 0;
    }

    public void stopSpeaking() {
        handler.removeCallbacksAndMessages(null);
        speakingText = null;
    }
}
