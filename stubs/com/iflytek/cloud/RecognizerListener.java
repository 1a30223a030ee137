// Stand-in for com.iflytek.cloud.RecognizerListener (the speech cloud SDK's recognition callbacks, as the app implements them).
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {

    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    /** Pieces of text with isLast false, then a closing one with isLast true. */
    void onResult(RecognizerResult result, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
