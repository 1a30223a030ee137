/*
 * The presenter runs preLogin and loads LightMusicModel entries, then turns them into key-value
 * rows for a list adapter. It also logs in to a BluetoothDevice and tests whether a key and byte
 * payload belong to the target device.
 */
package com.BRIRARO.jishismart.contract;

import android.bluetooth.BluetoothDevice;

import com.BRIRARO.jishismart.model.LightMusicModel;

import java.util.HashMap;
import java.util.List;

public interface DailyControlContract {

    interface View {

    }

    interface Presenter {

        void preLogin();

        List<LightMusicModel> getMusic();

        List<HashMap<String, String>> setListAdpter(List<LightMusicModel> mAdpterList);

        void setAdapter();

        void LightLogin(BluetoothDevice device);

        boolean isTargetDevice(int key, byte[] value);
    }
}
