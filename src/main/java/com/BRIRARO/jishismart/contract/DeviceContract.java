/*
 * Covers a gateway list with pull-to-refresh. The presenter registers with the event bus, sets up
 * the refresh layout, loads and refreshes gateways and reports emptiness. The view takes the list
 * adapter, click and refresh listeners, and a refresh-done signal.
 */
package com.BRIRARO.jishismart.contract;

import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.BRIRARO.jishismart.widget.PullToRefreshLayout;

public interface DeviceContract {

    interface View {

        void setListAdapter(ListAdapter adapter);

        void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener);

        void showEmpty();

        void hideEmpty();

        void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener onRefreshListener);

        void refreshDone();
    }

    interface Presenter {
        /**
         * Each registration should be matched by unregisterEventBus, so events stop arriving once
         * the screen is gone.
         */
        void registerEventBus();

        void unregisterEventBus();

        void initRefreshLayout();

        void initGateway();

        void notifyEmpty();

        void refreshGateway();
    }
}
