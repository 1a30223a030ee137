/*
 * Covers a list with pull-to-refresh. The presenter sets up refresh, gathers Wi-Fi data and adds a
 * camera from MAC, password, work, AP, channel and stream number. The view loads data, takes the
 * adapter and click listener, and toggles the empty state.
 */
package com.BRIRARO.jishismart.contract;

import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.BRIRARO.jishismart.widget.PullToRefreshLayout;

public interface ByApHotContract {

    interface View {
        void getData();

        void setListAdapter(ListAdapter adapter);

        void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener);

        void showEmpty();

        void hideEmpty();

        void refreshDone();

        void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener onRefreshListener);
    }

    interface Presenter {

        void initRefreshLayout();

        void wifiData();

        void addCamera(String mac, String psw, int work, String ap, int channel, int streamNum);
    }
}
