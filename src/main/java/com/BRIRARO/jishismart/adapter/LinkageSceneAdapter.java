/*
 * Binds a list of BaseSceneModel to a grid. Each cell shows the picture SceneManager maps from
 * scene.pic, the scene name, and a check box set from isLinkageischeck. The list is held by
 * reference, so changes to it appear once the adapter redraws.
 */
package com.BRIRARO.jishismart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.BaseSceneModel;
import com.BRIRARO.jishismart.model.manager.SceneManager;

import java.util.List;

/**
 * Scenes offered to a linkage: picture, name and a tick that shows linkageischeck. The screen
 * flips the flag on a tap and redraws; the tick itself takes no touches.
 */
public class LinkageSceneAdapter extends BaseAdapter {

    private Context context;
    private List<BaseSceneModel> scenes;

    public LinkageSceneAdapter(Context context, List<BaseSceneModel> scenes) {
        this.context = context;
        this.scenes = scenes;
    }

    @Override
    public int getCount() {
        return scenes.size();
    }

    @Override
    public BaseSceneModel getItem(int position) {
        // Returns the model object held in the list itself, so changes to it show on the next
        // redraw.
        return scenes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gv_linkage_scene_item, parent, false);
        }
        // Every field is set on each bind because a recycled cell keeps the picture, name and tick
        // of the scene it last showed. SceneManager turns scene.pic into the resource given to the
        // image.
        BaseSceneModel scene = scenes.get(position);
        ((ImageView) convertView.findViewById(R.id.ivLinkageScenePic))
                .setImageResource(SceneManager.getSceneManager().getPicId(scene.pic));
        ((TextView) convertView.findViewById(R.id.tvLinkageSceneName)).setText(scene.name);
        ((CheckBox) convertView.findViewById(R.id.cbLinkageScene)).setChecked(scene.isLinkageischeck());
        return convertView;
    }
}
