package com.BRIRARO.jishismart.widget;

/**
 * Wheel scrolled listener interface.
 * <p>Interface OnWheelScrollListener.</p>
 */
public interface OnWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started.
     * <p>Method void onScrollingStarted(WheelView wheel).</p>
     *
     * @param wheel the wheel view
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * Callback method to be invoked when scrolling ended.
     * <p>Method void onScrollingFinished(WheelView wheel).</p>
     *
     * @param wheel the wheel view
     */
    void onScrollingFinished(WheelView wheel);
}
