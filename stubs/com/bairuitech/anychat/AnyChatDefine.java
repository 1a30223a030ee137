// Stand-in for com.bairuitech.anychat.AnyChatDefine (the AnyChat SDK's constants): the ones the stand-in uses.
package com.bairuitech.anychat;

public class AnyChatDefine {

    public static final int BRAC_VIDEOCALL_EVENT_REQUEST = 1;
    public static final int BRAC_VIDEOCALL_EVENT_REPLY = 2;
    public static final int BRAC_VIDEOCALL_EVENT_START = 3;
    public static final int BRAC_VIDEOCALL_EVENT_FINISH = 4;

    /** QueryTransTaskInfo: the task's progress, 0..100. */
    public static final int BRAC_TRANSTASK_PROGRESS = 1;

    public static final int BRAC_ERRORCODE_SUCCESS = 0;
    /** Video call: the called user is offline. */
    public static final int BRAC_ERRORCODE_SESSION_OFFLINE = 100102;
}
