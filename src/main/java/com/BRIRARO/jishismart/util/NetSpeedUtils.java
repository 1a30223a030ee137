/*
 * Samples this app's received-byte counter from TrafficStats once a second on a Timer thread and
 * posts the difference to the Handler as KB per second. startShowNetSpeed resets the baseline and
 * cancels any earlier timer before starting a new one. stopShowNetSpeed cancels the timer and must
 * be called to end its thread.
 */
package com.BRIRARO.jishismart.util;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 每秒给 handler 发一次 what = 100，arg1 为本应用这一秒收到的 KB 数
 */
public class NetSpeedUtils {

    public static final int MSG_NET_SPEED = 100;

    private Context context;
    private Handler handler;
    /**
     * lastRxBytes and lastTime hold the previous sample. Only the timer thread updates them after
     * the start, and each tick overwrites them.
     */
    private long lastRxBytes;
    private long lastTime;
    private Timer timer;

    public NetSpeedUtils(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void startShowNetSpeed() {
        lastRxBytes = getRxBytes();
        lastTime = System.currentTimeMillis();
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long rxBytes = getRxBytes();
                long now = System.currentTimeMillis();
                // Bytes per millisecond are scaled to bytes per second and then to KB by integer
                // division. For example, 51200 bytes over 1000 ms gives 50. The guard avoids
                // dividing by zero when the clock has not advanced.
                long speed = now > lastTime ? (rxBytes - lastRxBytes) * 1000 / (now - lastTime) / 1024 : 0;
                lastRxBytes = rxBytes;
                lastTime = now;
                Message msg = handler.obtainMessage();
                msg.what = MSG_NET_SPEED;
                msg.arg1 = (int) speed;
                handler.sendMessage(msg);
            }
        }, 1000, 1000);
    }

    public void stopShowNetSpeed() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private long getRxBytes() {
        long bytes = TrafficStats.getUidRxBytes(context.getApplicationInfo().uid);
        // UNSUPPORTED is mapped to 0, so every tick then reports 0 instead of a meaningless
        // difference.
        return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
    }
}
