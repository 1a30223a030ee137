package com.BRIRARO.jishismart.widget;

/**
 * Wheel changed listener
 * <p>Interface OnWheelChangedListener.</p>
 */
public interface OnWheelChangedListener {

    /**
     * Callback method to be invoked when current item changed
     * <p>Method void onChanged(WheelView wheel, int oldValue, int
     * newValue).</p>
     *
     * @param wheel    WheelView
     * @param oldValue int
     * @param newValue int
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
