/*
 * Callback for an operation on a music id with a state, and for fetch completion.
 */
package com.BRIRARO.jishismart.util;

public interface OnMusicOperateListener {
    void onMusicOperate(int id, int state);

    void onGetMusicComplete();
}
