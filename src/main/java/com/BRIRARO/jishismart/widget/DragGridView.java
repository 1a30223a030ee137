package com.BRIRARO.jishismart.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.BRIRARO.jishismart.adapter.DeviceAdapter;

/**
 * Device grid that can be rearranged, inside the rooms page's ScrollView. Outside drag mode a long press goes to the
 * DrageOnItemLongClickListener. In drag mode (changeDrage(true)) a long press lifts the tile: a
 * copy of it follows the finger and, each time it passes over another tile, DeviceAdapter.moveItem
 * moves it there. restoreDrage puts the adapter's order back as it was loaded.
 */
public class DragGridView extends GridView {

    private boolean isDrage = false;
    private boolean dragging = false;
    private int dragPosition = INVALID_POSITION;
    private Bitmap dragBitmap;
    private float touchX;
    private float touchY;
    /** where in the lifted tile the finger holds it */
    private float holdX;
    private float holdY;
    private final Paint dragPaint = new Paint();
    private DrageOnItemLongClickListener drageOnItemLongClickListener;

    public interface DrageOnItemLongClickListener {
        boolean onDrageItemLongClick(AdapterView<?> adapterView, View view, int position, long l);
    }

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragPaint.setAlpha(200);
        super.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (isDrage) {
                    startDrag(view, position);
                    return true;
                }
                return drageOnItemLongClickListener != null
                        && drageOnItemLongClickListener.onDrageItemLongClick(parent, view, position, id);
            }
        });
    }

    public void setDrageOnItemLongClickListener(DrageOnItemLongClickListener listener) {
        this.drageOnItemLongClickListener = listener;
    }

    /**
     * Turns drag mode on or off; turning it off drops a tile being dragged where it is.
     */
    public void changeDrage(boolean isDrage) {
        this.isDrage = isDrage;
        if (!isDrage) {
            stopDrag();
        }
    }

    /**
     * Undoes the moves: the adapter shows its items in the order they were loaded.
     */
    public void restoreDrage() {
        if (getAdapter() instanceof DeviceAdapter) {
            ((DeviceAdapter) getAdapter()).restoreItem();
        }
    }

    private void startDrag(View view, int position) {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        dragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(dragBitmap));
        holdX = touchX - view.getLeft();
        holdY = touchY - view.getTop();
        dragPosition = position;
        dragging = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        hideDraggedTile();
        invalidate();
    }

    private void stopDrag() {
        if (!dragging) {
            return;
        }
        dragging = false;
        dragPosition = INVALID_POSITION;
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.VISIBLE);
        }
        invalidate();
    }

    /** the tile under the lifted copy stays empty */
    private void hideDraggedTile() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(getFirstVisiblePosition() + i == dragPosition ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * As tall as all its rows: the grid sits in the rooms page's ScrollView, which scrolls it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (dragging) {
            hideDraggedTile();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = ev.getX();
            touchY = ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    /** while a tile is lifted the grid takes the moves, also from a tile that took the press */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        touchX = ev.getX();
        touchY = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) touchX, (int) touchY);
                if (position != INVALID_POSITION && position != dragPosition && getAdapter() instanceof DeviceAdapter) {
                    ((DeviceAdapter) getAdapter()).moveItem(dragPosition, position);
                    dragPosition = position;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, touchX - holdX, touchY - holdY, dragPaint);
        }
    }
}
