/*
 * Presenter for the alarm image screen; it has no logic of its own and only narrows getView to
 * AlarmImageActivity.
 */
package com.BRIRARO.jishismart.presenter;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.contract.AlarmImageContract;
import com.BRIRARO.jishismart.view.Activity.AlarmImageActivity;

public class AlarmImagePresenter extends BasePresenter implements AlarmImageContract.Presenter {

    @Override
    public AlarmImageActivity getView() {
        return (AlarmImageActivity) super.getView();
    }
}
