/*
 * Lists the families held by the FamilyManager singleton and highlights the one whose isCheck is
 * true. Its familyList is read on every call, so the count and rows follow that shared list.
 */
package com.BRIRARO.jishismart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;

public class FamilyAdapter extends BaseAdapter {

    private Context context;
    public FamilyAdapter(Context context){
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        return position + 1;
    }

    @Override
    public FamilyModel getItem(int position) {
        return FamilyManager.getFamilyManager().familyList.get(position);
    }

    @Override
    public int getCount() {
        return FamilyManager.getFamilyManager().familyList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        // A new row is inflated on every call, so convertView is never reused and no holder is
        // stored as a tag.
        convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_family, parent, false);
        viewHolder.tvFamily = (TextView) convertView.findViewById(R.id.tvFamily);

        FamilyModel familyModel = getItem(position);

        // The checked family gets a solid colour background. The others get the list item
        // selector, which is set again on each call.
        if( familyModel.isCheck == true) {
            viewHolder.tvFamily.setBackground(context.getResources().getDrawable(R.color.dialog_positive_button));
        } else {
            viewHolder.tvFamily.setBackground(context.getResources().getDrawable(R.drawable.selector_lv_family_item));
        }

        viewHolder.tvFamily.setText(familyModel.name);
        return convertView;
    }

    private class ViewHolder {
        TextView tvFamily;
    }
}
