/*
 * Draws a vertical list of adapter texts, VISIBLE_ITEMS rows tall. currentItem sits in the middle,
 * and scrollingOffset shifts all rows by less than one row. Finger drags feed doScroll directly.
 * On release, or when scroll is called, animateScroll runs a decelerating ValueAnimator whose
 * increments also go through doScroll, and then settle snaps the offset to zero. startScrolling
 * and finishScrolling use the isScrollingPerformed flag so that listeners hear one start and one
 * finish per turn.
 */
package com.BRIRARO.jishismart.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.BRIRARO.jishismart.adapter.WheelViewAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * A vertical wheel of text items, VISIBLE_ITEMS high, with the current item in the middle between
 * two lines. Dragging turns it; on release it settles on the nearest item. A cyclic wheel goes
 * round from the last item to the first. Scrolling listeners hear when a turn starts and ends.
 */
public class WheelView extends View {

    /**
     * Item height is the view height divided by this count, and onMeasure allows two text sizes
     * per row.
     */
    private static final int VISIBLE_ITEMS = 5;
    /**
     * Duration of the snap animation after a release.
     */
    private static final int JUSTIFY_MS = 200;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private boolean isCyclic = false;

    /** how far the items are moved down from their places, in pixels, less than one item */
    private float scrollingOffset = 0;
    private boolean isScrollingPerformed;
    private float lastTouchY;
    private ValueAnimator scrollAnimator;

