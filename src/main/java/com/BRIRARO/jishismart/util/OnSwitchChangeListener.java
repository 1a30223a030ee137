/*
 * Callback that receives a switch's new checked state.
 */
package com.BRIRARO.jishismart.util;

public interface OnSwitchChangeListener {
    void check(boolean isChecked);
}
