/*
 * Shows camera entries in a grid, each cell inflated from gv_camera_item with the camera's name in
 * its only text view. Cells are recycled through a holder kept in the view tag, and the list
 * passed to the constructor backs the adapter directly.
 */
package com.BRIRARO.jishismart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.CameraModel;

import java.util.List;

public class CameraAdapter extends BaseAdapter {
    private Context context;
    private List<CameraModel> listCameras;

    public CameraAdapter(Context context, List<CameraModel> listModels) {
        this.context = context;
        this.listCameras = listModels;
    }

    @Override
    public long getItemId(int position) {
        // Ids are one-based: position 0 gives id 1.
        return position + 1;
    }

    @Override
    public CameraModel getItem(int position) {
        return listCameras.get(position);
    }

    @Override
    public int getCount(){return listCameras.size();}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHoler viewHolder;
        // Inflates only when no recycled cell is supplied; a reused cell's holder comes from its
        // tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gv_camera_item, parent, false);
            viewHolder = new ViewHoler();
            viewHolder.tvDeviceName = (TextView) convertView.findViewById(R.id.tvDeviceName);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHoler) convertView.getTag();
        }

        CameraModel cameraModel = getItem(position);
        viewHolder.tvDeviceName.setText(cameraModel.name);

        return convertView;
    }
    private class ViewHoler {
        private TextView tvDeviceName;
    }
}
