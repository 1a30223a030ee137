/*
 * Drives an alert list with pull-to-refresh. The presenter builds the AlertAdapter and listeners
 * and hands them to the view, loads alerts with a history flag, and can re-sort the list by alert
 * type. It then tells the view when a refresh or a load is done, and whether to show the empty
 * state.
 */
package com.BRIRARO.jishismart.contract;

import android.widget.AdapterView;

import com.BRIRARO.jishismart.adapter.AlertAdapter;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;

public interface AlertContract {

    interface View {
        void setAdapter(AlertAdapter adapter);

        void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener);

        void showEmpty();

        void hideEmpty();

        void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener onRefreshListener);

        void refreshDone();

        void loadDone();
    }

    interface Presenter {
        void initAlert();

        void initOnItemClickListener();

        void refreshMain();

        void notifyEmpty();

        void initOnRefreshListener();

        void getAlert(boolean history);

        /**
         * 根据告警类型对列表重新排序
         *
         * @param type 告警类型
         */
        void sortListByType(int type);

    }
}
