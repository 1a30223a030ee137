/*
 * Shows the Wi-Fi networks known to a gateway, one text row per GatewayWifiModel with its SSID
 * after a fixed label. The adapter keeps the caller's list rather than a copy, so later changes to
 * that list appear after notifyDataSetChanged.
 */
package com.BRIRARO.jishismart.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.GatewayWifiModel;

import java.util.List;

public class GatewayWifiAdapter extends BaseAdapter {


    private List<GatewayWifiModel> wifi;
    private Context context;
    private String TAG = "GatewayWifiAdapter";
    public GatewayWifiAdapter(Context context, List<GatewayWifiModel> wifi){
        this.context=context;
        // The same list object is kept, so the caller must not set it to null while rows can still
        // be drawn.
        this.wifi = wifi;
    }

    @Override
    public int getCount() {
        Log.d(TAG, "getCount: "+wifi.size());
        return wifi.size();
    }

    @Override
    public GatewayWifiModel getItem(int position) {
        return wifi.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView: ");
        ViewHolder viewHolder;

        if(convertView == null){
            viewHolder = new ViewHolder();
            // Inflated with no parent, so layout attributes on the row layout's root element are
            // not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.light_device_item,null);
            viewHolder.light_device_tv = (TextView)convertView.findViewById(R.id.light_device_tv);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        viewHolder.light_device_tv.setText("WIFI名称："+wifi.get(position).getSsid());

        return convertView;
    }

    class ViewHolder{
        private TextView light_device_tv;
    }
}
