// Stand-in for com.p2p.core.utils.DelayThread of the camera P2P SDK: a thread that runs a task after a delay.
package com.p2p.core.utils;

public class DelayThread extends Thread {

    public interface OnRunListener {
        void run();
    }

    private final int delay;
    private final OnRunListener listener;

    /**
     * delay in milliseconds.
     */
    public DelayThread(int delay, OnRunListener listener) {
        this.delay = delay;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            return;
        }
        listener.run();
    }
}
