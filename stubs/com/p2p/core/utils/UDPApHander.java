// Stand-in for com.p2p.core.utils.UDPApHander of the camera P2P SDK: sends the hotspot set-up packet to a camera in hotspot mode (an in-memory P2PDevice) and hands its answers to the app's Handler.
package com.p2p.core.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.p2p.core.P2PDevice;

/**
 * The packet is sent again every second until stopSend. A camera in hotspot mode answers each
 * packet meant for it on the listening port: result 100 once it took the Wi-Fi and joined it, 0xff
 * when it cannot be set up this way. Answers arrive as Messages whose data holds "result" and
 * "deviceId".
 */
public class UDPApHander {

    /** The port cameras in hotspot mode listen on and answer to. */
    private static final int CAMERA_PORT = 8899;

    private static UDPApHander instance;

    private final Handler loop = new Handler(Looper.getMainLooper());
    private Handler handler;
    private int listenPort = -1;
    /** Counts sends and stops: a resend of an earlier send is dropped. */
    private int run;

    public static synchronized UDPApHander getInstance(Context context) {
        if (instance == null) {
            instance = new UDPApHander();
        }
        return instance;
    }

    public void startListner(int port) {
        listenPort = port;
    }

    public void StopListen() {
        listenPort = -1;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void send(final byte[] data, final int port, String ip, final String deviceId) {
        final int r = ++run;
        loop.post(new Runnable() {
            @Override
            public void run() {
                if (r != run) {
                    return;
                }
                deliver(data, port, deviceId);
                loop.postDelayed(this, 1000);
            }
        });
    }

    public void stopSend() {
        run++;
    }

    private void deliver(byte[] data, int port, String deviceId) {
        P2PDevice device = P2PDevice.find(deviceId);
        String[] fields = MyUtils.readApSendWifi(data);
        if (port != CAMERA_PORT || device == null || !device.apMode || fields == null || !fields[0].equals(device.id)) {
            return;
        }
        int result;
        if (!device.apSupported) {
            result = 0xff;
        } else {
            device.wifiSsid = fields[1];
            device.wifiPassword = fields[2];
            device.wifiType = Integer.parseInt(fields[3]);
            device.password = fields[4];
            device.apMode = false;
            device.online = true;
            result = 100;
        }
        if (listenPort == CAMERA_PORT && handler != null) {
            Message message = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("result", result);
            bundle.putString("deviceId", device.id);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }
}
