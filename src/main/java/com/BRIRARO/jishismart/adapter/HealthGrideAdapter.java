package com.BRIRARO.jishismart.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;

import java.util.ArrayList;

/**
 * Table of health readings shown in a grid: the list holds the cells row by row, the first row
 * being the column titles (the presenter sets the grid's column count to match), so the cells of
 * the first row are drawn in bold.
 */
public class HealthGrideAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> datas;

    public HealthGrideAdapter(Context context, ArrayList<String> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public String getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gv_health_item, parent, false);
        }
        TextView tvCell = (TextView) convertView.findViewById(R.id.tvHealthCell);
        tvCell.setText(datas.get(position));
        int columns = parent instanceof GridView ? ((GridView) parent).getNumColumns() : 1;
        tvCell.setTypeface(null, position < columns ? Typeface.BOLD : Typeface.NORMAL);
        return convertView;
    }
}
