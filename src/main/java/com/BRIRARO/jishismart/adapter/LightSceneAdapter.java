/*
 * Binds an array of drawable resource ids to a grid, one image per cell. The array reference is
 * kept as given.
 */
package com.BRIRARO.jishismart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.BRIRARO.jishismart.R;

/**
 * Grid of the light scenes, one picture each; position i is scene i.
 */
public class LightSceneAdapter extends BaseAdapter {

    private Context context;
    private int[] pics;

    public LightSceneAdapter(Context context, int[] pics) {
        this.context = context;
        this.pics = pics;
    }

    @Override
    public int getCount() {
        // A null array gives an empty grid instead of a crash.
        return pics == null ? 0 : pics.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the resource id at the position, boxed as an Integer.
        return pics[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The image is set on every bind, reused view or not, because convertView may still show
        // another scene's picture.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gv_light_scene_item, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.ivLightScenePic)).setImageResource(pics[position]);
        return convertView;
    }
}
