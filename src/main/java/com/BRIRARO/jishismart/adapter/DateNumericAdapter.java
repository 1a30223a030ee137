package com.BRIRARO.jishismart.adapter;

import android.content.Context;

/**
 * Numbers of a date or time wheel (year, month, day, hour, minute), two digits at least: month 3
 * shows as "03", year 2018 as "2018".
 */
public class DateNumericAdapter extends NumericWheelAdapter {

    public DateNumericAdapter(Context context, int minValue, int maxValue) {
        super(context, minValue, maxValue, "%02d");
    }
}
