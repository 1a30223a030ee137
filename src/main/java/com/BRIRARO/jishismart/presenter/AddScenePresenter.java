/*
 * Runs the first step of adding or editing a scene: the user picks a picture from a grid and
 * enters a name. The picture is kept as a one-based number and appended to the name. The combined
 * name is passed on to AddSceneDevActivity for device selection. In update mode the current
 * scene's stored picture is preselected.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.adapter.AddSceneAdapter;
import com.BRIRARO.jishismart.contract.AddSceneContract;
import com.BRIRARO.jishismart.model.manager.SceneManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.view.Activity.AddSceneActivity;
import com.BRIRARO.jishismart.view.Activity.AddSceneDevActivity;

import org.greenrobot.eventbus.EventBus;

public class AddScenePresenter extends BasePresenter implements AddSceneContract.Presenter {

    /**
     * Holds the picture as one-based (grid position + 1); it stays 0 until a picture is chosen.
     */
    private int currentScenePic;

    @Override
    public AddSceneActivity getView() {
        return (AddSceneActivity) super.getView();
    }

    @Override
    public void initScene() {
        //设置gridview的导航（适配器）
        AddSceneAdapter addSceneAdapter = new AddSceneAdapter(getView());
        getView().setAdapter(addSceneAdapter);

        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setCurrentScenePic(position); //传入场景图片的下标
            }
        };
       //gridview添加点击事件
        getView().setOnItemClickListener(onItemClickListener);
        //事件推送刷新场景列表
        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_SCENCE"));
        // Preselects the edited scene's picture, so saving without a new choice keeps it.
        if (getView().isupdate) {
            int picIndex = SceneManager.getSceneManager().getCurrentSceneModel().pic;
            setCurrentScenePic(picIndex);
        }
    }

    private void setCurrentScenePic(int picIndex) {
        getView().setCurrentPic(SceneManager.getSceneManager().getPicId(picIndex));
        // Position 0 becomes 1, and a stored pic of 2 becomes 3, which matches the "name_(pic+1)"
        // check in AddSceneDevPresenter.updateScene.
        currentScenePic = picIndex + 1;
    }

    @Override
    public void addScene(String name) {
        // For example, name "Home" with grid position 2 gives "Home_3".
        String sceneName = name + "_" + currentScenePic;  //场景名字 + 图片序号
        Intent intent = new Intent(getView(), AddSceneDevActivity.class); //切换界面
        intent.putExtra("sceneName", sceneName);
        intent.putExtra("isupdate", getView().isupdate);
        getView().startActivity(intent);
        // This screen is finished so going back from device selection does not return to it.
        getView().finish();
    }
}
