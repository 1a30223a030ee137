// Stand-in for com.bairuitech.anychat.AnyChatTransDataEvent (the AnyChat SDK's received data and file events).
package com.bairuitech.anychat;

public interface AnyChatTransDataEvent {

    /** A whole file arrived from dwUserid; TempFilePath is where it lies; wParam/lParam as the sender gave them. */
    void OnAnyChatTransFile(int dwUserid, String FileName, String TempFilePath, int dwFileLength, int wParam, int lParam, int dwTaskId);

    void OnAnyChatTransBuffer(int dwUserid, byte[] lpBuf, int dwLen);
}
