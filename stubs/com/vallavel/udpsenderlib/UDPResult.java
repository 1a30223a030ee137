// Stand-in for com.vallavel.udpsenderlib.UDPResult: one UDP answer (its bytes and the sender's address) of the sound-wave set-up library.
package com.vallavel.udpsenderlib;

public class UDPResult {

    private final byte[] resultData;
    private final String ip;

    public UDPResult(byte[] resultData, String ip) {
        this.resultData = resultData;
        this.ip = ip;
    }

    public byte[] getResultData() {
        return resultData;
    }

    public String getIp() {
        return ip;
    }
}
