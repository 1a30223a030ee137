// Stand-in for com.iflytek.cloud.SpeechRecognizer (the speech cloud's dictation): no microphone or cloud; it "recognises" the text a test or run hands it.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * One recognizer for the app, as in the SDK. startListening tells the listener onBeginOfSpeech; the
 * utterance is the text given to {@link #setSpokenText} (before or while listening). Its end is
 * told as onEndOfSpeech, then onResult with the text (isLast false) and onResult with "" (isLast
 * true). With no text by stopListening, or within "vad_bos" ms (5000 by default) of the start, the
 * listener hears onEndOfSpeech and onError(10118, no speech). cancel() ends listening without a
 * word. Callbacks run on the main thread, after the call that caused them returns.
 */
public class SpeechRecognizer {

    private static final int ERROR_NO_SPEECH = 10118;

    private static SpeechRecognizer recognizer;
    /** The next utterance, waiting for a recognizer to listen. */
    private static String pendingText;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private RecognizerListener listener;

    private final Runnable noSpeech = new Runnable() {
        @Override
        public void run() {
            endWithoutSpeech();
        }
    };

    private SpeechRecognizer() {
    }

    public static synchronized SpeechRecognizer createRecognizer(Context context, final InitListener initListener) {
        if (recognizer == null) {
            recognizer = new SpeechRecognizer();
        }
        if (initListener != null) {
            recognizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(0);
                }
            });
        }
        return recognizer;
    }

    /**
     * What the user says next (set by a test or run): recognised at once while listening, else
     * kept for the next startListening.
     */
    public static synchronized void setSpokenText(String text) {
        if (recognizer != null && recognizer.listener != null) {
            recognizer.recognise(text);
        } else {
            pendingText = text;
        }
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public int startListening(final RecognizerListener l) {
        synchronized (SpeechRecognizer.class) {
            cancel();
            listener = l;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    l.onBeginOfSpeech();
                }
            });
            if (pendingText != null) {
                String text = pendingText;
                pendingText = null;
                recognise(text);
            } else {
                handler.postDelayed(noSpeech, parseInt(params.get("vad_bos"), 5000));
            }
        }
        return 0;
    }

    /** The user has stopped speaking: with nothing said, that is a no-speech error. */
    public void stopListening() {
        synchronized (SpeechRecognizer.class) {
            if (listener != null) {
                handler.removeCallbacks(noSpeech);
                endWithoutSpeech();
            }
        }
    }

    public void cancel() {
        synchronized (SpeechRecognizer.class) {
            handler.removeCallbacksAndMessages(null);
            listener = null;
        }
    }

    private void recognise(final String text) {
        final RecognizerListener l = listener;
        listener = null;
        handler.removeCallbacks(noSpeech);
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onEndOfSpeech();
                l.onResult(new RecognizerResult(text), false);
                l.onResult(new RecognizerResult(""), true);
            }
        });
    }

    private void endWithoutSpeech() {
        final RecognizerListener l;
        synchronized (SpeechRecognizer.class) {
            l = listener;
            listener = null;
        }
        if (l == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onEndOfSpeech();
                l.onError(new SpeechError(ERROR_NO_SPEECH, "没有检测到说话"));
            }
        });
    }

    private static int parseInt(String value, int def) {
        try {
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
