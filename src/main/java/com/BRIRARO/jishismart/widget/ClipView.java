package com.BRIRARO.jishismart.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Crop frame for avatars and other square pictures, laid over the picture being moved: the view
 * is dimmed except for a round hole in its centre, outlined in white. The hole's radius is
 * radiusWidthRatio of the view's width, and getClipRect is the square around it, which the
 * picture is cut to.
 */
public class ClipView extends View {
    private Paint paint = new Paint();
    private Paint borderPaint = new Paint();
    private int clipBorderWidth = 2;
    private float radiusWidthRatio = 0.33333334F;

    public ClipView(Context context) {
        this(context, null);
    }

    public ClipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setAntiAlias(true);
        // DST_OUT clears what it draws in the offscreen layer, which cuts the hole.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(clipBorderWidth);
        borderPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float radius = width * radiusWidthRatio;

        int layer = canvas.saveLayer(0, 0, width, height, null);
        canvas.drawColor(Color.parseColor("#a8000000"));
        canvas.drawCircle(width / 2f, height / 2f, radius, paint);
        canvas.restoreToCount(layer);
        canvas.drawCircle(width / 2f, height / 2f, radius, borderPaint);
    }

    /**
     * The square around the hole. Example: a 900 x 1600 view has radius 300, so the rect is
     * left 150, top 500, right 750, bottom 1100.
     */
    public Rect getClipRect() {
        int width = getWidth();
        int height = getHeight();
        int radius = (int) (width * radiusWidthRatio);
        Rect rect = new Rect();
        rect.left = width / 2 - radius;
        rect.right = width / 2 + radius;
        rect.top = height / 2 - radius;
        rect.bottom = height / 2 + radius;
        return rect;
    }
}