    /**
     * Listeners are called in the order they were added; adding one twice makes it run twice.
     */
    private final List<OnWheelScrollListener> scrollingListeners = new LinkedList<>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics()));
        linePaint.setColor(Color.parseColor("#cccccc"));
        linePaint.setStrokeWidth(2);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        int count = getItemsCount();
        // Only pulls a too-large index back into range; an empty adapter leaves currentItem as it
        // is and nothing is drawn.
        if (count > 0 && currentItem >= count) {
            currentItem = count - 1;
        }
        invalidate();
    }

    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // An out-of-range index wraps when cyclic (7 in 5 items gives 2) and is clamped otherwise
        // (7 gives 4); any partial offset is dropped.
        currentItem = normalize(index);
        scrollingOffset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /**
     * Turns the wheel by itemsToScroll items (positive: towards later items) in time ms.
     */
    public void scroll(int itemsToScroll, int time) {
        // Subtracting the current offset makes the turn end exactly on an item. A negative
        // distance moves the items up, bringing later items to the middle. Item height 40, offset
        // 10 and scroll(2) animate -90 px.
        animateScroll(-itemsToScroll * getItemHeight() - scrollingOffset, time);
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private float getItemHeight() {
        if (getHeight() > 0) {
            return getHeight() / (float) VISIBLE_ITEMS;
        }
        // Before layout the height is 0, so fall back to the same two-text-size row that onMeasure
        // uses.
        return textPaint.getTextSize() * 2;
    }

    /** index on the wheel: wrapped round when cyclic, else kept within the items */
    private int normalize(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return 0;
        }
        if (isCyclic) {
            // The double modulo keeps negatives in range: -1 in 5 items gives ((-1 % 5) + 5) % 5 =
            // 4.
            return ((index % count) + count) % count;
        }
        return Math.max(0, Math.min(count - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (textPaint.getTextSize() * 2 * VISIBLE_ITEMS);
        // Wide enough for four digits plus some margin.
        int width = (int) (textPaint.measureText("0000") * 1.6f);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Moves the items by delta pixels (positive: down, towards earlier items), changing the
     * current item each time a whole item height is passed. A wheel that is not cyclic stops at
     * its first and last items.
     */
    private void doScroll(float delta) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        float itemHeight = getItemHeight();
        scrollingOffset += delta;
        // Each whole item height in the offset moves currentItem back by one. With item height 40
        // and offset 95, shift is 2 and 15 px stay in the offset. Truncation toward zero keeps the
        // sign of what is left.
        int shift = (int) (scrollingOffset / itemHeight);
        int pos = currentItem - shift;
        if (isCyclic) {
            pos = normalize(pos);
        } else if (pos < 0) {
            // At the first item the shift is limited to currentItem and the offset to that many
            // items. What remains after the subtraction below is zero or less, so the first item
            // cannot be pulled below the middle.
            shift = currentItem;
            pos = 0;
            scrollingOffset = Math.min(scrollingOffset, shift * itemHeight);
        } else if (pos >= count) {
            // This mirrors the first-item case: the remaining offset ends at zero or above, so the
            // last item cannot be pushed past the middle.
            shift = currentItem - (count - 1);
            pos = count - 1;
            scrollingOffset = Math.max(scrollingOffset, shift * itemHeight);
        }
        scrollingOffset -= shift * itemHeight;
        currentItem = pos;
        invalidate();
    }

    private void animateScroll(float distance, int time) {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        startScrolling();
        // An array cell lets the anonymous listener keep a running total. Each update passes only
        // the increment since the last frame to doScroll, so the increments add up to the full
        // distance.
        final float[] done = {0};
        scrollAnimator = ValueAnimator.ofFloat(0, distance);
        scrollAnimator.setDuration(time);
        scrollAnimator.setInterpolator(new DecelerateInterpolator());
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                doScroll(value - done[0]);
                done[0] = value;
            }
        });
        scrollAnimator.addListener(new AnimatorListenerAdapter() {
            // A cancelled animator still receives onAnimationEnd. This flag stops it from settling
            // and reporting the end, leaving both to whatever replaced it.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    settle();
                    finishScrolling();
                }
            }
        });
        scrollAnimator.start();
    }

    /** puts the nearest item exactly in the middle */
    private void settle() {
        float itemHeight = getItemHeight();
        // Rounds the leftover offset to whole items: an offset of 25 with item height 40 rounds to
        // 1, so currentItem moves back by one.
        int shift = Math.round(scrollingOffset / itemHeight);
        scrollingOffset = 0;
        if (shift != 0) {
            currentItem = normalize(currentItem - shift);
        }
        invalidate();
    }

    private void startScrolling() {
        // The flag makes repeated calls during one drag report the start only once.
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            // Touches are consumed even when the wheel is disabled or empty.
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (scrollAnimator != null) {
                    // Stops a running animation so the finger takes over where the wheel is. The
                    // cancelled animation does not finish the turn, so isScrollingPerformed stays
                    // set and the release below ends the turn.
                    scrollAnimator.cancel();
                }
                lastTouchY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                startScrolling();
                doScroll(event.getY() - lastTouchY);
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float itemHeight = getItemHeight();
                // Finds the nearest item boundary: offset 25 with item height 40 gives target 40,
                // so a 15 px animation completes the move before settle.
                float target = Math.round(scrollingOffset / itemHeight) * itemHeight;
                // A zero-length animation still runs during a turn, so the end listener calls
                // settle and finishScrolling.
                if (target != scrollingOffset || isScrollingPerformed) {
                    animateScroll(target - scrollingOffset, JUSTIFY_MS);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        float itemHeight = getItemHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = -(fm.ascent + fm.descent) / 2;
        // One row beyond each edge is drawn, three above and three below the centre, so rows
        // sliding in with the offset appear without a gap.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half && count > 0; i++) {
            int index = currentItem + i;
            if (isCyclic) {
                index = normalize(index);
            } else if (index < 0 || index >= count) {
                continue;
            }
            CharSequence text = viewAdapter.getItemText(index);
            if (text == null) {
                continue;
            }
            float y = centerY + i * itemHeight + scrollingOffset;
            // The distance from the centre as a fraction of half the height, 0 in the middle up to
            // 1 at the edges; alpha falls from 255 to 76 across it.
            float distance = Math.min(1f, Math.abs(y - centerY) / (centerY == 0 ? 1 : centerY));
            // Any row within half an item of the centre counts as selected and is drawn dark.
            boolean isCenter = Math.abs(y - centerY) < itemHeight / 2;
            textPaint.setColor(isCenter ? Color.parseColor("#222222") : Color.parseColor("#888888"));
            textPaint.setAlpha((int) (255 * (1f - 0.7f * distance)));
            canvas.drawText(text.toString(), centerX, y + baseline, textPaint);
        }
        // The two lines mark the selection band, one item high and centred.
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
    }
}
