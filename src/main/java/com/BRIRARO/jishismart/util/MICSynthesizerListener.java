/*
 * A speech synthesis callback for a MICPresenter. When speaking begins it calls
 * toggleChatButton(false). On completion it calls toggleChatButton(true) and then sends a prompt
 * through instruct. All other synthesis events are ignored.
 */
package com.BRIRARO.jishismart.util;

import android.os.Bundle;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.presenter.MICPresenter;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;

/**
 * MIC 界面的语音合成回调：朗读时关掉说话按钮，读完再打开。
 */
public class MICSynthesizerListener implements SynthesizerListener {

    private MICPresenter chatter;

    public MICSynthesizerListener(MICPresenter chatter) {
        this.chatter = chatter;
    }

    @Override
    public void onSpeakBegin() {
        chatter.toggleChatButton(false);
    }

    @Override
    public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
    }

    @Override
    public void onSpeakPaused() {
    }

    @Override
    public void onSpeakResumed() {
    }

    @Override
    public void onSpeakProgress(int percent, int beginPos, int endPos) {
    }

    /**
     * error 为 null 表示读完；出错时把错误描述显示在提示里
     */
    @Override
    public void onCompleted(SpeechError error) {
        // The button is re-enabled before any message is sent, so it comes back even when
        // synthesis failed.
        chatter.toggleChatButton(true);
        if (error != null) {
            chatter.instruct(error.getPlainDescription(false));
        } else {
            // On success the prompt resets to the mic_speak_butn string, read through the
            // presenter's Activity, so getActivity() must return a non-null value when this runs.
            chatter.instruct(chatter.getActivity().getResources().getString(R.string.mic_speak_butn));
        }
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
    }
}
