/*
 * Binds devices to grid cells that show a picture, a name and an offline marker. DeviceManager
 * chooses the picture, and the offline marker follows the device's gateway state, so each device
 * is expected to carry a gateway. setList swaps in a new list and rebinds.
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
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.manager.DeviceManager;

import java.util.List;

public class SimpleDevAdapter extends BaseAdapter {
    private Context context;
    /**
     * Public, so callers may read or change the list directly; changes made that way show only
     * after notifyDataSetChanged.
     */
    public List<DeviceModel> list;

    public SimpleDevAdapter(Context context, List<DeviceModel> list){
        this.context = context;
        this.list = list;
    }

    @Override
    public DeviceModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are one-based positions.
        return position+1;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.gv_scene_devices_item,parent,false);
            viewHolder = new ViewHolder();
            viewHolder.ivDevice = (ImageView) convertView.findViewById(R.id.ivDevice);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvDeviceName);
            viewHolder.ivOffline = (ImageView) convertView.findViewById(R.id.ivOffline);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DeviceModel deviceModel = getItem(position);
        // The picture depends on the device type, its current value and its light index, so cells
        // of the same type can show different pictures.
        viewHolder.ivDevice.setImageResource(DeviceManager.getDeviceManager().getDevPicture(deviceModel.type,deviceModel.value,deviceModel.lightIndex));
        viewHolder.tvName.setText(deviceModel.name);
        // The marker shows unless online is exactly 1. INVISIBLE rather than GONE keeps the cell
        // layout the same either way.
        viewHolder.ivOffline.setVisibility(deviceModel.gateway.online == 1 ? View.INVISIBLE : View.VISIBLE);

        return convertView;
    }

    public void setList(List<DeviceModel> list){
        this.list = list;
        notifyDataSetChanged();
    }

    private class ViewHolder{
        ImageView ivDevice;
        TextView tvName;
        ImageView ivOffline;
    }
}
