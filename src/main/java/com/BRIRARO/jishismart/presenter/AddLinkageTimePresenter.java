/*
 * Presenter for the add-linkage-time screen; it returns its attached view typed as
 * AddLinkageTimeActivity.
 */
package com.BRIRARO.jishismart.presenter;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.contract.AddLinkageTimeContract;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.view.Activity.AddLinkageTimeActivity;

public class AddLinkageTimePresenter extends BasePresenter implements AddLinkageTimeContract.Presenter {
    private String sceneName;
    private DeviceModel deviceModel;
    /**
     * The cast throws ClassCastException if a view of another type was attached.
     */
    @Override
    public AddLinkageTimeActivity getView() {
        return (AddLinkageTimeActivity) super.getView();
    }

    @Override
    public void getIntent() {

    }
}
