/*
 * Links a scene-creation screen to its presenter. The presenter builds the scene list and gives
 * the view an adapter, a click listener and the current picture, then adds a scene by name.
 */
package com.BRIRARO.jishismart.contract;

import android.widget.AdapterView;

import com.BRIRARO.jishismart.adapter.AddSceneAdapter;

public interface AddSceneContract {

    interface View {
        void setCurrentPic(int pic);

        void setAdapter(AddSceneAdapter adapter);

        void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener);
    }

    interface Presenter {
        void initScene();

        void addScene(String name);

    }
}
