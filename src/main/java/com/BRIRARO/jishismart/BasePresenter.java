/*
 * Holds the BaseActivity a presenter drives; BaseActivity.setPresenter sets it and its onDestroy
 * clears it to null.
 */
package com.BRIRARO.jishismart;

import com.BRIRARO.jishismart.util.Tools;

public abstract class BasePresenter {

    private BaseActivity mView;

    public void setView(BaseActivity mView) {
        this.mView = Tools.checkNotNull(mView);
    }

    public BaseActivity getView() {
        return mView;
    }

    public void clearView() {
        mView = null;
    }
}
