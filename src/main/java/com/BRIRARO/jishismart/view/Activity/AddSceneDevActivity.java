/*
 * Lets the user pick devices for a scene through a grid and two galleries, one for open and one
 * for close. The presenter supplies their adapters and click listeners through the view methods
 * and toggles tvEmpty via showEmpty and hideEmpty. Save calls updateScene or addScene depending on
 * the intent's "isupdate" extra. In onCreate, views are bound before the presenter's getIntent and
 * initDevice run, in that order. onDestroy clears the presenter's update thread before the
 * activity itself is torn down.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.SimpleDevAdapter;
import com.BRIRARO.jishismart.contract.AddSceneDevContract;
import com.BRIRARO.jishismart.presenter.AddSceneDevPresenter;

public class AddSceneDevActivity extends BaseActivity implements AddSceneDevContract.View, View.OnClickListener {
    public boolean isupdate;
    private GridView gvSceneDev;
    private Gallery galleryClose, galleryOpen;
    private TextView tvEmpty;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new AddSceneDevPresenter());
        setContentView(R.layout.activity_add_scene_dev);
        // Decides which presenter call Save makes.
        isupdate = getIntent().getBooleanExtra("isupdate", false);
        initUI();
        // Intent data is handed to the presenter before initDevice builds the device lists.
        getPresenter().getIntent();
        getPresenter().initDevice();
    }

    private void initUI() {
        gvSceneDev = (GridView) findViewById(R.id.gvSceneDev);
        galleryClose = (Gallery) findViewById(R.id.galleryClose);
        galleryOpen = (Gallery) findViewById(R.id.galleryOpen);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.btnSave:
                // Editing an existing scene goes through updateScene, and a new scene goes through
                // addScene.
                if (isupdate) {
                    getPresenter().updateScene();
                } else {
                    getPresenter().addScene();
                }
                break;
        }
    }

    @Override
    public void setGridViewAdapter(SimpleDevAdapter sceneDevAdapter) {
        gvSceneDev.setAdapter(sceneDevAdapter);
    }

    @Override
    public void setGridViewOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        gvSceneDev.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void setOpenAdapter(SimpleDevAdapter sceneDevAdapter) {
        galleryOpen.setAdapter(sceneDevAdapter);
    }

    @Override
    public void setOpenOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        galleryOpen.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void setCloseAdapter(SimpleDevAdapter sceneDevAdapter) {
        galleryClose.setAdapter(sceneDevAdapter);
    }

    @Override
    public void setCloseOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        galleryClose.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public AddSceneDevPresenter getPresenter() {
        return (AddSceneDevPresenter)super.getPresenter();
    }

    @Override
    public void showEmpty() {
        tvEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmpty() {
        tvEmpty.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Clears the presenter's update-scene thread reference before super.onDestroy runs.
        getPresenter().setUpdateSceneThread(null);
        super.onDestroy();
    }
}
