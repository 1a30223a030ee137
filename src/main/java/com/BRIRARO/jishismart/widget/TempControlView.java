/*
 * Draws a circular temperature dial and lets the user drag a knob around it. The state lives in
 * minTemp, maxTemp, temp, angleRate and statu. Every setter clamps or stores its value and then
 * invalidates, so onDraw redraws the ticks, knob and text from these fields. angleOf maps a
 * temperature onto the 270 degree arc. Touch events go through moveTo, which maps the finger's
 * angle back to a temperature and notifies the change listener. Lifting or cancelling notifies the
 * complete listener.
 */
package com.BRIRARO.jishismart.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Air-conditioner temperature dial: a 270 degree scale from minTemp to maxTemp, angleRate ticks
 * per degree, the reached part coloured, a knob at the current temperature, and the temperature
 * with the mode text (setStatu) in the middle. Dragging the knob round changes the temperature:
 * the change listener hears each new value, the complete listener the value when the finger
 * lifts. setTemp, addTemp and duceTemp change it without calling the listeners.
 */
public class TempControlView extends View {

    /**
     * Canvas angles run clockwise because y points down. 135 degrees is the lower left, and 135 +
     * 270 = 405, which is 45 degrees at the lower right, so the 90 degree gap is at the bottom.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;

    private int angleRate = 1;
    private int minTemp = 16;
    private int maxTemp = 30;
    private int temp = 16;
    private String statu = "";

    private OnTempChangeListener onTempChangeListener;
    private OnTempChangeCompleteListener onTempChangeCompleteListener;
    private boolean dragging;

    private final Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint statuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnTempChangeListener {
        void change(int temp);
    }

    public interface OnTempChangeCompleteListener {
        void changeComplete(int temp);
    }

    public TempControlView(Context context) {
        this(context, null);
    }

    public TempControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TempControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scalePaint.setColor(Color.parseColor("#cccccc"));
        scalePaint.setStrokeWidth(dp(2));
        arcPaint.setColor(Color.parseColor("#3fa9f5"));
        arcPaint.setStrokeWidth(dp(2));
        knobPaint.setColor(Color.parseColor("#3fa9f5"));
        tempPaint.setColor(Color.parseColor("#333333"));
        tempPaint.setTextAlign(Paint.Align.CENTER);
        tempPaint.setTextSize(sp(40));
        statuPaint.setColor(Color.parseColor("#888888"));
        statuPaint.setTextAlign(Paint.Align.CENTER);
        statuPaint.setTextSize(sp(16));
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private float sp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, getResources().getDisplayMetrics());
    }

    /**
     * Scale ticks drawn per degree of temperature.
     */
    public void setAngleRate(int angleRate) {
        // Values below 1 become 1, so a non-zero range always gets at least one tick per degree.
        this.angleRate = Math.max(1, angleRate);
        invalidate();
    }

    /**
     * The range is set first, so the clamp in setTemp(int) uses the new bounds.
     */
    public void setTemp(int minTemp, int maxTemp, int temp) {
        this.minTemp = minTemp;
        this.maxTemp = maxTemp;
        setTemp(temp);
    }

    public void setTemp(int temp) {
        // Out-of-range values are pulled to the nearest bound. With 16..30, setTemp(35) stores 30,
        // so addTemp at the top changes nothing.
        this.temp = clamp(temp);
        invalidate();
    }

    public void setStatu(String statu) {
        this.statu = statu;
        invalidate();
    }

    public void addTemp() {
        setTemp(temp + 1);
    }

    public void duceTemp() {
        setTemp(temp - 1);
    }

    public void setOnTempChangeListener(OnTempChangeListener listener) {
        this.onTempChangeListener = listener;
    }

    public void setOnTempChangeCompleteListener(OnTempChangeCompleteListener listener) {
        this.onTempChangeCompleteListener = listener;
    }

    private int clamp(int t) {
        return Math.max(minTemp, Math.min(maxTemp, t));
    }

