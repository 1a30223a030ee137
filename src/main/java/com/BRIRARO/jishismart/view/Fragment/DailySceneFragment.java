/*
 * Shows a grid of light scenes and opens the detail screen for a tapped one. onCreateView runs
 * initData before initView, because the grid adapter is built from the picture list of the
 * LightSceneModel that initData creates.
 */
package com.BRIRARO.jishismart.view.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.LightSceneAdapter;
import com.BRIRARO.jishismart.model.LightSceneModel;
import com.BRIRARO.jishismart.view.Activity.LightSceneDetailActivity;

public class DailySceneFragment extends Fragment {
    private View v;
    private LightSceneModel sceneMode;
    private GridView scene_grid;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_scene_grid, container, false);
        // Must come first; initView reads sceneMode and would fail on null.
        initData();
        initView();
        return v;
    }

    public void initView() {
        scene_grid= (GridView) v.findViewById(R.id.scene_grid);
        // Each grid cell comes from one entry of the model's picture list.
        LightSceneAdapter adapter=new LightSceneAdapter(getActivity(), sceneMode.getPiclist());
        scene_grid.setAdapter(adapter);
        scene_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the tapped position is passed to the detail screen; no model object goes
                // with it.
                LightSceneDetailActivity.startSceneDetail(getActivity(),position);
            }
        });
    }

    public void initData() {
        sceneMode=new LightSceneModel();
    }
}
