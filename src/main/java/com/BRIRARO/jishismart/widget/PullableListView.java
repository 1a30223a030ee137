package com.BRIRARO.jishismart.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView inside a PullToRefreshLayout. It tells the layout whether a pull may start: pulling
 * down only when enabled and the list shows its first row at the top, pulling up only when enabled
 * and the last row is fully shown. Both are off until the screen turns them on.
 */
public class PullableListView extends ListView {

    private boolean pullDown = false;
    private boolean pullUp = false;

    public PullableListView(Context context) {
        super(context);
    }

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPullDown(boolean pullDown) {
        this.pullDown = pullDown;
    }

    public void setPullUp(boolean pullUp) {
        this.pullUp = pullUp;
    }

    public boolean canPullDown() {
        if (!pullDown) {
            return false;
        }
        if (getCount() == 0) {
            return true;
        }
        return getFirstVisiblePosition() == 0 && getChildAt(0) != null
                && getChildAt(0).getTop() >= getPaddingTop();
    }

    public boolean canPullUp() {
        if (!pullUp) {
            return false;
        }
        if (getCount() == 0) {
            return true;
        }
        int last = getLastVisiblePosition();
        if (last != getCount() - 1) {
            return false;
        }
        android.view.View lastChild = getChildAt(last - getFirstVisiblePosition());
        return lastChild != null && lastChild.getBottom() <= getHeight() - getPaddingBottom();
    }
}
