// Stand-in for com.iflytek.cloud.SynthesizerListener (the speech cloud SDK's speaking callbacks, for the app's listeners to implement).
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {

    void onSpeakBegin();

    /** percent of the text turned into sound; beginPos/endPos: the characters done. */
    void onBufferProgress(int percent, int beginPos, int endPos, String info);

    void onSpeakPaused();

    void onSpeakResumed();

    /** percent of the text spoken; beginPos/endPos: the characters being spoken. */
    void onSpeakProgress(int percent, int beginPos, int endPos);

    /** error is null when the whole text was spoken. */
    void onCompleted(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
