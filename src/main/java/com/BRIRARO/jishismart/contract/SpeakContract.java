/*
 * Connects a voice chat screen's view, which shows a ChatAdapter list, a speech hint, speaking
 * availability and a cancel zone, with a presenter that starts, stops or cancels speech and fills
 * the chat list.
 */
package com.BRIRARO.jishismart.contract;

import com.BRIRARO.jishismart.adapter.ChatAdapter;

/**
 * 项目名:      SpeakContract
 * <p/>
 * SpeekActivity          包名:      com.BRIRARO.jishismart.contract
 */
public  interface SpeakContract {
    interface View{
        /**
         * 设置列表
         * @param adapter
         */
        void    setAdapter(ChatAdapter adapter);

        /**
         * 设置语音是否可用
         * @param isSpeakAvailable
         */
        void    setSpeakEnable(boolean isSpeakAvailable);

        /**
         * 语音是否可用
         * @return
         */
        boolean isSpeakEnable();

        /**
         * 添加到取消语音的Layout
         *
         */
        void    cancelZoneOn();
        void    cancelZoneOff();
        void    setSpeakHint(String message);
        /**
         * Takes the list size as its argument, so the caller passes a count rather than an item
         * index.
         */
        void    setSelection(int listSize);
        void    removeCancelZone();
    }

    interface Presenter{
        void startSpeaking();
        void stopSpeaking();
        void cancelSpeaking();
        void initChatList();
        void initSpeech();
        void initWelcome();
    }
}
