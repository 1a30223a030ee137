/*
 * Shows a camera's id and whether it is online. onCreateView reads the id, subscribes to the event
 * bus and sends the first request. checkStatus shows the spinner and asks the P2P handler about
 * this one id, and the refresh button repeats it. The answer arrives on the main thread, where
 * onEventMainThread replaces the spinner with online or offline.
 */
package com.BRIRARO.jishismart.view.Fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.BroadcastManager;
import com.p2p.core.P2PHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 网络设置 page of the camera settings (arguments "Camera_id" int and "Camera_pass", as for
 * RecordVedioFragment): shows the camera's id and whether it is reachable on the network, asked
 * of the camera service when the page opens and again on "refresh".
 */
public class NetControlFrag extends Fragment implements View.OnClickListener {

    private String camera_id;
    private TextView tvNetStatus;
    private ProgressBar pbNetStatus;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_net_control, container, false);
        // The id arrives as an int and is kept as text, the form the request and the answer's
        // cameraIds both use.
        camera_id = String.valueOf(getArguments().getInt("Camera_id"));
        ((TextView) view.findViewById(R.id.tvNetCameraId)).setText(camera_id);
        tvNetStatus = (TextView) view.findViewById(R.id.tvNetStatus);
        pbNetStatus = (ProgressBar) view.findViewById(R.id.pbNetStatus);
        Button btnNetRefresh = (Button) view.findViewById(R.id.btnNetRefresh);
        btnNetRefresh.setOnClickListener(this);
        // Registered before the first request goes out, so its answer finds the page listening.
        EventBus.getDefault().register(this);
        checkStatus();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistered together with the view, since the handler writes into tvNetStatus and
        // pbNetStatus.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnNetRefresh) {
            checkStatus();
        }
    }

    private void checkStatus() {
        // The spinner stays until an answer about this camera arrives; with no answer it keeps
        // spinning.
        pbNetStatus.setVisibility(View.VISIBLE);
        tvNetStatus.setText(R.string.net_control_checking);
        P2PHandler.getInstance().getFriendStatus(new String[]{camera_id}, 1);
    }

    /**
     * The camera service answers a status request with GET_DEV_STATUS_COMPLETE (or DEV_STATUS per
     * camera); only the answer about this camera is shown: 1 online, otherwise offline.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage eventMessage) {
        String action = eventMessage.getAction();
        if (!BroadcastManager.GET_DEV_STATUS_COMPLETE.equals(action) && !BroadcastManager.DEV_STATUS.equals(action)) {
            return;
        }
        String[] cameraIds = (String[]) eventMessage.get("cameraIds", new String[0]);
        Object status = eventMessage.get("status", null);
        // status is either an array parallel to cameraIds or one Integer. Example: with cameraIds
        // {"101","205"}, status {0,1} and camera 205, the match is at index 1, value 1, online. An
        // array too short for the index gives 0, offline.
        for (int i = 0; i < cameraIds.length; i++) {
            if (camera_id.equals(cameraIds[i])) {
                int value;
                if (status instanceof int[]) {
                    value = i < ((int[]) status).length ? ((int[]) status)[i] : 0;
                } else if (status instanceof Integer) {
                    value = (Integer) status;
                } else {
                    // Status of any other form is not shown; the page keeps its checking state.
                    continue;
                }
                pbNetStatus.setVisibility(View.GONE);
                tvNetStatus.setText(value == 1 ? R.string.net_control_online : R.string.net_control_offline);
                break;
            }
        }
    }
}
