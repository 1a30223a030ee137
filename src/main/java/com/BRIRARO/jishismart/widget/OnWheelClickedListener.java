package com.BRIRARO.jishismart.widget;

/**
 * Wheel clicked listener interface.
 * <p>Interface OnWheelClickedListener.</p>
 */
public interface OnWheelClickedListener {
    /**
     * Callback method to be invoked when current item clicked
     * <p>Method void onItemClicked(WheelView wheel, int itemIndex).</p>
     *
     * @param wheel     the wheel view
     * @param itemIndex the item index
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
