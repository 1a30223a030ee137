// Stand-in for com.landalia.soundwave.SoundWaveSender: "plays" the Wi-Fi name and password as sound to the in-memory SoundWaveDevices and passes on their UDP answers.
package com.landalia.soundwave;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vallavel.udpsenderlib.UDPResult;

import java.util.ArrayList;
import java.util.List;

/**
 * One send is one round of sound of ROUND_MS: listening devices hear it after HEAR_MS and answer
 * (onNext), and the round ends with onStopSend. stopSend ends a running round early, with
 * onStopSend too.
 */
public class SoundWaveSender {

    private static final long HEAR_MS = 1000;
    private static final long ROUND_MS = 3000;

    private static SoundWaveSender instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String ssid;
    private String password;
    private ResultCallback callback;
    private boolean sending;
    /** Counts rounds: steps of an earlier round are dropped. */
    private int round;

    public static synchronized SoundWaveSender getInstance() {
        if (instance == null) {
            instance = new SoundWaveSender();
        }
        return instance;
    }

    public SoundWaveSender with(Context context) {
        return this;
    }

    public SoundWaveSender setWifiSet(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        return this;
    }

    public void send(final ResultCallback callback) {
        if (!SoundWaveManager.isReady()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new IllegalStateException("SoundWaveManager.init was not called"));
                }
            });
            return;
        }
        this.callback = callback;
        sending = true;
        final int r = ++round;
        final String sentSsid = ssid;
        final String sentPassword = password;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (r != round) {
                    return;
                }
                List<String> ips = new ArrayList<>();
                List<byte[]> answers = SoundWaveDevice.hear(sentSsid, sentPassword, ips);
                for (int i = 0; i < answers.size() && r == round; i++) {
                    callback.onNext(new UDPResult(answers.get(i), ips.get(i)));
                }
            }
        }, HEAR_MS);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (r == round) {
                    sending = false;
                    callback.onStopSend();
                }
            }
        }, ROUND_MS);
    }

    public void stopSend() {
        if (!sending) {
            return;
        }
        sending = false;
        round++;
        final ResultCallback stopped = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopped.onStopSend();
            }
        });
    }
}
