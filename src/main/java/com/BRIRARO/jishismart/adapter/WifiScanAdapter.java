/*
 * Feeds a list of WifiModel entries to a list view, one row per entry, each showing the entry's
 * name and a signal icon picked from its level. getView inflates a new row on every call and never
 * reuses convertView, so the ViewHolder is only a local grouping of the two child views. Rows use
 * layout_item_family, whose strength image is switched to visible here.
 */
package com.BRIRARO.jishismart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.WifiModel;

import java.util.List;

public class WifiScanAdapter extends BaseAdapter {

    private Context context;
    private List<WifiModel> wifiList;

    public WifiScanAdapter(Context context,List<WifiModel> wifiList){
        this.context=context;
        this.wifiList=wifiList;
    }

    @Override
    public int getCount() {
        return wifiList.size();
    }

    @Override
    public WifiModel getItem(int position) {
        return wifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the position plus one, so position 0 reports id 1 and ids stay unique while the
        // list order holds.
        return position+1;
    }


    private class ViewHolder{
        TextView tvWifi;
        ImageView wifi_strength;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=new ViewHolder();
        // A new row is inflated on every call, even when convertView could be reused. Passing
        // parent with attachToRoot false lets the parent's layout params apply without adding the
        // row yet.
        View view=LayoutInflater.from(context).inflate(R.layout.layout_item_family, parent, false);

        holder.tvWifi = (TextView) view.findViewById(R.id.tvFamily);

        holder.wifi_strength = (ImageView) view.findViewById(R.id.lvWifiImg);
        // The strength image is made visible on each inflated row, because it belongs to the
        // shared family row layout.
        holder.wifi_strength.setVisibility(View.VISIBLE);

        WifiModel model=getItem(position);
        holder.tvWifi.setText(model.getWifiName());

        // Levels 1, 2 and 3 map to ic_strength5, ic_strength3 and ic_strength1. Any other level
        // leaves the image as the layout defines it.
        switch (model.getLevel()){
            case 1:
                holder.wifi_strength.setImageResource(R.mipmap.ic_strength5);
                break;
            case 2:
                holder.wifi_strength.setImageResource(R.mipmap.ic_strength3);

                break;
            case 3:
                holder.wifi_strength.setImageResource(R.mipmap.ic_strength1);
                break;
        }
        return view;
    }

}
