/*
 * An on/off switch made of a track background and a thumb ImageView that the user can tap or drag.
 * Both the track and the thumb swap between open and close drawables taken from MySwitch
 * attributes. During a drag the touch listener moves the thumb with direct layout calls, clamped
 * to the track. On release it either toggles the switch or snaps the thumb to the nearer side
 * through open or close. open and close set the drawables, the thumb position and
 * CURRENT_SWITCH_STATE and notify the listener, and onLayout puts the thumb back where the current
 * state requires.
 */
package cn.garlefen.mysmartdemo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.garlefen.mysmartdemo.R;

public class MySwitchView extends RelativeLayout {
    private int bg_res_open;
    private int bg_res_close;
    private int thumb_open;
    private int thumb_close;
    private ImageView iv_switch;
    private float startX = -1;
    private int transX = 0;
    /**
     * CLOSE and OPEN are the values getSwitchState returns.
     */
    private static final int CLOSE = 0, OPEN = 1;
    private int CURRENT_SWITCH_STATE = CLOSE;
    private OnSwitchStateListener mListener;
    /**
     * When false, the thumb's touch listener declines every event, so dragging and tapping do
     * nothing; setIsSwitch still works.
     */
    private boolean mIsTouch = true;

    public MySwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setIsSwitch(boolean isSwitch) {
        if (isSwitch) {
            open();
        } else {
            close();
        }
    }

    public boolean isTouch() {
        return mIsTouch;
    }

    public void setTouch(boolean touch) {
        mIsTouch = touch;
    }

    public boolean getIsSwitch() {
        return CURRENT_SWITCH_STATE == OPEN;
    }

    public void setOnSwitchStateListener(OnSwitchStateListener listener) {
        this.mListener = listener;
    }

    public MySwitchView(Context context) {
        this(context, null);
    }

    public MySwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        // Each attribute is a drawable resource id, defaulting to 0 when absent. The switch starts
        // closed, and the listener is not notified of that.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MySwitch);
        bg_res_close = typedArray.getResourceId(R.styleable.MySwitch_bg_res_close, 0);
        bg_res_open = typedArray.getResourceId(R.styleable.MySwitch_bg_res_open, 0);
        thumb_close = typedArray.getResourceId(R.styleable.MySwitch_thumb_close, 0);
        thumb_open = typedArray.getResourceId(R.styleable.MySwitch_thumb_open, 0);
        typedArray.recycle();

        iv_switch = new ImageView(context);
        setBackgroundResource(bg_res_close);
        iv_switch.setImageResource(thumb_close);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iv_switch.setLayoutParams(params);
        addView(iv_switch);
        iv_switch.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed.
                if (!mIsTouch) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // startX only holds -1 before the first ACTION_DOWN, so a move that
                        // arrives without one starts the drag from the current point.
                        if (startX == -1) {
                            startX = event.getX();
                        }
                        float moveX = event.getX();
                        // getX is in the thumb's own coordinates and the thumb follows the finger,
                        // so moveX - startX is the step since the last move, not since the press.
                        transX = (int) (moveX - startX);
                        iv_switch.layout(iv_switch.getLeft() + transX, iv_switch.getTop(), iv_switch.getRight() + transX, iv_switch.getBottom());
                        // These clamps keep the thumb from passing the left or right edge of the
                        // track.
                        if (iv_switch.getLeft() <= 0) {
                            iv_switch.layout(0, iv_switch.getTop(), iv_switch.getMeasuredWidth(), iv_switch.getBottom());
                        }
                        if (iv_switch.getRight() >= getWidth()) {
                            iv_switch.layout(getWidth() - iv_switch.getMeasuredWidth(), iv_switch.getTop(), getWidth(), iv_switch.getBottom());
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release within 0.05 px of the press point counts as a tap and toggles
                        // the state; for example, a press at 10.00 and a release at 10.03 open a
                        // closed switch.
                        if (Math.abs(event.getX() - startX) <= 0.05) {
                            if (CURRENT_SWITCH_STATE == CLOSE) {
                                open();
                            } else {
                                close();
                            }
                            return true;
                        }
                        // Otherwise the thumb snaps by its centre. With width 100 and a 40 px
                        // thumb at left 25, the centre is 45, below 50, so the switch closes.
                        if (iv_switch.getLeft() + iv_switch.getMeasuredWidth() / 2 < getWidth() / 2) {
                            close();
                        } else {
                            open();
                        }
                        break;
                }
                return true;
            }
        });
    }

    private void open() {
        setBackgroundResource(bg_res_open);
        iv_switch.setImageResource(thumb_open);
        // The thumb sits 1 px from the right edge and 2 px from the top, and the listener fires
        // only when the state actually changes.
        iv_switch.layout(getWidth() - iv_switch.getMeasuredWidth() - 1, 2, getWidth() - 1, iv_switch.getMeasuredHeight() + 2);
        if (CURRENT_SWITCH_STATE != OPEN) {
            CURRENT_SWITCH_STATE = OPEN;
            if (mListener != null) {
                mListener.open();
            }
        }
    }

    private void close() {
        setBackgroundResource(bg_res_close);
        iv_switch.setImageResource(thumb_close);
        // Unlike open, close notifies the listener every time, even when the switch is already
        // closed, including after a drag that ends on the left.
        iv_switch.layout(0, iv_switch.getTop(), iv_switch.getMeasuredWidth(), iv_switch.getBottom());
        CURRENT_SWITCH_STATE = CLOSE;
        if (mListener != null) {
            mListener.close();
        }
    }

    public int getSwitchState() {
        return CURRENT_SWITCH_STATE;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The thumb is moved back to match the current state after RelativeLayout's own pass, on
        // every layout.
        super.onLayout(changed, l, t, r, b);
        if (CURRENT_SWITCH_STATE == OPEN) {
            iv_switch.layout(getWidth() - iv_switch.getMeasuredWidth() - 1, 2, getWidth() - 1, iv_switch.getMeasuredHeight() + 2);
        } else {
            iv_switch.layout(0, iv_switch.getTop(), iv_switch.getMeasuredWidth(), iv_switch.getBottom());
        }
    }

    public interface OnSwitchStateListener {
        void close();

        void open();
    }

}
