// Stand-in for com.espressif.iot.esptouch.EsptouchTask: an ESP-TOUCH run that hands the Wi-Fi to the in-memory EsptouchDevices.
package com.espressif.iot.esptouch;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the router's SSID, BSSID and password until enough devices answered or TIMEOUT_MS passed
 * on the phone's clock (SystemClock, which a test drives); run it off the main thread.
 */
public class EsptouchTask implements IEsptouchTask {

    private static final long TIMEOUT_MS = 60000;
    private static final long INTERVAL_MS = 200;

    private final String apSsid;
    private final String apBssid;
    private final String apPassword;
    private IEsptouchListener listener;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
        this.apSsid = apSsid;
        this.apBssid = apBssid;
        this.apPassword = apPassword;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectCount) {
        // An expectCount of zero or less skips the loop and gives one failed result here, while
        // the ESP-TOUCH library takes it as no limit; this stub sends no packets and instead polls
        // the in-memory devices.
        List<IEsptouchResult> results = new ArrayList<>();
        long end = SystemClock.uptimeMillis() + TIMEOUT_MS;
        while (results.size() < expectCount && SystemClock.uptimeMillis() < end) {
            EsptouchDevice device = EsptouchDevice.hear(apSsid, apBssid, apPassword);
            if (device != null) {
                add(results, new Result(true, device.mac));
                continue;
            }
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (results.isEmpty()) {
            add(results, new Result(false, null));
        }
        return results;
    }

    private void add(List<IEsptouchResult> results, IEsptouchResult result) {
        results.add(result);
        if (listener != null) {
            listener.onEsptouchResultAdded(result);
        }
    }

    private static class Result implements IEsptouchResult {
        private final boolean suc;
        private final String bssid;

        Result(boolean suc, String bssid) {
            this.suc = suc;
            this.bssid = bssid;
        }

        @Override
        public boolean isSuc() {
            return suc;
        }

        @Override
        public String getBssid() {
            return bssid;
        }
    }
}
