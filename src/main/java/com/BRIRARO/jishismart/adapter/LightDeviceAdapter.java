package com.BRIRARO.jishismart.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;

import java.util.List;

/**
 * The lights found by the BLE scan, one row each: the device name (or its address when it has
 * none) over its address. The presenter adds to the list and calls notifyDataSetChanged.
 */
public class LightDeviceAdapter extends BaseAdapter {

    private Context context;
    private List<BluetoothDevice> devices;

    public LightDeviceAdapter(Context context, List<BluetoothDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_light_scan_item, parent, false);
        }
        BluetoothDevice device = devices.get(position);
        String name = device.getName();
        ((TextView) convertView.findViewById(R.id.tvLightScanName)).setText(TextUtils.isEmpty(name) ? device.getAddress() : name);
        ((TextView) convertView.findViewById(R.id.tvLightScanMac)).setText(device.getAddress());
        return convertView;
    }
}
