/*
 * Dims the whole view with a semi-transparent black overlay and cuts a clear rectangular window
 * out of it, outlined in white. onDraw stores the view size in width and height, draws into an
 * offscreen layer and erases the rectangle given by getClipRect. getClipRect reads width, height
 * and tools, which only onDraw sets, so it needs a draw to have run first.
 */
package com.BRIRARO.jishismart.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;

import com.BRIRARO.jishismart.util.Tools;

public class ClipViewRoom extends View {
    private Paint paint = new Paint();
    private Paint borderPaint = new Paint();
    private int clipBorderWidth = 2;

    private Xfermode xfermode;
    private static final int LAYER_FLAGS = Canvas.MATRIX_SAVE_FLAG
            | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
            | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG;
    int height;
    int width;
    private float radiusWidthRatio = 0.33333334F;
    private Tools tools;

    public ClipViewRoom(Context context) {
        this(context, null);
    }

    public ClipViewRoom(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipViewRoom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setAntiAlias(true);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(clipBorderWidth);
        borderPaint.setAntiAlias(true);

        // DST_OUT clears destination pixels wherever the source is drawn, so filling the rectangle
        // removes the dim colour there.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = getWidth();
        height = getHeight();

        // The layer keeps DST_OUT erasing only the overlay, not the content beneath; restore then
        // composites it.
        canvas.saveLayer(0, 0, width, height, null, LAYER_FLAGS);

        canvas.drawColor(Color.parseColor("#a8000000"));
        paint.setXfermode(xfermode);
        tools = new Tools();
        float radius = (height - tools.dp2px(getContext(), 90)) * 0.4375F;
        // punch the clip area out of the dimmed layer, then outline it
        canvas.drawRect(getClipRect(),paint);
        canvas.drawRect(getClipRect(),borderPaint);
        canvas.restore();

    }

    public Rect getClipRect(){
        // If height is 1000 and dp2px returns 270, radius is 319.375, giving top 340 and bottom
        // 659.
        float radius = (height - tools.dp2px(getContext(), 90)) * 0.4375F;
        Rect rect=new Rect();
        rect.left = 10;
        rect.right = width - 10;
        rect.top=(int)(height/2 - radius/2);
        rect.bottom= (int)(height/2 + radius/2);
        return rect;
    }
}
