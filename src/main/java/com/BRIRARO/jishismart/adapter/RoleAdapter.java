/*
 * Binds a list of roles to rows that show the role name and mark a checked role with a highlight
 * background. Rows are recycled through a holder kept in the view tag.
 */
package com.BRIRARO.jishismart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.RoleModel;

import java.util.List;

public class RoleAdapter extends BaseAdapter {
    private Context context;
    private List<RoleModel> list;
    public RoleAdapter(Context context, List<RoleModel> list){
        this.context=context;
        this.list=list;
    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are one-based positions, so position 0 reports id 1.
        return position+1;
    }

    @Override
    public RoleModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_role_item,parent,
                    false);
            viewHolder = new ViewHolder();
            viewHolder.tvRoleName = (TextView) convertView.findViewById(R.id.tvRoleName);
            viewHolder.roles_ll = (LinearLayout) convertView.findViewById(R.id.roles_ll);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
       RoleModel roleModel=getItem(position);
        viewHolder.tvRoleName.setText(roleModel.name);
        // Both branches set a background, so a recycled row that was highlighted is reset when it
        // is bound to an unchecked role.
        if(roleModel.ischeck()){
            viewHolder.roles_ll.setBackgroundResource(R.color.health);
        }else{
            viewHolder.roles_ll.setBackground(context.getResources().getDrawable(R.drawable.rg_back));
        }
        return convertView;
    }

    /**
     * Caches the two child views so findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
        TextView tvRoleName;
        LinearLayout roles_ll;
    }
}
