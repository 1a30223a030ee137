/*
 * Sends the Wi-Fi name and password held by CameraConnectActivity to a nearby camera as a sound
 * wave. The send repeats until a device answers over UDP. The answer clears IsNeedSendWave, which
 * stops the loop, and tells the activity that the camera is connected.
 */
package com.BRIRARO.jishismart.presenter;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.contract.CameraConnectContract;
import com.BRIRARO.jishismart.view.Activity.CameraConnectActivity;
import com.vallavel.udpsenderlib.UDPResult;
import com.landalia.soundwave.ResultCallback;
import com.landalia.soundwave.SoundWaveSender;
import com.landalia.soundwave.bean.NearbyDevice;

public class CameraConnectPresenter extends BasePresenter implements CameraConnectContract.Presenter {
    /**
     * Kept true while no device has answered; onNext sets it to false so the next onStopSend stops
     * instead of sending again.
     */
    public boolean IsNeedSendWave=true;

    @Override
    public CameraConnectActivity getView() {
        return (CameraConnectActivity) super.getView();
    }

    @Override
    public void sendWave() {
        SoundWaveSender.getInstance().with(getView()).setWifiSet(getView().wifi_ssid, getView().wifi_pass).send(new ResultCallback() {
            @Override
            public void onStopSend() {
                // Restarts the whole send each time a round ends, so the wave keeps playing until
                // a device replies.
                if (IsNeedSendWave)
                    sendWave();
                else
                    SoundWaveSender.getInstance().stopSend();
            }

            @Override
            public void onError(Throwable e) {
                SoundWaveSender.getInstance().stopSend();
                super.onError(e);
            }

            @Override
            public void onNext(UDPResult udpResult) {
                // The reply payload is parsed and given the sender's IP, but only the fact that a
                // reply came in is passed to the view.
                NearbyDevice device = NearbyDevice.getDeviceInfoByByteArray(udpResult.getResultData());
                device.setIp(udpResult.getIp());
                IsNeedSendWave=false;
                SoundWaveSender.getInstance().stopSend();
                getView().onCameraConnected();
            }
        });
    }
}
