package com.BRIRARO.jishismart.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel for the lights: the hue goes round the circle, white in the middle fading to the
 * full colour at the rim. Touching or dragging on it picks the colour under the finger and hands
 * it to the listener given to getColor.
 */
public class RainbowPalette extends View {

    private onColorLinstern linstern;
    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float markX = -1;
    private float markY = -1;

    public interface onColorLinstern {
        void getcolor(int color);
    }

    public RainbowPalette(Context context) {
        this(context, null);
    }

    public RainbowPalette(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RainbowPalette(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(4);
        markPaint.setColor(Color.WHITE);
    }

    /**
     * Sets the listener that receives each picked colour.
     */
    public void getColor(onColorLinstern linstern) {
        this.linstern = linstern;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - 6;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cx = w / 2f;
        float cy = h / 2f;
        int[] hues = new int[]{Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
        wheelPaint.setShader(new SweepGradient(cx, cy, hues, null));
        float r = Math.max(1, radius());
        whitePaint.setShader(new RadialGradient(cx, cy, r, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = radius();
        if (r <= 0) {
            return;
        }
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, wheelPaint);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, whitePaint);
        if (markX >= 0) {
            canvas.drawCircle(markX, markY, 12, markPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP);
                }
                pick(event.getX(), event.getY());
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Colour at a point: hue from the angle (the same turn as the sweep gradient drawn), saturation
     * from the distance to the centre; a point outside the rim takes the rim's colour.
     */
    private void pick(float x, float y) {
        float r = radius();
        if (r <= 0) {
            return;
        }
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        if (distance > r) {
            dx = dx * r / distance;
            dy = dy * r / distance;
            distance = r;
        }
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (angle < 0) {
            angle += 360;
        }
        // the sweep runs red, magenta, blue... clockwise, so hue runs the other way round
        float hue = (360 - angle) % 360;
        int color = Color.HSVToColor(new float[]{hue, distance / r, 1f});
        markX = getWidth() / 2f + dx;
        markY = getHeight() / 2f + dy;
        invalidate();
        if (linstern != null) {
            linstern.getcolor(color);
        }
    }
}
