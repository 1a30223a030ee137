// Stand-in for com.bairuitech.anychat.AnyChatOutParam (the AnyChat SDK's out-parameter holder).
package com.bairuitech.anychat;

public class AnyChatOutParam {

    private int intValue;

    public int GetIntValue() {
        return intValue;
    }

    public void SetIntValue(int value) {
        intValue = value;
    }
}
