// Stand-in for com.bairuitech.anychat.AnyChatBaseEvent (the AnyChat SDK's connection, login and room events).
package com.bairuitech.anychat;

public interface AnyChatBaseEvent {

    void OnAnyChatConnectMessage(boolean bSuccess);

    /** dwErrorCode 0: logged in as dwUserId. */
    void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode);

    void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode);

    /** After entering a room: how many users are in it, this one included. */
    void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId);

    void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter);

    void OnAnyChatLinkCloseMessage(int dwErrorCode);
}
