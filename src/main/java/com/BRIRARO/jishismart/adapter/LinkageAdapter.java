/*
 * Lists the linkage rules of the current family from FamilyManager, showing a picture, name,
 * active time and repeat days for each. The list is read fresh on each call. With no current
 * family the count is 0, so no rows are drawn.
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
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.LinkageModel;
import com.BRIRARO.jishismart.model.manager.DeviceManager;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.SceneManager;
import com.BRIRARO.jishismart.model.manager.TimerManager;

public class LinkageAdapter extends BaseAdapter {

    private Context context;

    public LinkageAdapter(Context context){
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        return position + 1;
    }

    @Override
    public LinkageModel getItem(int position) {
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        // Returns null without a current family. getCount is then 0, so valid positions never
        // reach this case.
        return familyModel != null ? familyModel.Linkages.get(position) : null;
    }

    @Override
    public int getCount() {
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        return familyModel != null ? familyModel.Linkages.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_linkage_item,parent,false);
            viewHolder = new ViewHolder();
            viewHolder.ivPic = (ImageView)convertView.findViewById(R.id.ivTimer);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.tvTime = (TextView)convertView.findViewById(R.id.tvTime);
            viewHolder.tvDays = (TextView)convertView.findViewById(R.id.tvDays);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        LinkageModel linkageModel = getItem(position);

        // A linkage with scenes shows the first scene's picture. If it also has a device, the
        // device block below runs later and its picture wins.
        if(linkageModel.sceneModelList.size() > 0){
            viewHolder.ivPic.setImageResource(SceneManager.getSceneManager().getPicId(linkageModel.sceneModelList.get(0).pic));
            viewHolder.tvName.setText(linkageModel.linkage_name);
        }

        if(linkageModel.deviceModel != null){
            // The picture is chosen from the linkage's dev_value rather than the device's own
            // value.
            viewHolder.ivPic.setImageResource(DeviceManager.getDeviceManager().getDevPicture(linkageModel.deviceModel.type,linkageModel.dev_value,linkageModel.deviceModel.lightIndex));
            viewHolder.tvName.setText(linkageModel.linkage_name);
        }

        // is_allday values of -1 and 0 both show the start and end time. Any other value shows a
        // fixed all-day label.
        if(linkageModel.is_allday == -1){
            viewHolder.tvTime.setText(linkageModel.start_time + " - " + linkageModel.end_time);
        }else if(linkageModel.is_allday == 0){
            viewHolder.tvTime.setText(linkageModel.start_time + " - " + linkageModel.end_time);
        }else {
            viewHolder.tvTime.setText("全天");
        }


       // Day text comes from TimerManager.getDays applied to the linkage_day field.
       viewHolder.tvDays.setText(TimerManager.getTimerManager().getDays(linkageModel.linkage_day));
        return convertView;
    }

    private class ViewHolder {
        ImageView ivPic;
        TextView tvName;
        TextView tvTime;
        TextView tvDays;
    }
}
