/*
 * Lays out a head, one pullable list and a foot, moved together by one signed offset.
 * onFinishInflate picks the list and adds the head first and the foot last. onMeasure gives the
 * list the layout's full size and gives the head and foot their natural heights. Those heights are
 * the pull thresholds. dispatchTouchEvent sees each event before the list does. It turns finger
 * movement into pullDownY or pullUpY and a state. On release it calls the listener and springBack.
 * refreshFinish/loadmoreFinish then set DONE and post a delayed slide home. The state, the two
 * offsets and backAnimator are shared by all these paths.
 */
package com.BRIRARO.jishismart.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;

/**
 * Pull-to-refresh container around one PullableListView (the child given in the layout). It adds
 * a head above the list and a foot below it. Pulling the list down past the head's height and
 * letting go calls onRefresh; pulling it up past the foot's height calls onLoadMore. The head or
 * foot stays out, turning, until the screen calls refreshFinish / loadmoreFinish with 0 (success)
 * or 1 (failure); the result is shown for a second, then the list slides back.
 */
public class PullToRefreshLayout extends ViewGroup {

    /**
     * Each callback fires once per release past the threshold, during touch dispatch on the main
     * thread. The implementer must later call refreshFinish or loadmoreFinish, or the head or foot
     * stays out.
     */
    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    /**
     * Only 0 counts as success in refreshFinish/loadmoreFinish; any other value shows the failure
     * text.
     */
    private static final int SUCCEED = 0;

    /**
     * INIT is idle. RELEASE_TO_REFRESH and RELEASE_TO_LOAD are armed while dragging past a
     * threshold. REFRESHING and LOADING wait for the screen. DONE shows the result.
     */
    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int RELEASE_TO_LOAD = 3;
    private static final int LOADING = 4;
    private static final int DONE = 5;

    /** finger distance over list distance while pulling */
    private static final float RESISTANCE = 2f;
    /**
     * RESULT_SHOW_MS is how long the result text stays before the slide home; BACK_MS is the
     * length of every slide.
     */
    private static final long RESULT_SHOW_MS = 1000;
    private static final long BACK_MS = 200;

    private int state = INIT;
    private OnRefreshListener mListener;

    /** how far the list is pulled down (>= 0) or up (<= 0) */
    private float pullDownY = 0;
    /**
     * Only one of the two offsets is ever nonzero, because each drag branch requires the other to
     * be 0.
     */
    private float pullUpY = 0;
    /**
     * The Y of the previous event, so each move adds only its own step, not the distance from the
     * down point.
     */
    private float lastY;
    /**
     * Set once the current gesture has moved the list. It makes the cancel to the list happen once
     * and makes the release be swallowed.
     */
    private boolean pulling;

    private View refreshView;
    private View pullableView;
    private View loadmoreView;
    private TextView tvRefreshState;
    private ProgressBar pbRefreshing;
    private TextView tvLoadState;
    private ProgressBar pbLoading;

