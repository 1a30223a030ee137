/*
 * Splits a room list screen into a view that shows a list, listeners and an empty state, and a
 * presenter that builds the refresh layout, adds or loads rooms and handles EventMessage events.
 */
package com.BRIRARO.jishismart.contract;

import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.view.Fragment.RoomsFragment;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;

/**
 * 项目名:      房间的契约类
 * <p/>
 * 包名:      com.BRIRARO.jishismart.contract
 */
public  interface RoomContract {
    interface View{
        /**
         * Lets the presenter reach a RoomsFragment through the view.
         */
        RoomsFragment getRoomsFragment();
        void    showEmpty();
        void    hideEmpty();
        void    setListAdapter(ListAdapter listAdapter);
        void    setOnRefreshListener(PullToRefreshLayout.OnRefreshListener onRefreshListener);
        void    setOnItemClickListener (AdapterView.OnItemClickListener onItemClickListener);
        void    refreshDone();
    }

    interface Presenter{
        void    initRefreshLayout();

        void    handleEventMessage(EventMessage message);

        void    addRoom();
        void    initRoom();
        /**
         * Takes an int resource id, so callers pass a resource reference rather than image data.
         */
        void restorePic(int resId);
    }
}
