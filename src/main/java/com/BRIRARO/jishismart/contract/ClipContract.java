/*
 * Only the presenter declares a method, initSrcPic. The view is empty.
 */
package com.BRIRARO.jishismart.contract;

public interface ClipContract {

    interface View {

    }

    interface Presenter {
        void initSrcPic();
    }
}
