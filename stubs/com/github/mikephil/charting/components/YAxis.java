// Stand-in for com.github.mikephil.charting.components.YAxis (MPAndroidChart): only what the app calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
