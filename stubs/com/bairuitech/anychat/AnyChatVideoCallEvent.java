// Stand-in for com.bairuitech.anychat.AnyChatVideoCallEvent (the AnyChat SDK's video call events).
package com.bairuitech.anychat;

public interface AnyChatVideoCallEvent {

    /** dwEventType: AnyChatDefine.BRAC_VIDEOCALL_EVENT_REQUEST, _REPLY, _START or _FINISH. */
    void OnAnyChatVideoCallEvent(int dwEventType, int dwUserId, int dwErrorCode, int dwFlags, int dwParam, String userStr);
}
