/*
 * Draws a round button: a filled or white-outlined circle sized from the view's width, with
 * centred text and an optional centred image on top. Colours, stroke mode, text and image come
 * from the MyCircleButton attributes, read once when the view is built. Later calls to review,
 * addStroke, noStroke and setButtonImg change mPaint or the image and request a redraw. onMeasure
 * uses the given size for exact specs and derives wrap_content sizes from a 58 dp default radius.
 */
package cn.garlefen.mysmartdemo.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.garlefen.mysmartdemo.R;

public class MyCircleButton extends View {
    private Paint mPaint;
    private String mText;
    private Paint mTextPaint;
    private Rect mBound;
    private Drawable mDrawable;
    private Paint mRoundPaint;

    private int mCircle_bg_color;
    private boolean isStroke;
    /**
     * 58 dp converted to pixels with the system display metrics in init; wrap_content sizing is
     * built from it.
     */
    private int DEFAULT_RADIUS ;
    int startX = -1;


    public MyCircleButton(Context context) {
        this(context, null);
    }

    public MyCircleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyCircleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        DEFAULT_RADIUS = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                58, Resources.getSystem().getDisplayMetrics());
        // Attributes are read only here. Defaults given without a unit, the stroke width of 2 and
        // the text size of 14, are pixels.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyCircleButton);
        mCircle_bg_color = typedArray.getColor(R.styleable.MyCircleButton_circle_bg_color, Color.BLACK);

        float circle_stroke_width = typedArray.getDimension(R.styleable.MyCircleButton_circle_stroke_width, 2);

        isStroke = typedArray.getBoolean(R.styleable.MyCircleButton_circle_stroke, false);

        int text_color = typedArray.getColor(R.styleable.MyCircleButton_circle_text_color, Color.WHITE);
        float text_size = typedArray.getDimension(R.styleable.MyCircleButton_circle_text_size, 14);
        mText = typedArray.getString(R.styleable.MyCircleButton_circle_text);
        mDrawable = typedArray.getDrawable(R.styleable.MyCircleButton_circle_btn_img);

        typedArray.recycle();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);//抗锯齿
        // Stroke mode draws a white outline whatever circle_bg_color is; otherwise the circle is
        // filled with that colour.
        if (isStroke) {
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(circle_stroke_width);
        } else {
            mPaint.setColor(mCircle_bg_color);
        }
        // A missing or empty text becomes "", so getTextBounds and drawText in onDraw always get a
        // non-null string.
        if (TextUtils.isEmpty(mText)) {
            mText = "";
        }

        mTextPaint = new Paint();
        mTextPaint.setColor(text_color);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(text_size);
        mRoundPaint = new Paint();
        mRoundPaint.setAntiAlias(true);
        mRoundPaint.setColor(Color.WHITE);
        mRoundPaint.setStrokeWidth(2);
        mRoundPaint.setStyle(Paint.Style.STROKE);

        mBound = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius comes from the measured width alone and is inset 4 px from the edge, so a
        // height smaller than the width clips the circle.
        super.onDraw(canvas);
        //圆形
        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, getMeasuredWidth() / 2 - 4, mPaint);
        //文本
        mTextPaint.getTextBounds(mText, 0, mText.length(), mBound);
        mBound.width();
        // Shifting the baseline down by half the text bounds height roughly centres the text
        // vertically.
        int textHeight = mBound.height();
        canvas.drawText(mText, getMeasuredWidth() / 2, getMeasuredHeight() / 2 + textHeight / 2, mTextPaint);
        //图片
        if (mDrawable != null) {
            // The image keeps its intrinsic size and is centred, not scaled to the circle, so a
            // large drawable can spill past it.
            mDrawable.setBounds(getMeasuredWidth() / 2 - mDrawable.getIntrinsicWidth() / 2,
                    getMeasuredHeight() / 2 - mDrawable.getIntrinsicHeight() / 2,
                    getMeasuredWidth() / 2 + mDrawable.getIntrinsicWidth() / 2,
                    getMeasuredHeight() / 2 + mDrawable.getIntrinsicHeight() / 2);
            mDrawable.draw(canvas);
        }
    }

    /**
     * Returns to the filled look with the attribute colour and clears isStroke; postInvalidate
     * lets this be called off the UI thread.
     */
    public void review() {
        isStroke = false;
        mPaint.setColor(mCircle_bg_color);
        mPaint.setStyle(Paint.Style.FILL);
        postInvalidate();
    }
    /**
     * Switches to a 4 px white outline at run time without changing isStroke.
     */
    public void addStroke(){
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
        postInvalidate();
    }
    public void noStroke(){
        // Alpha 0 hides the circle but not the text or image. The next setColor call, in review or
        // addStroke, brings the alpha back because the colour value includes it.
        mPaint.setAlpha(0);
        postInvalidate();
    }
    public void setButtonImg(int id){
        // The new image is drawn at its intrinsic size, centred like the attribute image.
        mDrawable= getResources().getDrawable(id);
        postInvalidate();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height are resolved the same way and independently, so wrap_content on both
        // gives a square.
        int widthMeasure = getMeasured(widthMeasureSpec);
        int heightMeasure = getMeasured(heightMeasureSpec);
        setMeasuredDimension(widthMeasure, heightMeasure);
    }

    private int getMeasured(int widthMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthVal = MeasureSpec.getSize(widthMeasureSpec);
        int widthMeasure = 0;
        // EXACTLY takes the parent's size as it is. AT_MOST and UNSPECIFIED ignore the offered
        // size and build the result from twice DEFAULT_RADIUS through makeMeasureSpec.
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                widthMeasure = widthVal;//设置的是精确值50dp或match_parent
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                widthMeasure = MeasureSpec.makeMeasureSpec(DEFAULT_RADIUS * 2, MeasureSpec.EXACTLY);//设置的是wrap_content
                break;
        }
        return widthMeasure;
    }
}
