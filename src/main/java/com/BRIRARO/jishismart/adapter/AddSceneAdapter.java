/*
 * Adapter for a grid whose size and pictures are read from SceneManager on each call. Each cell's
 * image switches between the getPressPicId and getUPicId pictures while it is pressed.
 */
package com.BRIRARO.jishismart.adapter;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.manager.SceneManager;

/**
 * Grid of the scene pictures to choose from when adding or editing a scene: position i is
 * picture i of SceneManager, drawn with its plain icon and its pressed icon while touched.
 */
public class AddSceneAdapter extends BaseAdapter {

    private Context context;

    public AddSceneAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return SceneManager.getSceneManager().getLength();
    }

    @Override
    public Object getItem(int position) {
        // The item is the picture id from getUPicId, not a scene object.
        return SceneManager.getSceneManager().getUPicId(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gv_add_scene_item, parent, false);
        }
        ImageView ivPic = (ImageView) convertView.findViewById(R.id.ivAddScenePic);
        // A new drawable is built on every bind, since a recycled cell may have shown another
        // position.
        StateListDrawable drawable = new StateListDrawable();
        // The pressed state goes first because a StateListDrawable uses the first matching entry,
        // and the empty state set matches everything. In the other order the pressed picture would
        // never show.
        drawable.addState(new int[]{android.R.attr.state_pressed},
                context.getResources().getDrawable(SceneManager.getSceneManager().getPressPicId(position)));
        drawable.addState(new int[]{},
                context.getResources().getDrawable(SceneManager.getSceneManager().getUPicId(position)));
        ivPic.setImageDrawable(drawable);
        return convertView;
    }
}
