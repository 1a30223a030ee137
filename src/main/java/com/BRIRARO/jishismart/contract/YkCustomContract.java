/*
 * Pairs a grid view backed by YKCustomGridAdapter, with online, offline and empty states, and a
 * presenter that loads entries by an int type, refreshes online status, builds click and
 * long-click listeners and registers with EventBus.
 */
package com.BRIRARO.jishismart.contract;

import android.widget.AdapterView;

import com.BRIRARO.jishismart.adapter.YKCustomGridAdapter;

/**
 * 项目名:      YkCustomAcitynt
 * <p/>
 * 包名:      com.BRIRARO.jishismart.contract
 */
public  interface YkCustomContract {
    interface View{
        void setGridAdapter(YKCustomGridAdapter adapter);
        void setOnline();
        void setOffline();
        void hideEmpty();
        void showEmpty();

        void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener);
        void setOnItemLongClickListerer(AdapterView.OnItemLongClickListener itemLongClickListerer);
    }
    interface Presenter{
        void    initYKCustom(int type);
        void    refreshYKOnline();
        void    initOnItemClickListener();
        void initOnItemLongClickListener();
        void registerEventBus();
        void unregisterEventBus();
    }
}
