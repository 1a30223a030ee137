/*
 * Receives UDP datagrams on one port in a background thread and forwards each one as text to a
 * Handler. StartListen starts a thread that binds the socket, acquires a Wi-Fi multicast lock so
 * broadcast packets are delivered, and loops on receive. StopListen clears the flag, closes the
 * socket to end the blocking receive, and releases the lock. Messages are dropped while no Handler
 * is set, so setCallBack should come before StartListen.
 */
package com.BRIRARO.jishismart.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * 监听摄像头配网成功后发出的 UDP 广播。收到一包就给回调发 what = 0x002（obj 为收到的文本），
 * 端口无法监听时发 what = 0x003。
 */
public class UDPHelper {

    public static final int HANDLER_MESSAGE_BIND_ERROR = 0x003;
    public static final int HANDLER_MESSAGE_RECEIVE_MSG = 0x002;

    private static final String TAG = "UDPHelper";

    private int port;
    private Handler callBack;
    /**
     * The lock stays null when the Wi-Fi service is unavailable, and every use checks for that.
     */
    private WifiManager.MulticastLock lock;
    private DatagramSocket socket;
    /**
     * listening is volatile because StopListen clears it from another thread while the listener
     * thread reads it.
     */
    private volatile boolean listening;

    public UDPHelper(Context context, int port) {
        this.port = port;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            lock = wifiManager.createMulticastLock("UDPHelper");
        }
    }

    public void setCallBack(Handler callBack) {
        this.callBack = callBack;
    }

    public void StartListen() {
        // The flag is set before the thread starts, so the loop condition is already true when the
        // socket is bound.
        listening = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        }).start();
    }

    public void StopListen() {
        listening = false;
        if (socket != null) {
            socket.close();
        }
        // The isHeld check avoids releasing twice, because StopListen also runs from listen's
        // finally block after an explicit stop, and releasing an unheld lock throws.
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }

    private void listen() {
        byte[] buffer = new byte[1024];
        try {
            // The socket is created unbound so that SO_REUSEADDR can be set before bind, which is
            // the only time the option takes effect.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            // A port-only address binds to the wildcard address, so broadcasts arriving on any
            // interface are received.
            socket.bind(new InetSocketAddress(port));
            if (lock != null) {
                lock.acquire();
            }
            while (listening) {
                // A new packet each time resets its length to the full buffer. Text is copied out
                // before the next receive, so reusing the buffer is harmless. Datagrams longer
                // than 1024 bytes are cut off.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String content = new String(packet.getData(), 0, packet.getLength());
                Log.d(TAG, "receive from " + packet.getAddress() + ": " + content);
                send(HANDLER_MESSAGE_RECEIVE_MSG, content);
            }
        } catch (IOException e) {
            // StopListen closes the socket, which ends a pending receive with an exception.
            if (listening) {
                // Any IOException while still listening is reported as the bind error, including a
                // receive failure after a successful bind.
                Log.e(TAG, "listen on " + port + " failed", e);
                send(HANDLER_MESSAGE_BIND_ERROR, null);
            }
        } finally {
            // finally runs StopListen on every exit path, so the socket is closed, the lock
            // released and listening cleared.
            StopListen();
        }
    }

    private void send(int what, Object obj) {
        if (callBack != null) {
            Message message = Message.obtain();
            message.what = what;
            message.obj = obj;
            callBack.sendMessage(message);
        }
    }
}
