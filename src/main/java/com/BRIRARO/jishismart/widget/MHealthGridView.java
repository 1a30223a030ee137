package com.BRIRARO.jishismart.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of health readings inside a ScrollView: it measures itself as tall as all its rows, so the
 * surrounding ScrollView scrolls it and no row is cut off.
 */
public class MHealthGridView extends GridView {

    public MHealthGridView(Context context) {
        super(context);
    }

    public MHealthGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MHealthGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
