/*
 * Feeds a ListView with one row per RcDevice, showing the device's name and its BeRmodel value in
 * the lv_match_item layout. The list is kept as passed, not copied, so getCount, getItem and
 * getView read its current contents. The position is both the list index and the row id.
 */
package com.BRIRARO.jishismart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.util.YKCenter.model.RcDevice;

import java.util.List;

/**
 * Search results of the remote-control match screen: each code set's name with its model.
 */
public class MatchListAdapter extends BaseAdapter {

    private Context context;
    private List<RcDevice> devices;

    public MatchListAdapter(Context context, List<RcDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public RcDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when the ListView has no recycled one to give back. attachToRoot is
        // false so that the parent adds the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_match_item, parent, false);
        }
        // Both TextViews are set on every bind, because a recycled row still shows the previous
        // device's text.
        RcDevice device = devices.get(position);
        ((TextView) convertView.findViewById(R.id.tvMatchName)).setText(device.getName());
        ((TextView) convertView.findViewById(R.id.tvMatchModel)).setText(device.getBeRmodel());
        return convertView;
    }
}
