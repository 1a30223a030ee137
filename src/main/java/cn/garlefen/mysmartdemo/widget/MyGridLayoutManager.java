/*
 * A plain grid layout manager with the given span count, adding nothing to GridLayoutManager.
 */
package cn.garlefen.mysmartdemo.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * 门铃模块网格列表用的GridLayoutManager
 */
public class MyGridLayoutManager extends GridLayoutManager {

    public MyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
