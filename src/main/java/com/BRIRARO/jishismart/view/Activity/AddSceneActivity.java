/*
 * Lets the user name a scene, either a new one or the current scene when the intent's "isupdate"
 * extra is true, and passes the name to the presenter's addScene. The presenter fills the picture
 * grid and preview through setAdapter, setCurrentPic and setOnItemClickListener. isupdate is read
 * before initUI because initUI uses it to retitle the screen and prefill the name from
 * SceneManager's current scene.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.AddSceneAdapter;
import com.BRIRARO.jishismart.contract.AddSceneContract;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.SceneManager;
import com.BRIRARO.jishismart.presenter.AddScenePresenter;
import com.BRIRARO.jishismart.util.Tools;

public class AddSceneActivity extends BaseActivity implements AddSceneContract.View, View.OnClickListener {

    private GridView gvAddScene;
    private ImageView ivPic;
    private EditText etSceneName;
    public boolean isupdate;
    private TextView add_scene_title_tv;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new AddScenePresenter());
        setContentView(R.layout.activity_add_scene);
        // Must be set before initUI, which branches on it.
        isupdate = getIntent().getBooleanExtra("isupdate",false);
        initUI();
        getPresenter().initScene();
    }

    private void initUI() {
        gvAddScene = (GridView) findViewById(R.id.gvAddScene);
        ivPic = (ImageView) findViewById(R.id.ivCurrentScenePic);
        etSceneName = (EditText) findViewById(R.id.etSceneName);
        add_scene_title_tv = (TextView) findViewById(R.id.add_scene_title_tv);
        if (isupdate){
            add_scene_title_tv.setText("修改情景");
            etSceneName.setText(SceneManager.getSceneManager().getCurrentSceneModel().name);
            // Places the cursor after the prefilled name.
            etSceneName.setSelection(SceneManager.getSceneManager().getCurrentSceneModel().name.length());
        }
        new Tools().setEditTextInhibitInputSpeChat(this, etSceneName);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.btnSave:
                // Trimming makes a whitespace-only name count as empty.
                String sceneName = etSceneName.getText().toString().trim();
                if ("".equals(sceneName)) {
                    etSceneName.setError(getString(R.string.usernick_empty));
                    break;
                } else {
                    //判断情景名是否已经存在
                    boolean isExit = false;
                    // Scans the current family's scenes for an exact name match. In add mode the
                    // first match shows an error and the break leaves only this loop.
                    for (int i = 0; i < FamilyManager.getFamilyManager().getCurrentFamily().scenes.size(); i++) {
                        SceneModel sceneModel = FamilyManager.getFamilyManager().getCurrentFamily().scenes.get(i);
                        if (sceneName.equals(sceneModel.getName())) {
                            isExit = true;
                            if (!isupdate) {
                                etSceneName.setError(getString(R.string.scene_name_same));
                                break;
                            }
                        }
                    }
                    // Net effect: a name not yet used is always passed on. A matching name is
                    // passed on only in update mode, and in add mode it only shows the error.
                    if (!isExit) {
                        getPresenter().addScene(sceneName);
                    }
                    if (isExit && isupdate) {
                        getPresenter().addScene(sceneName);
                    }
                    break;
                }
        }
    }

    @Override
    public AddScenePresenter getPresenter() {
        return (AddScenePresenter)super.getPresenter();
    }

    @Override
    public void setAdapter(AddSceneAdapter adapter) {
        gvAddScene.setAdapter(adapter);
    }

    @Override
    public void setCurrentPic(int id) {
        ivPic.setImageResource(id);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        gvAddScene.setOnItemClickListener(onItemClickListener);
    }

}
