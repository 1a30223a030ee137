/*
 * Draws a ring progress indicator. setmCurrent clamps the value and redraws. Each onDraw fits a
 * square ring into the view's current size, then draws the grey track, the coloured arc for
 * mCurrent percent and the centred percentage text. The paints and ring width are fixed in the
 * constructor; only mCurrent changes.
 */
package com.BRIRARO.jishismart.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Round progress from 0 to 100: a grey ring, the done part coloured from the top clockwise, and
 * the percentage in the middle.
 */
public class CircleProgressView extends View {

    private int mCurrent = 0;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Six dp in pixels, used both as the stroke width and as the inset of the oval from the
     * square's edges.
     */
    private final float ringWidth;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setColor(Color.parseColor("#dddddd"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(ringWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#3fa9f5"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.parseColor("#3fa9f5"));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
    }

    public void setmCurrent(int mCurrent) {
        // Out-of-range values are clamped: 130 shows 100%, -5 shows 0%.
        this.mCurrent = Math.max(0, Math.min(100, mCurrent));
        invalidate();
    }

    public int getmCurrent() {
        return mCurrent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // Example: a 200 x 300 px view with a 12 px ring has size 200, so the oval runs from (12,
        // 62) to (188, 238), centred in the view.
        float left = (getWidth() - size) / 2f + ringWidth;
        float top = (getHeight() - size) / 2f + ringWidth;
        oval.set(left, top, left + size - 2 * ringWidth, top + size - 2 * ringWidth);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        // -90 degrees is twelve o'clock; a value of 25 sweeps 90 degrees to three o'clock.
        canvas.drawArc(oval, -90, 360f * mCurrent / 100, false, progressPaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting half their sum puts the text's
        // visual centre on the view's middle.
        canvas.drawText(mCurrent + "%", getWidth() / 2f, getHeight() / 2f - (fm.ascent + fm.descent) / 2, textPaint);
    }
}
