// Stand-in for com.github.mikephil.charting.data.LineDataSet (MPAndroidChart): one line's points and look, only the setters the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {

    private final List<Entry> values;
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    private int circleColor = Color.rgb(140, 234, 255);
    private float lineWidth = 1f;
    private float circleRadius = 4f;
    private boolean drawCircleHole = true;
    private DashPathEffect dashPathEffect;
    private DashPathEffect highlightDashPathEffect;
    private float valueTextSize = 9f;
    private int valueTextColor = Color.BLACK;
    private boolean drawFilled;
    private boolean drawIcons = true;
    private float formLineWidth = 1f;
    private DashPathEffect formLineDashEffect;
    private float formSize = Float.NaN;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
        this.label = label;
    }

    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    /** Draws the line dashed: lineLength on, spaceLength off, starting at phase (all in dp). */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    /** The same for the line that marks a touched value. */
    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
        highlightDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = Math.max(0.2f, Math.min(10f, width));
    }

    public void setCircleRadius(float radius) {
        circleRadius = Math.max(1f, radius);
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    /** Width of the legend's line mark, in dp. */
    public void setFormLineWidth(float width) {
        formLineWidth = width;
    }

    /** Dash of the legend's line mark. */
    public void setFormLineDashEffect(DashPathEffect effect) {
        formLineDashEffect = effect;
    }

    /** Size of this line's legend mark, in dp. */
    public void setFormSize(float size) {
        formSize = size;
    }

    /** The legend mark size set for this line, or NaN for the legend's own. */
    public float getFormSize() {
        return formSize;
    }

    @Override
    public List<Entry> getValues() {
        return values;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public int getCircleColor() {
        return circleColor;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public float getCircleRadius() {
        return circleRadius;
    }

    @Override
    public boolean isDrawCircleHoleEnabled() {
        return drawCircleHole;
    }

    @Override
    public DashPathEffect getDashPathEffect() {
        return dashPathEffect;
    }

    @Override
    public float getValueTextSize() {
        return valueTextSize;
    }

    @Override
    public int getValueTextColor() {
        return valueTextColor;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }
}
