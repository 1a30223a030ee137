/*
 * Callback to request device status, either generally or for a share ID.
 */
package com.BRIRARO.jishismart.util;

public interface OnGetDevStatusListener {
    void getDevStatus();
    void getDevStatus(String shareId);
}
