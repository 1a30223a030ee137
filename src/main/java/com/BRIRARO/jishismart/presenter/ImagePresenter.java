/*
 * Binds an ImageActivity view to the base presenter, adding only a getView that returns it as that
 * concrete type.
 */
package com.BRIRARO.jishismart.presenter;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.contract.ImageContract;
import com.BRIRARO.jishismart.view.Activity.ImageActivity;

public class ImagePresenter extends BasePresenter implements ImageContract.Presenter {

    @Override
    public ImageActivity getView() {
        return (ImageActivity) super.getView();
    }
}
