/*
 * Lists the timers of the current family, reading them from FamilyManager on every call instead of
 * holding a list. It therefore shows whatever family is current when the list rebinds. Each row
 * shows the target scene or the target device with its on or off action. It also shows the run
 * time and the repeat days, which TimerManager turns into text.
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
import com.BRIRARO.jishismart.model.TimerModel;
import com.BRIRARO.jishismart.model.manager.DeviceManager;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.SceneManager;
import com.BRIRARO.jishismart.model.manager.TimerManager;

/**
 * 类作用：定时Adapter
 */

public class TimerAdapter extends BaseAdapter{
    private Context context;

    public TimerAdapter(Context context){
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        // Ids are one-based positions.
        return position+1;
    }

    @Override
    public TimerModel getItem(int position) {
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        // Returns null when no family is current; getCount reports 0 in that case, so the list
        // does not normally ask for items then.
        return familyModel != null ? familyModel.timers.get(position) : null;
    }

    @Override
    public int getCount() {
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        // With no current family the list is empty.
        return familyModel != null ? familyModel.timers.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_timer_item,parent,false);
            viewHolder = new ViewHolder();
            viewHolder.ivPic = (ImageView) convertView.findViewById(R.id.ivTimer);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            viewHolder.tvDays = (TextView) convertView.findViewById(R.id.tvDays);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TimerModel timerModel = getItem(position);
        if(timerModel!=null){
            // A timer may target a scene, a device, or both. When both are set, the device branch
            // runs second and its picture and name are the ones shown.
            if(timerModel.sceneModel != null){
                viewHolder.ivPic.setImageResource(SceneManager.getSceneManager().getPicId(timerModel.sceneModel.getPic()));
                viewHolder.tvName.setText(timerModel.sceneModel.getName());
            }
            if(timerModel.deviceModel != null){
                viewHolder.ivPic.setImageResource(DeviceManager.getDeviceManager().getDevPicture(timerModel.deviceModel.type,timerModel.deviceModel.value,timerModel.deviceModel.lightIndex));
                // A value of 1 puts the Chinese word for switching on before the device name; any
                // other value puts the word for switching off.
                viewHolder.tvName.setText((timerModel.value == 1 ? "打开" : "关闭")+timerModel.deviceModel.name);
            }
            viewHolder.tvTime.setText(timerModel.executeTime);
            // TimerManager turns the repeat value into readable day text.
            viewHolder.tvDays.setText(TimerManager.getTimerManager().getDays(timerModel.repeat));
        }

        return convertView;
    }



    private class ViewHolder{
        ImageView ivPic;
        TextView tvName;
        TextView tvTime;
        TextView tvDays;
    }

}
