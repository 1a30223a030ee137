/*
 * Backs the voice chat screen with speech synthesis, speech recognition and a chat list. Each
 * message is stored as a map in listContent, which the ChatAdapter wraps directly. Messages from
 * SEND_FROM_OP are also read aloud by the synthesizer. The listeners receive this presenter as a
 * Chatter, and through it they reach the activity, the enabled flag, the hint text and the
 * buttons. Both engines are created lazily and keep their first settings. initSpeech must run
 * before any start, stop or cancel call, because only it creates the recognizer.
 */
package com.BRIRARO.jishismart.presenter;

import android.app.Activity;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ChatAdapter;
import com.BRIRARO.jishismart.contract.SpeakContract;
import com.BRIRARO.jishismart.util.Chatter;
import com.BRIRARO.jishismart.util.MICRecognizerListener;
import com.BRIRARO.jishismart.util.MICSynthesizerListener;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.MICActivity;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MICPresenter extends BasePresenter implements SpeakContract.Presenter,Chatter{
    /*语音*/
    private SpeechSynthesizer speechSynthesizer;
    /**
     * Both listeners are created once, on first use, and then reused for every synthesis and
     * recognition call.
     */
    private MICSynthesizerListener mySynthesizerListener;
    private MICRecognizerListener myRecognizerListener;
    private SpeechRecognizer speechRecognizer;
    /*聊天*/
    private List<HashMap<String, Object>> listContent = new ArrayList<>();
    /**
     * Built in initChatList over listContent itself, so appending to the list and notifying is
     * enough to show new messages; it stays null until initChatList runs.
     */
    private ChatAdapter chatAdapter;


    @Override
    public MICActivity getView() {
        return (MICActivity)super.getView();
    }

    @Override
    public void initSpeech() {
        // Each helper does nothing when its engine already exists, so repeated calls keep the
        // first engines and their settings.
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
     * 实现chat
     * */
    @Override
    public void chat(String[] text,int who) {
        // The synthesizer is created here if initSpeech has not run yet, so chat can speak before
        // the rest of the speech setup.
        if(speechSynthesizer==null) {
            initTTS();
        }
        // Each string becomes its own list entry with the keys sender and content; only entries
        // whose sender equals SEND_FROM_OP are also sent to the synthesizer.
        for (String t : text) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("sender",who);
            map.put("content", t);
            listContent.add(map);
            // 1 表示对方发言，需要朗读
            if(who == SEND_FROM_OP) {
                if (mySynthesizerListener == null)
                    mySynthesizerListener = new MICSynthesizerListener(this);
                speechSynthesizer.startSpeaking(t, mySynthesizerListener);
            }

        }
        if(chatAdapter!=null)
            chatAdapter.notifyDataSetChanged();
        // Selects the last index; for example, after three messages position 2 is selected.
        getView().setSelection(listContent.size()-1);//滚动到底部
    }

    @Override
    public void toggleChatButton(boolean status) {
        getView().setSpeakEnable(status);
    }

    @Override
    public void toggleChatLong(boolean status) {

    }

    @Override
    public void toggleChatIndicator(int STATUS) {
        // Only the three indicator constants reach the view; any other value is ignored.
        switch (STATUS){
            case INDICATOR_ON:
                getView().cancelZoneOn();
                break;
            case INDICATOR_DELETE:
                getView().removeCancelZone();
                break;
            case INDICATOR_OFF:
                getView().cancelZoneOff();
                break;
            default:
                break;
        }
    }

    private void initTTS(){
        // The voice name comes from the device locale's language, mapped by Tools; speed and
        // volume are passed to the engine as strings.
        if(speechSynthesizer == null){
            //1.创建SpeechSynthesizer对象
            speechSynthesizer=SpeechSynthesizer.createSynthesizer(getView(),null);

            //2.合成参数设置
            String language = getView().getResources().getConfiguration().locale.getLanguage();
            String xunfeiVoiceName = new Tools().getXunfeiVoiceName(language);
            speechSynthesizer.setParameter("voice_name",xunfeiVoiceName);
            speechSynthesizer.setParameter("speed", "65");//设置合成语速
            speechSynthesizer.setParameter("volume", "80");//设置合成音量
            speechSynthesizer.setParameter("engine_type", "cloud");
        }
    }

    private void initRecognizer(){
        if(speechRecognizer == null){
            //1.创建SpeechRecognizer对象
            speechRecognizer = SpeechRecognizer.createRecognizer(getView(),null);

            //2.设置听写参数
            speechRecognizer.setParameter("domain", "iat");
            // Uses the same locale lookup as the synthesizer's voice, and asks for plain-text
            // results.
            String language = getView().getResources().getConfiguration().locale.getLanguage();
            String xunfeiLanguage = new Tools().getXunfeiLanguage(language);
            speechRecognizer.setParameter("language", xunfeiLanguage);
            speechRecognizer.setParameter("accent", "mandarin");
            speechRecognizer.setParameter("result_type", "plain");
        }
    }

    @Override
    public void cancelSpeaking() {
        // Cancel, stop and start all use speechRecognizer without a null check, so initSpeech must
        // have run before any of them.
        speechRecognizer.cancel();
    }

    @Override
    public void stopSpeaking() {
        //4.停止听写
        speechRecognizer.stopListening();
    }

    @Override
    public void startSpeaking() {
        //3.开始听写
        if(myRecognizerListener == null){
            myRecognizerListener = new MICRecognizerListener(this);
        }
        speechRecognizer.startListening(myRecognizerListener);
    }

    @Override
    public void initChatList() {
        // Until this runs, chat still stores entries but has no adapter to notify.
        chatAdapter = new ChatAdapter(getView(),listContent);
        getView().setAdapter(chatAdapter);
    }

    @Override
    public void initWelcome() {
        // Two single-message chat calls with sender values 2 and 1; each is read aloud only if its
        // value equals SEND_FROM_OP.
        chat(new String[]{getView().getString(R.string.mic_speak_welcome)},2);
        chat(new String[]{getView().getString(R.string.tv_speak_hello)},1);
    }

}
