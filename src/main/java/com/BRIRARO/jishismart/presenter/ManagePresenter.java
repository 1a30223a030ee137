/*
 * Opens other screens from the manage screen: toActivity starts whatever activity class it is
 * given, with that activity as the context.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.Intent;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.contract.ManageContract;
import com.BRIRARO.jishismart.view.Activity.ManageActivity;

public class ManagePresenter extends BasePresenter implements ManageContract.Presenter {
    @Override
    public ManageActivity getView() {
        return (ManageActivity)super.getView();
    }

    @Override
    public void toActivity(Class mClass) {
        Intent intent = new Intent(getView(),mClass);
        getView().startActivity(intent);
    }
}
