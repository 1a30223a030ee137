/*
 * A plain vertical linear layout manager, adding nothing to LinearLayoutManager.
 */
package cn.garlefen.mysmartdemo.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * 门铃模块竖直列表用的LinearLayoutManager
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context) {
        super(context);
    }
}
