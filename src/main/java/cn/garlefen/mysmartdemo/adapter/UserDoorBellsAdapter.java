/*
 * Fills each doorbell row with the device name and alias, plus an online or offline label. Offline
 * rows use grey text and online rows use blue text. Each time a row is converted, the doorbell is
 * also passed to an optional OnDeviceUpdateListener.
 */
package cn.garlefen.mysmartdemo.adapter;

import android.content.Context;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.adapter.base.HeadCommonAdapter;
import cn.garlefen.mysmartdemo.adapter.base.ViewHolder;
import cn.garlefen.mysmartdemo.bean.DoorBellBean;

import java.util.List;

public class UserDoorBellsAdapter extends HeadCommonAdapter<DoorBellBean> {
    private Context mContext;
    private OnDeviceUpdateListener mListener;

    public void setOnDeviceUpdateListener(OnDeviceUpdateListener listener) {
        mListener = listener;
    }

    public UserDoorBellsAdapter(Context context, int layoutId, List<DoorBellBean> datas) {
        super(context, layoutId, datas);
        // Keeps the application context, which is used for strings and colours.
        mContext = context.getApplicationContext();
    }

    @Override
    protected void convert(ViewHolder holder, DoorBellBean doorBellBean, int position) {
        holder.setText(R.id.tv_id, doorBellBean.getDevice_name());
        holder.setText(R.id.tv_name, doorBellBean.getAlias());
        // An IsOnLine value of 0 shows the offline text in grey; any other value counts as online
        // and uses blue.
        if (doorBellBean.getIsOnLine() == 0) {
            holder.setText(R.id.tv_state, mContext.getString(R.string.string_underline));
            holder.setTextColor(R.id.tv_state, mContext.getResources().getColor(R.color.black_888888));
            holder.setTextColor(R.id.tv_name, mContext.getResources().getColor(R.color.black_888888));
            holder.setTextColor(R.id.tv_id, mContext.getResources().getColor(R.color.black_888888));
        } else {
            holder.setText(R.id.tv_state, mContext.getString(R.string.string_online));
            holder.setTextColor(R.id.tv_state, mContext.getResources().getColor(R.color.blue_091ff1));
            holder.setTextColor(R.id.tv_name, mContext.getResources().getColor(R.color.blue_091ff1));
            holder.setTextColor(R.id.tv_id, mContext.getResources().getColor(R.color.blue_091ff1));
        }
        // Runs on every conversion, so the listener is called again each time the row is rebound.
        if (mListener != null)
            mListener.updateDevice(doorBellBean);
    }

    public interface OnDeviceUpdateListener {
        public void updateDevice(DoorBellBean doorBellBean);
    }
}
