// Stand-in for com.github.mikephil.charting.charts.LineChart (MPAndroidChart's line chart view): a View that draws the lines it is given, only the members the app calls.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Draws each data set as a line through its points (x by entry x, y by entry y, both scaled to the
 * data's range), with circles at the points and their values above them, the x labels below, the
 * left axis labels at the side, the legend above the chart on the left and the description at the
 * bottom right. animateXY reveals the lines from left to right and grows them from the bottom.
 */
public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    /**
     * The touch, drag, scale and pinch-zoom flags are only stored. This stub has no gesture
     * handling, unlike MPAndroidChart, where these flags govern panning and zooming.
     */
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private float phaseX = 1f;
    private float phaseY = 1f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * The right axis is handed out but never drawn here. In MPAndroidChart the right axis is
     * enabled by default and draws its labels at the right side.
     */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        animatePhase(true, durationMillisX);
        animatePhase(false, durationMillisY);
    }

    private void animatePhase(final boolean x, int duration) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (x) {
                    phaseX = (Float) animation.getAnimatedValue();
                } else {
                    phaseY = (Float) animation.getAnimatedValue();
                }
                invalidate();
            }
        });
        animator.start();
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = dp(10f);
        paint.setTextSize(textSize);
        float left = getPaddingLeft() + dp(8f);
        float top = getPaddingTop() + dp(8f);
        float right = getWidth() - getPaddingRight() - dp(8f);
        float bottom = getHeight() - getPaddingBottom() - dp(8f);

        if (data == null || data.getDataSets() == null || data.getDataSets().isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        List<ILineDataSet> sets = data.getDataSets();

        // data range
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : sets) {
            for (Entry e : set.getValues()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) {
            return;
        }
        if (xMax == xMin) {
            xMax = xMin + 1;
        }
        float ySpan = yMax - yMin;
        if (ySpan == 0) {
            ySpan = Math.max(1f, Math.abs(yMax));
        }
        yMin -= ySpan * 0.1f;
        yMax += ySpan * 0.1f;

        // legend above the chart, on the left
        if (legend.isEnabled()) {
            // Here the legend goes above the chart, with a circle for each set. MPAndroidChart by
            // default puts the legend below the chart on the left and uses square forms.
            float lx = left;
            float ly = top + textSize;
            paint.setTextAlign(Paint.Align.LEFT);
            for (ILineDataSet set : sets) {
                float formSize = set instanceof LineDataSet && !Float.isNaN(((LineDataSet) set).getFormSize())
                        ? ((LineDataSet) set).getFormSize() : legend.getFormSize();
                float form = dp(formSize);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                canvas.drawCircle(lx + form / 2, ly - textSize / 3, form / 2, paint);
                lx += form + dp(4f);
                if (set.getLabel() != null) {
                    paint.setColor(legend.getTextColor());
                    canvas.drawText(set.getLabel(), lx, ly, paint);
                    lx += paint.measureText(set.getLabel()) + dp(10f);
                }
            }
            top = ly + dp(8f);
        }

        // description at the bottom right
        if (description != null && description.isEnabled() && description.getText() != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(description.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), right, bottom, paint);
            bottom -= textSize + dp(4f);
        }

        // x labels below the chart
        if (xAxis.isEnabled()) {
            // The x labels are always drawn below the chart here. MPAndroidChart's x axis defaults
            // to the top of the chart.
            bottom -= textSize + dp(4f);
        }
        // left axis labels
        if (axisLeft.isEnabled()) {
            float widest = Math.max(paint.measureText(axisLeft.getFormattedLabel(yMax)), paint.measureText(axisLeft.getFormattedLabel(yMin)));
            left += widest + dp(4f);
        }
        if (right <= left || bottom <= top) {
            return;
        }
        float chartW = right - left;
        float chartH = bottom - top;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        paint.setPathEffect(null);
        if (axisLeft.isEnabled()) {
            int count = axisLeft.getLabelCount();
            for (int i = 0; i < count; i++) {
                float value = yMin + (yMax - yMin) * i / (count - 1);
                float y = bottom - chartH * i / (count - 1);
                if (axisLeft.isDrawGridLinesEnabled()) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(axisLeft.getGridColor());
                    canvas.drawLine(left, y, right, y, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(axisLeft.getTextColor());
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.getFormattedLabel(value), left - dp(4f), y + textSize / 3, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(axisLeft.getGridColor());
            canvas.drawLine(left, top, left, bottom, paint);
        }
        if (xAxis.isEnabled()) {
            int count = Math.min(xAxis.getLabelCount(), (int) (xMax - xMin) + 1);
            for (int i = 0; i < count; i++) {
                float value = count == 1 ? xMin : xMin + (xMax - xMin) * i / (count - 1);
                float x = left + chartW * (value - xMin) / (xMax - xMin);
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(xAxis.getGridColor());
                    canvas.drawLine(x, top, x, bottom, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(xAxis.getTextColor());
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(xAxis.getFormattedLabel(value), x, bottom + textSize + dp(2f), paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(xAxis.getGridColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
        }

        // the lines, revealed up to phaseX and grown by phaseY
        float xLimit = xMin + (xMax - xMin) * phaseX;
        for (ILineDataSet set : sets) {
            List<Entry> values = set.getValues();
            path.reset();
            boolean first = true;
            float firstX = left, lastX = left;
            for (Entry e : values) {
                if (e.getX() > xLimit) {
                    break;
                }
                float x = left + chartW * (e.getX() - xMin) / (xMax - xMin);
                float y = bottom - chartH * (e.getY() - yMin) / (yMax - yMin) * phaseY;
                if (first) {
                    path.moveTo(x, y);
                    firstX = x;
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
                lastX = x;
            }
            if (first) {
                continue;
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(lastX, bottom);
                fill.lineTo(firstX, bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setPathEffect(null);
                paint.setColor(set.getColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
                paint.setAlpha(255);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setPathEffect(set.getDashPathEffect());
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);

            float radius = dp(set.getCircleRadius());
            paint.setTextSize(dp(set.getValueTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            for (Entry e : values) {
                if (e.getX() > xLimit) {
                    break;
                }
                float x = left + chartW * (e.getX() - xMin) / (xMax - xMin);
                float y = bottom - chartH * (e.getY() - yMin) / (yMax - yMin) * phaseY;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, radius, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, radius / 2, paint);
                }
                paint.setColor(set.getValueTextColor());
                // Each point's value is formatted by the left axis's label formatter and drawn for
                // every point that is revealed. MPAndroidChart formats values with the data set's
                // own value formatter, and draws them only when the set's values are enabled.
                canvas.drawText(axisLeft.getFormattedLabel(e.getY()), x, y - radius - dp(3f), paint);
            }
            paint.setTextSize(textSize);
        }
    }
}
