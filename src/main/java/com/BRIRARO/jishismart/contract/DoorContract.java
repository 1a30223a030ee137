/*
 * Covers a list with pull-to-refresh. The presenter sets up the refresh layout and loads data, and
 * a boolean tells whether the load is a refresh. The view takes the adapter and click listener,
 * toggles the empty state and ends refreshing.
 */
package com.BRIRARO.jishismart.contract;

import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.BRIRARO.jishismart.widget.PullToRefreshLayout;

public interface DoorContract {

    interface View {
        void setListAdapter(ListAdapter adapter);

        void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener);

        void showEmpty();

        void hideEmpty();

        void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener onRefreshListener);

        void refreshDone();
    }

    interface Presenter {

        void initData(boolean refresh);

        void initRefreshLayout();
    }
}
