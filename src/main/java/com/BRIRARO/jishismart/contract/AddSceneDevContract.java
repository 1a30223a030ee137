/*
 * Splits a scene's devices across an open list, a close list and a grid, each with its own
 * SimpleDevAdapter and click listener from the presenter. The view also toggles an empty state.
 * The presenter reads the intent, loads devices, and either adds or updates the scene, with the
 * update running on a thread it is handed.
 */
package com.BRIRARO.jishismart.contract;

import android.widget.AdapterView;

import com.BRIRARO.jishismart.adapter.SimpleDevAdapter;

public interface AddSceneDevContract {

    interface View {

        void setOpenAdapter(SimpleDevAdapter openAdapter);

        void setCloseAdapter(SimpleDevAdapter closeAdapter);

        void hideEmpty();

        void showEmpty();

        void setOpenOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener);

        void setCloseOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener);

        void setGridViewAdapter(SimpleDevAdapter gridViewAdapter);

        void setGridViewOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener);
    }

    interface Presenter {
        void initDevice();

        void addScene();

        void updateScene();

        void getIntent();


        void setUpdateSceneThread(Thread thread);
    }
}
