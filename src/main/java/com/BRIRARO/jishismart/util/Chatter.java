package com.BRIRARO.jishismart.util;

import android.app.Activity;

/**
 * Callbacks that speech handling uses to drive the chat screen.
 */
public interface Chatter {

    /**
     * Values for the sendFrom argument of chat.
     */
    int SEND_FROM_ME = 0;
    int SEND_FROM_OP = 1;
    int SEND_FROM_OP_INSTRUCT=2;


    /**
     * Values for the flag argument of toggleChatIndicator.
     */
    int INDICATOR_ON = 0;
    int INDICATOR_DELETE = 1;
    int INDICATOR_OFF = 2;

    /**
     * 聊天内容
     *
     * @param contents
     * @param sendFrom
     */
    void chat(String[] contents, int sendFrom);

    /**
     * toggleChatButtonLong
     *
     * @param enable
     */
    void toggleChatLong(boolean enable);

    /**
     * toggleChatButton
     *
     * @param enable
     */
    void toggleChatButton(boolean enable);

    /**
     * toggleChatIndicator
     *
     * @param flag
     */
    void toggleChatIndicator(int flag);

    /**
     * instruct
     *
     * @param instruct
     */
    void instruct(String instruct);

    /**
     * @return Activity
     */
    Activity getActivity();

    boolean isEnabled();
}
