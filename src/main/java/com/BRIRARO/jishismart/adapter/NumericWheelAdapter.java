package com.BRIRARO.jishismart.adapter;

import android.content.Context;

import java.util.Locale;

/**
 * Wheel adapter for the whole numbers from minValue to maxValue, both included, each formatted
 * with format (for example "%02d"). Index 0 is minValue.
 */
public class NumericWheelAdapter implements WheelViewAdapter {

    protected Context context;
    private int minValue;
    private int maxValue;
    private String format;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = minValue + index;
        return format != null ? String.format(Locale.US, format, value) : Integer.toString(value);
    }
}
