/*
 * A speech synthesis callback for a Chatter. On start it calls toggleChatButton(false) and then
 * toggleChatLong(false). On completion it calls both with true and, only if synthesis failed,
 * calls instruct with the error text. Buffer, pause, resume, progress and event callbacks do
 * nothing.
 */
package com.BRIRARO.jishismart.util;

import android.os.Bundle;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;

/**
 * 语音合成回调：朗读回复时关掉说话按钮，免得把自己的声音录进去；读完再打开。
 */
public class MySynthesizerListener implements SynthesizerListener {

    private Chatter chatter;

    public MySynthesizerListener(Chatter chatter) {
        this.chatter = chatter;
    }

    @Override
    public void onSpeakBegin() {
        chatter.toggleChatButton(false);
        chatter.toggleChatLong(false);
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
     * error 为 null 表示读完；出错时把错误描述显示在提示里。桌面小部件没有 Activity，这里不用 getActivity()
     */
    @Override
    public void onCompleted(SpeechError error) {
        chatter.toggleChatButton(true);
        // Both controls are restored before the error check, so a failed synthesis does not leave
        // them disabled.
        chatter.toggleChatLong(true);
        // Unlike MICSynthesizerListener, nothing is shown after a successful read.
        if (error != null) {
            chatter.instruct(error.getPlainDescription(false));
        }
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
    }
}
