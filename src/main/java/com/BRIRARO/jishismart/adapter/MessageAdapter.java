/*
 * Shows two kinds of message in one list: invitation messages first, then removal-from-family
 * messages. They are read from two caller-owned lists that are indexed as if joined end to end.
 * getCount and getItem map a row position onto one list or the other. getItemViewType reads the
 * item's own type field, and getView picks one of two row layouts and holder classes from that
 * type. The remove methods and setList change the lists and then call notifyDataSetChanged so the
 * list view rebinds.
 */
package com.BRIRARO.jishismart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.BaseMessageModel;
import com.BRIRARO.jishismart.model.InviteMessageModel;
import com.BRIRARO.jishismart.model.RemoveMessageModel;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
    private Context context;
    /**
     * Both lists are the caller's own objects, not copies, so removeInvite and removeRemove also
     * shrink the lists the caller passed in.
     */
    private List<InviteMessageModel> listData=new ArrayList<>();
    private List<RemoveMessageModel> listRemove=new ArrayList<>();
    /**
     * Must match the number of distinct type values; getView handles only types 0 and 1.
     */
    private final int TYPE_SIZE=2;
     public MessageAdapter(Context context, List<InviteMessageModel> listData,List<RemoveMessageModel> listRemove){
        this.context=context;
        this.listData=listData;
         this.listRemove=listRemove;

    }

    public void setList(List<InviteMessageModel> mList,List<RemoveMessageModel> listRemove) {
        this.listData = mList;
        this.listRemove =listRemove;
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_SIZE;
    }

    @Override
    public int getItemViewType(int position) {

// The item's type field decides the layout, so an invite item is expected to carry 0 and a removal
// item 1. getView casts by this value, not by which list the item came from.
return getItem(position).type;
    }

    @Override
    public int getCount() {
        return listData.size()+listRemove.size();
    }

    @Override
    public BaseMessageModel getItem(int position) {
        // Example: with 3 invites and 2 removals, position 2 gives listData.get(2) and position 4
        // gives listRemove.get(4 - 3), which is listRemove.get(1).
        return position<listData.size()?listData.get(position):listRemove.get(position-listData.size());
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder0 viewHolder0;
        ViewHolder1 viewHolder1;
        switch (getItemViewType(position)){
            case 0:
                // A recycled view comes from a row of the same view type, so its tag holds the
                // matching holder class.
                if (convertView == null) {
                    viewHolder0 = new ViewHolder0();
                    convertView = LayoutInflater.from(context).inflate(R.layout.message_item,null);
                    viewHolder0.message_name= (TextView) convertView.findViewById(R.id.message_name);
                    viewHolder0.message_time= (TextView) convertView.findViewById(R.id.message_time);
                    viewHolder0.message_statu= (TextView) convertView.findViewById(R.id.message_statu);
                    convertView.setTag(viewHolder0);

                }else{
                    viewHolder0 = (ViewHolder0) convertView.getTag();
                }
                InviteMessageModel model=(InviteMessageModel) getItem(position);
                viewHolder0.message_name.setText(model.getParent_name());
                viewHolder0.message_time.setText(model.getTime());
              // Status "-1" shows the refused text in red and "1" the agreed text in green; any
              // other status, including null, clears the text.
              if("-1".equals(model.getStatus())){
                  viewHolder0.message_statu.setText(context.getResources().getString(R.string.message_refuse));
                  viewHolder0.message_statu.setTextColor(context.getResources().getColor(R.color.menu_red));
              }else  if("1".equals(model.getStatus())){
                  viewHolder0.message_statu.setText(context.getResources().getString(R.string.message_agree));
                  viewHolder0.message_statu.setTextColor(context.getResources().getColor(R.color.menu_green));
              }else{
                  viewHolder0.message_statu.setText("");

              }

                break;
            case 1:
                if (convertView == null) {
                    viewHolder1 = new ViewHolder1();
                    convertView = LayoutInflater.from(context).inflate(R.layout.layout_remove_family,null);
                    viewHolder1.tvInfo =(TextView) convertView.findViewById(R.id.tvRemoveFamily);
                    convertView.setTag(viewHolder1);

                }else{
                    viewHolder1 = (ViewHolder1) convertView.getTag();
                }
                RemoveMessageModel removeModel = (RemoveMessageModel) getItem(position);
                // Shows a fixed Chinese sentence naming the family the user was removed from.
                viewHolder1.tvInfo.setText("您已经被移出家庭["+removeModel.familyName+"]");

                break;
        }
        return convertView;
    }
    class ViewHolder0 {
        private TextView message_name;
        private TextView message_time;
        private TextView message_statu;
    }
    class ViewHolder1 {
        private TextView tvInfo;

    }

    public void removeInvite(int id) {
        for (InviteMessageModel model : listData) {

            // Matches on id and removes only the first hit; the break right after remove ends the
            // for-each loop before its iterator would throw ConcurrentModificationException.
            if (model.id == id) {
                listData.remove(model);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void removeRemove(int id) {
        for (RemoveMessageModel model : listRemove) {

            // Same first-match removal as removeInvite, applied to the removal list.
            if (model.id == id) {
                listRemove.remove(model);
                notifyDataSetChanged();
                break;
            }
        }
    }
}
