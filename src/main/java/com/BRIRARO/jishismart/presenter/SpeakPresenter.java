/*
 * Connects a voice chat screen to iFlytek speech synthesis and dictation. Messages are kept in
 * listContent as maps with "sender" and "content", and the ChatAdapter built in initChatList
 * displays them. chat appends to that list and speaks operator messages aloud. Recognition is
 * driven by startSpeaking, stopSpeaking and cancelSpeaking, and MyRecognizerListener reports back
 * through this presenter as its Chatter. initSpeech must run before those three methods, since
 * they call speechRecognizer directly.
 */
package com.BRIRARO.jishismart.presenter;

import android.app.Activity;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ChatAdapter;
import com.BRIRARO.jishismart.contract.SpeakContract;
import com.BRIRARO.jishismart.util.Chatter;
import com.BRIRARO.jishismart.util.MyRecognizerListener;
import com.BRIRARO.jishismart.util.MySynthesizerListener;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.SpeakActivity;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 聊天界面的Controller实现类，View与Model间的桥梁
 */
public class SpeakPresenter extends BasePresenter implements SpeakContract.Presenter, Chatter {

    /**
     * The same list instance is handed to ChatAdapter, so chat adds to it and then notifies the
     * adapter.
     */
    private List<HashMap<String, Object>> listContent = new ArrayList<>();
    private ChatAdapter chatAdapter;
    public SpeechSynthesizer speechSynthesizer;
    public SpeechRecognizer speechRecognizer;
    public MyRecognizerListener myRecognizerListener;
    private MySynthesizerListener mySynthesizerListener;

    public SpeakActivity getView() {
        return (SpeakActivity) super.getView();
    }

    @Override
    public void initSpeech() {
        initTTS();
        initRecognizer();
    }

    @Override
    public Activity getActivity() {
        return getView();
    }

    @Override
    public boolean isEnabled() {
        return getView().isSpeakEnable();
    }

    @Override
    public void instruct(String text) {
        getView().setSpeakHint(text);
    }

    /**
     * Each string becomes one entry tagged with who; only SEND_FROM_OP entries are spoken. The
     * synthesizer is created on demand, and one synthesizer listener is made once and reused.
     */
    @Override
    public void chat(String[] text, int who) {
        if (speechSynthesizer == null) {
            initTTS();
        }
        for (String t : text) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("sender", who);
            map.put("content", t);
            listContent.add(map);
            if (who == SEND_FROM_OP) {
                if (mySynthesizerListener == null) {
                    mySynthesizerListener = new MySynthesizerListener(this);
                }
                //开始合成
                speechSynthesizer.startSpeaking(t, mySynthesizerListener);
            }
        }
        // Before initChatList there is no adapter; entries are still stored and appear once it is
        // set.
        if (chatAdapter != null)
            chatAdapter.notifyDataSetChanged();
        // Scrolls the list to the newest entry.
        getView().setSelection(listContent.size() - 1);
    }

    @Override
    public void toggleChatButton(boolean status) {
        getView().setSpeakEnable(status);
    }

    @Override
    public void toggleChatLong(boolean status) {
        getView().isOntouchLong(status);
    }

    /**
     * Maps indicator constants to view calls; any other value does nothing.
     */
    @Override
    public void toggleChatIndicator(int STATUS) {
        switch (STATUS) {
            case INDICATOR_ON:
                getView().cancelZoneOn();
                break;
            case INDICATOR_DELETE:
                getView().removeCancelZone();
                break;
            case INDICATOR_OFF:
                getView().cancelZoneOff();
                break;
        }
    }

    /**
     * Runs once. The voice comes from the device locale's language through Tools, with speed 65,
     * volume 80 and the cloud engine.
     */
    private void initTTS() {
        if (speechSynthesizer == null) {
            //1.创建SpeechSynthesizer对象, 第二个参数：本地合成时传InitListener
            speechSynthesizer = SpeechSynthesizer.createSynthesizer(getView(), null);
            String language = getView().getResources().getConfiguration().locale.getLanguage();

            //2.合成参数设置
            String xunfeiVoiceName = new Tools().getXunfeiVoiceName(language);
            speechSynthesizer.setParameter("voice_name", xunfeiVoiceName);//设置发音人
            speechSynthesizer.setParameter("speed", "65");//设置语速
            speechSynthesizer.setParameter("volume", "80");//设置音量，范围0~100
            speechSynthesizer.setParameter("engine_type", "cloud"); //设置云端
        }
    }

    /**
     * Runs once, configuring dictation ("iat"), the locale-mapped language, a mandarin accent and
     * plain-text results.
     */
    private void initRecognizer() {
        if (speechRecognizer == null) {
            // 使用SpeechRecognizer对象，可根据回调消息自定义界面；
            speechRecognizer = SpeechRecognizer.createRecognizer(getView(), null);

            // 设置听写引擎
            speechRecognizer.setParameter("domain", "iat");

            //设置语种
            String language = getView().getResources().getConfiguration().locale.getLanguage();
            String xunfeiLanguage = new Tools().getXunfeiLanguage(language);
            speechRecognizer.setParameter("language", xunfeiLanguage);

            //设置方言
            speechRecognizer.setParameter("accent", "mandarin");

            // 设置听写结果格式为纯文本
            speechRecognizer.setParameter("result_type", "plain");
        }
    }

    @Override
    public void cancelSpeaking() {
        // Cancel drops the current session, while stopSpeaking ends listening without cancelling
        // it.
        speechRecognizer.cancel();
    }

    @Override
    public void stopSpeaking() {
        speechRecognizer.stopListening();
    }

    @Override
    public void startSpeaking() {
        // One recognizer listener is created lazily and reused across every listening session.
        if (myRecognizerListener == null) {
            myRecognizerListener = new MyRecognizerListener(this);
        }
        speechRecognizer.startListening(myRecognizerListener);
    }

    @Override
    public void initChatList() {
        chatAdapter = new ChatAdapter(getView(), listContent);
        getView().setAdapter(chatAdapter);
    }

    @Override
    public void initWelcome() {
        // Adds the welcome string as sender 2, then has the recognizer listener greet, creating
        // that listener if it does not exist yet.
        chat(new String[]{getView().getString(R.string.tv_speak_welcome)}, 2);
        if (myRecognizerListener == null) {
            myRecognizerListener = new MyRecognizerListener(this);
        }
        myRecognizerListener.hello();
    }

}
