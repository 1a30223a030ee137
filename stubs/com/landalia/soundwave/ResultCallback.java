// Stand-in for com.landalia.soundwave.ResultCallback: the sound-wave sender's callback.
package com.landalia.soundwave;

import android.util.Log;

import com.vallavel.udpsenderlib.UDPResult;

/**
 * onNext for each device that heard the Wi-Fi and answered, onStopSend when a round of sound ends
 * (by itself or through stopSend), onError when nothing could be sent. All on the main thread.
 */
public abstract class ResultCallback {

    public abstract void onStopSend();

    public abstract void onNext(UDPResult udpResult);

    public void onError(Throwable e) {
        Log.e("SoundWave", "sending failed", e);
    }
}
