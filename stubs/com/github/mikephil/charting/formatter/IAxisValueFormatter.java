// Stand-in for com.github.mikephil.charting.formatter.IAxisValueFormatter (MPAndroidChart's axis label formatter).
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {

    /** The label the axis shows for value. */
    String getFormattedValue(float value, AxisBase axis);
}
