/*
 * Binds a list of AlertModel items to ListView rows inflated from lv_item. Each row's icon and
 * title are looked up by device type through AlertManager, and its info line is the item's time
 * formatted by Tools.getProbableTime. Rows are recycled through a ViewHolder kept in the view's
 * tag, and setList swaps the backing list and redraws.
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
import com.BRIRARO.jishismart.model.AlertModel;
import com.BRIRARO.jishismart.model.manager.AlertManager;
import com.BRIRARO.jishismart.util.Tools;

import java.util.List;

public class AlertAdapter extends BaseAdapter {        //给ListView用的Adapter

    private Context context;
    private List<AlertModel> mList;

    public AlertAdapter(Context context, List<AlertModel> list) {

        this.context = context;
        this.mList = list;

    }

    @Override
    public long getItemId(int position) {
        // Ids are one-based: position 0 gives id 1.
        return position + 1;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public AlertModel getItem(int position) {
        return mList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // Inflates only when no recycled row is supplied; the holder saves repeating findViewById
        // on reused rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.img = (ImageView) convertView.findViewById(R.id.ivImg);
            viewHolder.tvItem = (TextView) convertView.findViewById(R.id.tvItem);
            viewHolder.tvInfo = (TextView) convertView.findViewById(R.id.tvItemInfo);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AlertModel alertModel = getItem(position);
        viewHolder.img.setImageResource(AlertManager.getAlertManager().getImgByType(alertModel.deviceType));
        viewHolder.tvItem.setText(AlertManager.getAlertManager().getDescByType(alertModel.deviceType));
        viewHolder.tvInfo.setText(new Tools().getProbableTime(alertModel.time));

        return convertView;
    }

    /**
     * Stores the given list reference; notifyDataSetChanged makes the list view query count and
     * rows again.
     */
    public void setList(List<AlertModel> list) {
        this.mList = list;
        notifyDataSetChanged();
    }


    private class ViewHolder {
        private ImageView img;
        private TextView tvInfo;
        private TextView tvItem;
    }
}