    /**
     * Only one slide runs at a time; a new touch or a new springBack cancels the running one.
     */
    private ValueAnimator backAnimator;
    /**
     * Carries the delayed return posted by finish(), and is cleared when the view is detached.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Takes the first PullableListView child. The head goes in at index 0 and the foot at the end,
     * and changeState(INIT) writes the first texts into them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof PullableListView) {
                pullableView = getChildAt(i);
                break;
            }
        }
        // A child that is not a PullableListView is laid out, but canPullDown/canPullUp return
        // false for it, so it never pulls.
        if (pullableView == null && getChildCount() > 0) {
            pullableView = getChildAt(0);
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        refreshView = inflater.inflate(R.layout.layout_ptr_refresh_head, this, false);
        loadmoreView = inflater.inflate(R.layout.layout_ptr_load_foot, this, false);
        tvRefreshState = (TextView) refreshView.findViewById(R.id.tvPtrRefreshState);
        pbRefreshing = (ProgressBar) refreshView.findViewById(R.id.pbPtrRefreshing);
        tvLoadState = (TextView) loadmoreView.findViewById(R.id.tvPtrLoadState);
        pbLoading = (ProgressBar) loadmoreView.findViewById(R.id.pbPtrLoading);
        addView(refreshView, 0);
        addView(loadmoreView);
        changeState(INIT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout takes its own size from the specs; the children are then measured again
        // against that size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == pullableView) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            } else {
                // An UNSPECIFIED height lets the head and the foot take their natural heights,
                // which refreshDist/loadmoreDist then use as thresholds.
                measureChild(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With no children there is no list, and nothing is laid out.
        if (pullableView == null) {
            return;
        }
        int width = r - l;
        // Only one offset is nonzero, so the sum is the signed shift. For example, with a 100px
        // head and pullDownY 120, the head sits at 20..120 and the list starts at 120; with
        // pullUpY -80, the list starts at -80 and the foot follows its bottom.
        int offset = (int) (pullDownY + pullUpY);
        refreshView.layout(0, offset - refreshView.getMeasuredHeight(), width, offset);
        pullableView.layout(0, offset, width, offset + pullableView.getMeasuredHeight());
        loadmoreView.layout(0, pullableView.getBottom(), width,
                pullableView.getBottom() + loadmoreView.getMeasuredHeight());
    }

    private float refreshDist() {
        return refreshView.getMeasuredHeight();
    }

    private float loadmoreDist() {
        return loadmoreView.getMeasuredHeight();
    }

    private boolean canPullDown() {
        return pullableView instanceof PullableListView && ((PullableListView) pullableView).canPullDown();
    }

    private boolean canPullUp() {
        return pullableView instanceof PullableListView && ((PullableListView) pullableView).canPullUp();
    }

    /**
     * Handled in dispatchTouchEvent so the layout sees every event, even those the list would
     * consume.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (pullableView == null) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                pulling = false;
                // Cancelling the slide leaves the list where it is, so the finger can catch it in
                // mid-slide.
                if (backAnimator != null) {
                    backAnimator.cancel();
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                // Dividing by RESISTANCE means a 100px finger move shifts the list 50px.
                float dy = (ev.getY() - lastY) / RESISTANCE;
                lastY = ev.getY();
                boolean moved = false;
                // A pull down starts only with no pull up in progress and no load running, and it
                // goes on while already pulled down. It is clamped to 0..height. For example, with
                // a 100px head, 90 plus a 15px step gives 105, which arms RELEASE_TO_REFRESH;
                // dropping back to 95 returns to INIT. During a refresh the list can still be
                // dragged, but the state is kept.
                if (pullUpY == 0 && state != LOADING && (pullDownY > 0 || (dy > 0 && canPullDown()))) {
                    pullDownY = Math.min(Math.max(0, pullDownY + dy), getMeasuredHeight());
                    if (state != REFRESHING) {
                        changeState(pullDownY >= refreshDist() ? RELEASE_TO_REFRESH : INIT);
                    }
                    moved = true;
                } else if (pullDownY == 0 && state != REFRESHING && (pullUpY < 0 || (dy < 0 && canPullUp()))) {
                    pullUpY = Math.max(Math.min(0, pullUpY + dy), -getMeasuredHeight());
                    if (state != LOADING) {
                        changeState(-pullUpY >= loadmoreDist() ? RELEASE_TO_LOAD : INIT);
                    }
                    moved = true;
                }
                // A moved event is consumed and never reaches the list.
                if (moved) {
                    requestLayout();
                    if (!pulling) {
                        // the list loses this gesture: it must not scroll or click while pulled
                        pulling = true;
                        // A copy is sent, so the original event is left unchanged; the copy is
                        // recycled after use.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The state changes before springBack, so springBack sees REFRESHING or LOADING
                // and stops at the head or foot height instead of at 0. For example, with a 100px
                // head, a release at 150 slides to 100; a release at 60 in INIT slides to 0.
                if (state == RELEASE_TO_REFRESH) {
                    changeState(REFRESHING);
                    if (mListener != null) {
                        mListener.onRefresh(this);
                    }
                } else if (state == RELEASE_TO_LOAD) {
                    changeState(LOADING);
                    if (mListener != null) {
                        mListener.onLoadMore(this);
                    }
                }
                if (pullDownY != 0 || pullUpY != 0) {
                    springBack();
                }
                // Swallowing the release of a pull keeps the list from treating it as a click.
                if (pulling) {
                    pulling = false;
                    return true;
                }
                break;
        }
        // Events the pull did not take go to the children unchanged.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Slides the list to where the state wants it: the head's height while refreshing, the
     * foot's height while loading, otherwise home.
     */
    private void springBack() {
        if (backAnimator != null) {
            backAnimator.cancel();
        }
        // Only one offset is nonzero, so this picks the side to animate.
        final boolean down = pullDownY != 0;
        float from = down ? pullDownY : pullUpY;
        float to;
        if (state == REFRESHING && down) {
            // min keeps a refresh pushed back above the head where it is: released at 40 with a
            // 100px head, it slides 40 to 40.
            to = Math.min(pullDownY, refreshDist());
        } else if (state == LOADING && !down) {
            to = Math.max(pullUpY, -loadmoreDist());
        } else {
            to = 0;
        }
        backAnimator = ValueAnimator.ofFloat(from, to);
        backAnimator.setDuration(BACK_MS);
        backAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                if (down) {
                    // Each frame writes the offset and asks for layout, and onLayout then moves
                    // the views.
                    pullDownY = value;
                } else {
                    pullUpY = value;
                }
                requestLayout();
            }
        });
        backAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also runs after cancel(), so a slide stopped part way leaves the
                // offsets alone. Only a finished slide home outside a running refresh or load
                // resets the texts.
                if (pullDownY == 0 && pullUpY == 0 && state != REFRESHING && state != LOADING) {
                    changeState(INIT);
                }
            }
        });
        backAnimator.start();
    }

    /**
     * Ends a refresh: 0 shows success, anything else failure; the head goes back after a second.
     */
    public void refreshFinish(int refreshResult) {
        // Called when a refresh ends. It sets DONE whatever the current state is.
        pbRefreshing.setVisibility(View.GONE);
        tvRefreshState.setText(refreshResult == SUCCEED ? R.string.ptr_refresh_succeed : R.string.ptr_refresh_fail);
        finish();
    }

    /**
     * Ends a load: 0 shows success, anything else failure; the foot goes back after a second.
     */
    public void loadmoreFinish(int loadResult) {
        pbLoading.setVisibility(View.GONE);
        tvLoadState.setText(loadResult == SUCCEED ? R.string.ptr_load_succeed : R.string.ptr_load_fail);
        finish();
    }

    /**
     * DONE keeps the head or foot out while the result shows. A drag in that second changes the
     * state, so the posted return skips its work.
     */
    private void finish() {
        state = DONE;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == DONE) {
                    if (pullDownY != 0 || pullUpY != 0) {
                        springBack();
                    } else {
                        changeState(INIT);
                    }
                }
            }
        }, RESULT_SHOW_MS);
    }

    /**
     * Only INIT resets the texts and spinners on both sides. Every other state touches only its
     * own side, and DONE touches nothing, so the result text stays.
     */
    private void changeState(int to) {
        state = to;
        switch (state) {
            case INIT:
                tvRefreshState.setText(R.string.ptr_pull_to_refresh);
                pbRefreshing.setVisibility(View.GONE);
                tvLoadState.setText(R.string.ptr_pullup_to_load);
                pbLoading.setVisibility(View.GONE);
                break;
            case RELEASE_TO_REFRESH:
                tvRefreshState.setText(R.string.ptr_release_to_refresh);
                break;
            case REFRESHING:
                tvRefreshState.setText(R.string.ptr_refreshing);
                pbRefreshing.setVisibility(View.VISIBLE);
                break;
            case RELEASE_TO_LOAD:
                tvLoadState.setText(R.string.ptr_release_to_load);
                break;
            case LOADING:
                tvLoadState.setText(R.string.ptr_loading);
                pbLoading.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the pending return and stops the slide, so neither one runs against the view after
        // it leaves the window.
        handler.removeCallbacksAndMessages(null);
        if (backAnimator != null) {
            backAnimator.cancel();
        }
    }
}
