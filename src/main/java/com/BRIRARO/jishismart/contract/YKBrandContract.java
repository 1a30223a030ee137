/*
 * Pairs a brand list view with pull-to-refresh, item clicks, an empty state and a SlideBar letter
 * index, and a presenter that builds the refresh layout, list data and listeners for these.
 */
package com.BRIRARO.jishismart.contract;

import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.SlideBar;

/**
 * 项目名:      YKBrand的契约类
 * <p/>
 * YKBrandActivity          包名:      com.BRIRARO.jishismart.contract
 */
public  interface YKBrandContract {
    interface View{
        void setOnRefreshListener(PullToRefreshLayout.OnRefreshListener refreshListener);
        void refreshDone();
        void showEmpty();
        void hideEmpty();
        void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener);
        void setListAdapter(ListAdapter listAdapter);
        /**
         * Receives the SlideBar letter-touch callback that initOnTouchLetter is shaped to build.
         */
        void setOnTouchLetterChangeListenner(SlideBar.OnTouchLetterChangeListenner touchLetterChangeListenner);
    }
    interface Presenter{
        void    initRefreshLayout();
        void    initYK();
        void    initOnTouchLetter();

        void notifyEmpty();

        /**
         * Builds the item click handler for a given int type.
         */
        void initOnItemClickListener(int type) ;
    }
}
