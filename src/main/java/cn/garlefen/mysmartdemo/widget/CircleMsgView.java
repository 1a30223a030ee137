/*
 * Draws a message badge: a filled circle of fixed radius centred in the view, with the current
 * count written in white on top. setMsgCount stores a new count and schedules a redraw.
 */
package cn.garlefen.mysmartdemo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.garlefen.mysmartdemo.R;

public class CircleMsgView extends View {

    private Paint mPaint;
    private int mRadius;
    private Paint mTextPaint;
    private Rect mBounds;
    private int mCount = 0;

    public CircleMsgView(Context context) {
        this(context, null);
    }

    public CircleMsgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CircleMsgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);//抗锯齿
        // Radius and text size are raw pixel values, not scaled by screen density.
        mRadius = 19;
        mTextPaint = new Paint();
        mTextPaint.setTextSize(26);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setAntiAlias(true);
        mBounds = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(getResources().getColor(R.color.circle_bg));
        if (mCount == 0) {
            mPaint.setColor(getResources().getColor(R.color.circle_bg));
        }
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, mRadius, mPaint);

        String text = String.valueOf(mCount);//获取提示数字String类型
        // The text is measured on each draw so the baseline can be pushed down by half the glyph
        // height, which roughly centres the digits on the circle's centre.
        mTextPaint.getTextBounds(text, 0, text.length(), mBounds);
        float textHeight = mBounds.height();
        canvas.drawText(text, getWidth() / 2, getHeight() / 2 + textHeight / 2, mTextPaint);
    }

    /**
     * Any int is shown as it is, including 0 and negatives; invalidate must be called on the UI
     * thread.
     */
    public void setMsgCount(int count) {
        this.mCount = count;
        invalidate();
    }
}
