/*
 * Splits a message list screen into a view that only takes an adapter, listeners and empty-state
 * or refresh-done signals, and a presenter that builds those pieces and refreshes family and main
 * data.
 */
package com.BRIRARO.jishismart.contract;

import android.widget.AdapterView;

import com.BRIRARO.jishismart.adapter.MessageAdapter;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;

/**
 * 项目名:      消息界面的契约类
 * <p/>
 * 包名:      com.BRIRARO.jishismart.contract
 */
public  interface MessageContract {
    interface View{
        void setAdapter(MessageAdapter adapter);
        void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener refreshListener);
        void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener);

        /**
         * Tells the view that a pull-to-refresh cycle has finished.
         */
        void refreshDone();

        void showEmpty();

        void hideEmpty();
    }
    interface Presenter{
        void initMessage();
        void initOnRefreshListener();
        void initOnItemClickListener();


        void notifyEmpty();

        void refreshFamily();

        void refreshMain();
    }
}
