package com.BRIRARO.jishismart.widget;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;

/**
 * X-axis labels of the health chart: the value on the axis is the index of a reading, and its
 * label is the matching entry of the list (a date or time). Values between or outside the
 * entries get no label.
 */
public class MyXFormatter implements IAxisValueFormatter {

    private ArrayList<String> mValues;

    public MyXFormatter(ArrayList<String> values) {
        this.mValues = values;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int index = Math.round(value);
        if (mValues == null || index < 0 || index >= mValues.size() || Math.abs(value - index) > 0.01f) {
            return "";
        }
        return mValues.get(index);
    }
}
