/*
 * Drives a group of lights from a daily-control screen: a colour palette, three seek bars and an
 * on/off checkbox each send commands through IotApplication to the group id held by LightManager.
 * An RxBus subscription on MeshDeviceEvent refreshes LightManager's device list on the main thread
 * and sets the checkbox from the status of the device at LightManager's mesh address. initView
 * creates that subscription and wires the listeners, initinstern hooks up the palette, and
 * onDestroyView releases the subscription. The host activity must be a DailyControlActivity.
 */
package com.BRIRARO.jishismart.view.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.util.Manager.LightManager;
import com.BRIRARO.jishismart.view.Activity.DailyControlActivity;
import com.BRIRARO.jishismart.widget.RainbowPalette;
import com.gartalin.mesh.IotApplication;
import com.gartalin.mesh.MeshDevice;
import com.gartalin.mesh.MeshDeviceEvent;
import com.gartalin.mesh.RxBus;
import com.clj.fastble.conn.BleCharacterCallback;
import com.clj.fastble.exception.BleException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DailyTimeFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    private View rootView;
    private CheckBox time_open_cb;
    private RainbowPalette time_color;
    private SeekBar light_sb;
    private SeekBar temp_sb;
    private SeekBar light_rgb_sb;
    /**
     * Created in initView and unsubscribed in onDestroyView, so device events stop reaching
     * time_open_cb once the view is gone.
     */
    public Subscription subscription;
    private DailyControlActivity dailyControlActivity;
    /**
     * Base colour that getColor combines with light_rgb_sb's progress; each palette pick in
     * initinstern replaces it.
     */
    private int startcolor = 0xffcce7e0;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the fragment is attached to any other activity.
        dailyControlActivity = (DailyControlActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_time, container, false);
         IotApplication.getInstance().enableNotification(true);
        initView();
        // Must follow initView because it uses time_color, which initView looks up.
        initinstern();
        return rootView;
    }
    public void initView() {
        time_color = (RainbowPalette) rootView.findViewById(R.id.time_color);
        time_open_cb = (CheckBox) rootView.findViewById(R.id.time_open_cb);
        temp_sb = (SeekBar) rootView.findViewById(R.id.temp_sb);
        light_sb = (SeekBar) rootView.findViewById(R.id.light_sb);
        light_rgb_sb=(SeekBar)rootView.findViewById(R.id.light_rgb_sb);
        // Only these two bars get a starting value of 50; temp_sb keeps whatever the layout gives
        // it.
        light_sb.setProgress(50);
        light_rgb_sb.setProgress(50);
        // Both bars share the fragment as listener, so releasing either one recomputes and sends
        // the white levels from both bars' current positions.
        temp_sb.setOnSeekBarChangeListener(this);
        light_sb.setOnSeekBarChangeListener(this);
        //监听设备的状态

        subscription = RxBus.getInstance().toObserverable(MeshDeviceEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MeshDeviceEvent>() {
                    @Override
                    public void call(MeshDeviceEvent meshDeviceEvent) {
                        // The device list is reloaded from the application on every event before
                        // the scan, so the status read below is the latest one.
                        LightManager.getLightManager()
                                .setMeshDeviceList(IotApplication.getInstance().getDeviceArray());
                        for (int i = 0; i < LightManager.getLightManager().getMeshDeviceList().size(); i++) {
                            if (LightManager.getLightManager().getMeshAddress() == LightManager.getLightManager().getMeshDeviceList().valueAt(i).getMeshAddress()) {
                                // A status of 1 checks the box and any other value unchecks it; if
                                // no device matches the mesh address, the box keeps its state.
                                if (LightManager.getLightManager().getMeshDeviceList().valueAt(i).getStatus() == 1) {
                                    time_open_cb.setChecked(true);
                                } else {
                                    time_open_cb.setChecked(false);
                                }
                            }
                        }

                        }
                });

                time_open_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b) {
                            // The command targets the whole group id, not only the device whose
                            // status drives the checkbox.
                            IotApplication.getInstance().power(LightManager.getLightManager().getGroupId(), true, null);
                        } else {
                            IotApplication.getInstance().power(LightManager.getLightManager().getGroupId(), false, null);
                        }
                    }
                });
        //进度条事件
        light_rgb_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A command is sent only when the drag ends, with a colour built from startcolor
                // and the bar's 0..100 position.
                IotApplication.getInstance().setColor(LightManager.getLightManager().getGroupId(), LightManager.getLightManager().getColor(startcolor, light_rgb_sb.getProgress()), null);
            }
        });
    }
    public void batchSetGroup(int mashaddress, int Groupid, boolean status) {
        // Both callback bodies are empty, so the outcome of the group assignment is not passed on.
        IotApplication.getInstance().setGroupId(mashaddress, Groupid, status, new BleCharacterCallback() {
            @Override
            public void onSuccess(BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void onFailure(BleException exception) {

            }
        });
    }
    public void initinstern() {
        // Each picked colour is sent to the group at once and kept in startcolor for later
        // light_rgb_sb adjustments.
        time_color.getColor(new RainbowPalette.onColorLinstern() {
            @Override
            public void getcolor(int color) {
                IotApplication.getInstance().setColor(LightManager.getLightManager().getGroupId(), color, null);
                startcolor = color;
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Brightness i is split between the two channels by temp_sb's share: with i = 50 and temp
        // 40, cw = (int)(0.4 * 50) = 20 and ww = 50 - 20 = 30, so ww + cw always equals the
        // truncated brightness.
        float i = light_sb.getProgress();
        int cw = (int) (temp_sb.getProgress() / 100f * i);
        int ww = (int) (i - cw);
        IotApplication.getInstance().setLight(LightManager.getLightManager().getGroupId(), ww, cw, null);
    }

    @Override
    public void onDestroyView() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroyView();
    }
}
