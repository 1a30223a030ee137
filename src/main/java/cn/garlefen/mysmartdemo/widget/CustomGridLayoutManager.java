/*
 * A grid layout manager whose vertical scrolling can be switched off by a flag that starts on.
 */
package cn.garlefen.mysmartdemo.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * 可关闭竖直滚动的GridLayoutManager(嵌套在列表里时关闭)
 */
public class CustomGridLayoutManager extends GridLayoutManager {
    private boolean isScrollEnabled = true;

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public void setScrollEnable(boolean flag) {
        this.isScrollEnabled = flag;
    }

    @Override
    public boolean canScrollVertically() {
        // Both conditions must hold: with the flag off the RecyclerView never scrolls vertically,
        // and a horizontal grid stays vertically unscrollable either way.
        return isScrollEnabled && super.canScrollVertically();
    }
}
