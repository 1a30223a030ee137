/*
 * Backs a grid of tiles that mixes DeviceModel and YKModel items in one list. The constructor and
 * setData drop DeviceModel entries of type "key4", append all YKModel entries and keep a copy of
 * that load order. They then call sortData until a pass moves nothing, which places each item that
 * has a usable saved position. getView draws tiles from the flags set by the setters, and moveItem
 * reorders the display list during drag.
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
import com.BRIRARO.jishismart.model.SensorDM;
import com.BRIRARO.jishismart.model.YKModel;
import com.BRIRARO.jishismart.model.manager.DeviceManager;
import com.BRIRARO.jishismart.model.manager.YKManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceAdapter extends BaseAdapter {

    private Context context;
    private final String TAG = "JSHouse";
    private boolean isDeleting;
    private boolean showNetStatus;
    private boolean useSelector;
    private boolean showBtnAdd;
    private boolean showAlert;

    /**
     * Order shown on screen. getData hands out this same list, so changes a caller makes to it
     * appear on the next redraw.
     */
    private List<Object> listDevice = new ArrayList<>();
    /**
     * Items in load order, before sortData or moveItem touched the display list. Only the
     * constructor and setData write it, and restoreItem copies it back.
     */
    private List<Object> sparelistDevice = new ArrayList<>();

    public List<Object> getData(){
        return listDevice;
    }

    public DeviceAdapter(Context context, List<DeviceModel> mlistDevice, List<YKModel> listYK) {
        this.context = context;

        for(DeviceModel deviceModel : mlistDevice){
            if(!deviceModel.type.equals("key4")){
                listDevice.add(deviceModel);
                sparelistDevice.add(deviceModel);
            }
        }

        for(YKModel ykModel : listYK){
            listDevice.add(ykModel);
            sparelistDevice.add(ykModel);
        }

       // isFinsh is already false here because field initializers run before the constructor body,
       // even though the field is declared further down.
       while (!isFinsh){
           sortData();
       }
    }

    @Override
    public long getItemId(int position) {
        return position + 1;
    }

    @Override
    public Object getItem(int position) {
        return listDevice.get(position);
    }

    @Override
    public int getCount() {
        return listDevice.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are recycled, so each branch below sets the visibility of every overlay view. A
        // value left unset would carry over from the previous tile.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.gv_devices_item,parent , false);
            viewHolder = new ViewHolder();
            viewHolder.ivDelete = (ImageView)convertView.findViewById(R.id.ivDelete);
            viewHolder.ivDevice = (ImageView)convertView.findViewById(R.id.ivDevice);
            viewHolder.ivOffline = (ImageView)convertView.findViewById(R.id.ivOffline);
            viewHolder.tvDeviceName = (TextView)convertView.findViewById(R.id.tvDeviceName);
            viewHolder.ivAlert = (ImageView)convertView.findViewById(R.id.ivAlert);
            viewHolder.ivBan = (ImageView)convertView.findViewById(R.id.ivBan);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        Object o = getItem(position);
        if(o instanceof DeviceModel){
            DeviceModel deviceModel = (DeviceModel)o;

            viewHolder.tvDeviceName.setVisibility(View.VISIBLE);

            if(useSelector){
                viewHolder.ivDevice.setImageResource(DeviceManager.getDeviceManager().getDevSelector(deviceModel.type,deviceModel.value,deviceModel.lightIndex));
            }else {
                viewHolder.ivDevice.setImageResource(DeviceManager.getDeviceManager().getDevPicture(deviceModel.type,deviceModel.value,deviceModel.lightIndex));
            }

            viewHolder.tvDeviceName.setText(deviceModel.name);

            if (isDeleting) {
                viewHolder.ivDelete.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ivDelete.setVisibility(View.GONE);
            }
            
            if (showNetStatus) {
                // A device is shown online only when both it and its gateway report 1, so gateway
                // must be set whenever showNetStatus is on.
                if (deviceModel.online == 1 && deviceModel.gateway.online == 1) {
                    viewHolder.ivOffline.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.ivOffline.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.ivOffline.setVisibility(View.INVISIBLE);
            }

            // Reset first so a recycled tile never keeps an earlier alert. It is shown again only
            // for a sensor with alert == 1.
            viewHolder.ivAlert.setVisibility(View.GONE);

            if (showAlert && DeviceManager.getDeviceManager().isAlertSensor(deviceModel.type)) {
                // The cast assumes every type accepted by isAlertSensor is stored as a SensorDM.
                SensorDM sensorDM = (SensorDM) deviceModel;
                if (sensorDM.alert == 1) {
                    viewHolder.ivAlert.setVisibility(View.VISIBLE);
                }
            }

            viewHolder.ivBan.setVisibility(View.GONE);

        } else if(o instanceof YKModel){
            YKModel ykModel = (YKModel) o;

            viewHolder.tvDeviceName.setVisibility(View.VISIBLE);
            viewHolder.tvDeviceName.setText(ykModel.name);
            viewHolder.ivDevice.setImageResource(YKManager.getykManager().getYKPicByType(ykModel.type));

            viewHolder.ivBan.setVisibility(View.GONE);
            if (isDeleting) {
                viewHolder.ivDelete.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ivDelete.setVisibility(View.GONE);
            }
            if (showNetStatus) {
                if (ykModel.online) {
                    viewHolder.ivOffline.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.ivOffline.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.ivOffline.setVisibility(View.INVISIBLE);
            }
            viewHolder.ivAlert.setVisibility(View.GONE);
        } else {
            // Any other object can only enter through the list returned by getData. It is drawn as
            // the add button, with no name, badges or background.
            viewHolder.tvDeviceName.setVisibility(View.GONE);
            viewHolder.ivOffline.setVisibility(View.INVISIBLE);
            viewHolder.ivDevice.setImageResource(R.drawable.selector_btn_add);
            viewHolder.ivDevice.setBackgroundResource(0);

            viewHolder.ivAlert.setVisibility(View.GONE);
            viewHolder.ivBan.setVisibility(View.GONE);
            viewHolder.ivDelete.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Moves the item at start to end and shifts the items between by one toward the gap, as
     * remove(start) then add(end) would. Example: with [a,b,c,d], start 0 and end 2, c is saved
     * and a is put at 2, giving [a,b,a,d]. The loop then slides b and c left to give [b,c,a,d].
     * Start 3 and end 1 turn [a,b,c,d] into [a,d,b,c]. When start equals end, nothing changes.
     * Both indexes must be inside the list.
     */
    public void moveItem(int start, int end) {
        List<Object> tmpList = new ArrayList<Object>();
        if (start < end) {
            tmpList.clear();
            for (Object s : listDevice) {
                tmpList.add(s);
            }
            Object endMirror = tmpList.get(end);
            tmpList.remove(end);
            tmpList.add(end, getItem(start));
            for (int i = start + 1; i <= end; i++) {
                tmpList.remove(i-1);
                if((i) != end){
                    // getItem still reads the untouched listDevice, so these are the original
                    // neighbours, not values already shifted in tmpList.
                    tmpList.add(i-1,getItem(i));
                }else {
                    tmpList.add(i-1,endMirror);
                }
            }
        } else {
            tmpList.clear();
            for (Object s : listDevice) {
                tmpList.add(s);
            }
            Object startMirror = tmpList.get(end);
            tmpList.remove(end);
            tmpList.add(end, getItem(start));
            for (int i = start-1; i >= end; i--) {
                tmpList.remove(i + 1);
                if((i) != start){
                    tmpList.add(i+1,getItem(i));
                }else {
                    tmpList.add(i+1,startMirror);
                }
            }
        }
        listDevice.clear();
        listDevice.addAll(tmpList);
        notifyDataSetChanged();
    }

    public void setDeleting(boolean isDeleting) {
        this.isDeleting = isDeleting;
        notifyDataSetChanged();
    }

    public boolean isDeleting() {
        return this.isDeleting;
    }

    /**
     * Unlike setDeleting and setUseSelector, this setter and the next two do not refresh, so the
     * change shows at the next redraw.
     */
    public void setShowNetStatus(boolean showStatus) {
        this.showNetStatus = showStatus;
    }

    public void setShowBtnAdd(boolean show) {
        this.showBtnAdd = show;
    }

    public void setShowAlert(boolean showAlert) {
        this.showAlert = showAlert;
    }

    public void setUseSelector(boolean useSelector) {
        this.useSelector = useSelector;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        private ImageView ivDelete;
        private ImageView ivDevice;
        private ImageView ivOffline;
        private TextView tvDeviceName;
        private ImageView ivAlert;
        private ImageView ivBan;
    }

    public void setData(List<DeviceModel> devices,List<YKModel> yk) {
        listDevice.clear();
        sparelistDevice.clear();
        // Reset so the sort loop below runs again for the new data.
        isFinsh = false;
        for(DeviceModel deviceModel : devices){
            if(!deviceModel.type.equals("key4")){
                listDevice.add(deviceModel);
                sparelistDevice.add(deviceModel);
            }
        }

        for(YKModel ykModel : yk){
            listDevice.add(ykModel);
            sparelistDevice.add(ykModel);
        }
        while (!isFinsh){
            sortData();
        }
    }

    /**
     * Set by sortData when a whole pass made no swap. The constructor and setData loop until it is
     * true.
     */
    private boolean isFinsh = false;

    // One pass that swaps items toward their saved positions; marks finished when no swap was needed
    public void sortData(){
        boolean isover = true;
        // An item moves only when its saved position is not -1 and lies inside the list. It must
        // also differ from the item's current index, and the slot there must not already hold the
        // item saved for it. Any item that is not a DeviceModel is read as a YKModel.
        // Collections.swap only replaces elements, so the size stays fixed while this loop walks
        // the list. Example: the first pass turns [A(2), B(-1), C(0)] into [C, B, A]. The second
        // pass moves nothing and ends the sort.
        for(Object obj : listDevice){
            if(obj instanceof DeviceModel){
                if(((DeviceModel) obj).getDevPosition() != -1 && ((DeviceModel) obj).getDevPosition() < listDevice.size() && listDevice.indexOf(obj) != ((DeviceModel) obj).getDevPosition() && !isSettled(((DeviceModel) obj).getDevPosition())){
                    isover = false;
                    // After a swap the target slot holds its own item, and a settled slot is never
                    // swapped out. So each swap adds a settled slot and the sort ends, as long as
                    // indexOf finds the item itself.
                    Collections.swap(listDevice,listDevice.indexOf(obj),((DeviceModel) obj).getDevPosition());
                }
            }else {
                if(((YKModel) obj).getYKPosition() != -1 && ((YKModel) obj).getYKPosition() < listDevice.size() && listDevice.indexOf(obj) != ((YKModel) obj).getYKPosition() && !isSettled(((YKModel) obj).getYKPosition())){
                    isover = false;
                    Collections.swap(listDevice,listDevice.indexOf(obj),((YKModel) obj).getYKPosition());
                }
            }

        }

        if(isover){
            isFinsh = true;
        }
    }

    // True when the item at pos already sits at its own saved position, so it is not displaced
    private boolean isSettled(int pos) {
        Object at = listDevice.get(pos);
        // Objects of neither model type count as having no saved position.
        int saved = at instanceof DeviceModel ? ((DeviceModel) at).getDevPosition()
                : (at instanceof YKModel ? ((YKModel) at).getYKPosition() : -1);
        return saved == pos;
    }

    public void restoreItem() {
        listDevice.clear();
        listDevice.addAll(sparelistDevice);
        notifyDataSetChanged();
    }

    public void clear() {
        // Only the display list is emptied. sparelistDevice keeps its items, so restoreItem can
        // bring them back.
        listDevice.clear();
        notifyDataSetChanged();
    }
}
