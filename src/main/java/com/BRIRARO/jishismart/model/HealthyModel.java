/*
 * Bundles a chart view with the data meant for it; nothing here draws, so a caller must push xData
 * and yData into the chart itself.
 */
package com.BRIRARO.jishismart.model;

import com.github.mikephil.charting.charts.LineChart;
import java.util.ArrayList;

/**
 * 一张健康数据折线图：图表、提示文字和横纵坐标数据
 */
public class HealthyModel {
    private LineChart mlineChart;
    private String tip;
    /**
     * The setters store the caller's lists themselves, so later edits to those lists show through
     * the getters.
     */
    private ArrayList<String> xData;
    private ArrayList<Float> yData;

    public LineChart getMlineChart() {
        return mlineChart;
    }

    public void setMlineChart(LineChart mlineChart) {
        this.mlineChart = mlineChart;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public ArrayList<String> getxData() {
        return xData;
    }

    public void setxData(ArrayList<String> xData) {
        this.xData = xData;
    }

    public ArrayList<Float> getyData() {
        return yData;
    }

    public void setyData(ArrayList<Float> yData) {
        this.yData = yData;
    }
}
