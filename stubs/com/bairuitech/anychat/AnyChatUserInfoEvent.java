// Stand-in for com.bairuitech.anychat.AnyChatUserInfoEvent (the AnyChat SDK's friend list and friend online events).
package com.bairuitech.anychat;

public interface AnyChatUserInfoEvent {

    /** The user's information (dwType 0: the friend list) changed. */
    void OnAnyChatUserInfoUpdate(int dwUserId, int dwType);

    /** dwStatus 1: the friend is online, 0: offline. */
    void OnAnyChatFriendStatus(int dwUserId, int dwStatus);
}