    private float angleOf(int t) {
        // Math.max guards against dividing by zero when min equals max. Example: with 16..30 and t
        // = 23, the angle is 135 + 270 * 7 / 14 = 270, straight up.
        int range = Math.max(1, maxTemp - minTemp);
        return START_ANGLE + SWEEP_ANGLE * (t - minTemp) / range;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 240 dp is the preferred size; resolveSize uses an exact size from the parent or caps the
        // preferred size at an AT_MOST limit.
        int size = (int) dp(240);
        int w = resolveSize(size, widthMeasureSpec);
        int h = resolveSize(size, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The 16 dp margin keeps the ticks inside the view; a view too small for it draws nothing.
        float radius = Math.min(cx, cy) - dp(16);
        if (radius <= 0) {
            return;
        }
        // Example: 16..30 with angleRate 2 gives 28 intervals, so 29 lines spaced 270 / 28, about
        // 9.6 degrees, apart.
        int ticks = (maxTemp - minTemp) * angleRate;
        float tickLength = dp(10);
        float currentAngle = angleOf(temp);
        for (int i = 0; i <= ticks; i++) {
            float angle = START_ANGLE + (ticks == 0 ? 0 : SWEEP_ANGLE * i / ticks);
            double rad = Math.toRadians(angle);
            float cos = (float) Math.cos(rad);
            float sin = (float) Math.sin(rad);
            // Ticks up to the knob's angle take the accent colour, which highlights the reached
            // part of the scale.
            Paint p = angle <= currentAngle ? arcPaint : scalePaint;
            canvas.drawLine(cx + (radius - tickLength) * cos, cy + (radius - tickLength) * sin,
                    cx + radius * cos, cy + radius * sin, p);
        }
        double rad = Math.toRadians(currentAngle);
        // The knob sits 26 dp inside the tick circle, clear of the 10 dp ticks.
        float knobRadius = radius - dp(26);
        canvas.drawCircle(cx + knobRadius * (float) Math.cos(rad), cy + knobRadius * (float) Math.sin(rad),
                dp(8), knobPaint);
        // Adding a third of the text size lowers the baseline so the digits look centred on cy;
        // the mode text goes 1.6 of its text size further down.
        canvas.drawText(temp + "℃", cx, cy + tempPaint.getTextSize() / 3, tempPaint);
        if (statu != null) {
            canvas.drawText(statu, cx, cy + tempPaint.getTextSize() / 3 + statuPaint.getTextSize() * 1.6f, statuPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                if (getParent() != null) {
                    // Asks the parents, such as scrolling containers, not to take over the gesture
                    // once the drag has started.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveTo(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveTo(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (onTempChangeCompleteListener != null) {
                        // Reported once per gesture with the temperature at lift, even when the
                        // temperature did not change.
                        onTempChangeCompleteListener.changeComplete(temp);
                    }
                }
                return true;
        }
        // This is reached only for other actions, such as extra pointers.
        return super.onTouchEvent(event);
    }

    /**
     * Turns the touch point into a temperature along the scale; the gap at the bottom of the dial
     * goes to whichever end is nearer.
     */
    private void moveTo(float x, float y) {
        // atan2 gives -180..180 in screen coordinates; adding 360 to negative values brings the
        // angle into 0..360.
        float angle = (float) Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        if (angle < 0) {
            angle += 360;
        }
        float fromStart = angle - START_ANGLE;
        if (fromStart < 0) {
            fromStart += 360;
        }
        if (fromStart > SWEEP_ANGLE) {
            // The bottom gap spans 45..135 degrees. Its right half snaps to the end of the scale
            // and its left half to the start. Angle 60 gives fromStart 285, an excess of 15 < 45,
            // so the result is 270 (maxTemp). Angle 120 gives 345, an excess of 75, so the result
            // is 0 (minTemp).
            fromStart = fromStart - SWEEP_ANGLE < (360 - SWEEP_ANGLE) / 2 ? SWEEP_ANGLE : 0;
        }
        // Rounds to whole degrees: with 16..30, fromStart 135 gives 16 + round(7.0) = 23.
        int newTemp = clamp(minTemp + Math.round(fromStart / SWEEP_ANGLE * (maxTemp - minTemp)));
        // The listener hears only real changes, so movement within one degree's band stays silent.
        if (newTemp != temp) {
            temp = newTemp;
            invalidate();
            if (onTempChangeListener != null) {
                onTempChangeListener.change(temp);
            }
        }
    }
}
