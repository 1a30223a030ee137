/*
 * Shows 27 index labels stacked in equal cells and turns a vertical touch position into one of
 * them. onTouchEvent maps y to a cell index and stores it in touchedIndex, which onDraw
 * highlights. It reports the label to the single registered listener on down, on each change of
 * cell while moving, and once more on up or cancel, when it clears the highlight. The listener
 * also gets the MotionEvent, whose action tells it whether the finger is sliding or has lifted.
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
 * A-Z index bar beside a list: touching or sliding along it reports the letter under the finger
 * with the touch event, so the screen can show the letter and jump to its group. "#" stands for
 * the group of names that start with no letter.
 */
public class SlideBar extends View {

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchLetterChangeListenner listenner;
    private int touchedIndex = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnTouchLetterChangeListenner {
        void onTouchLetterChange(MotionEvent event, String s);
    }

    public SlideBar(Context context) {
        this(context, null);
    }

    public SlideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setOnTouchLetterChangeListenner(OnTouchLetterChangeListenner listenner) {
        this.listenner = listenner;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellHeight = getHeight() / (float) LETTERS.length;
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == touchedIndex ? Color.parseColor("#3fa9f5") : Color.parseColor("#666666"));
            // Centres each label vertically in its cell: ascent is negative, so subtracting the
            // mean of ascent and descent moves the baseline down by half the glyph height.
            float y = cellHeight * i + cellHeight / 2 - (fm.ascent + fm.descent) / 2;
            canvas.drawText(LETTERS[i], getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Proportional mapping: at height 540 each cell is 20 px, so y = 105 gives index 5 ("F").
        // Touches above or below the view fall outside the range and are clamped on the next line
        // to the first or last label.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setBackgroundColor(Color.parseColor("#22000000"));
                // While sliding, the listener fires only when the cell changes; a down always
                // fires, even on the letter last touched.
                if (index != touchedIndex || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchedIndex = index;
                    if (listenner != null) {
                        listenner.onTouchLetterChange(event, LETTERS[index]);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(Color.TRANSPARENT);
                touchedIndex = -1;
                if (listenner != null) {
                    // On up or cancel the listener again hears the letter at the release point;
                    // the event's action tells it that the touch has ended.
                    listenner.onTouchLetterChange(event, LETTERS[index]);
                }
                invalidate();
                return true;
        }
        // This is reached only for other actions, such as a second pointer going down.
        return super.onTouchEvent(event);
    }
}
