/*
 * Covers a camera list with pull-to-refresh. The presenter registers and unregisters a broadcast,
 * which callers should pair around the screen's life. It also loads and refreshes cameras and
 * reports emptiness. The view takes the adapter and listeners, and a refresh-done signal.
 */
package com.BRIRARO.jishismart.contract;

import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.BRIRARO.jishismart.widget.PullToRefreshLayout;

public interface CameraContract {

    interface View {
        void setListAdapter(ListAdapter adapter);

        void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener);

        void showEmpty();

        void hideEmpty();

        void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener onRefreshListener);

        void refreshDone();
    }

    interface Presenter {
        void registerBroadcast();

        void unregisterBroadcast();

        void initCamera();

        void initRefreshLayout();

        void refreshCamera();

        void notifyEmpty();
    }
}
