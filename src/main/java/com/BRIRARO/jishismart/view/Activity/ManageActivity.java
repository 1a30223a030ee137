/*
 * Menu screen that forwards each management button to ManagePresenter.toActivity with the target
 * activity class, covering families, rooms, gateways, devices, cameras and two infrared screens.
 * The layout is shown without any view binding in code.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.ManageContract;
import com.BRIRARO.jishismart.presenter.ManagePresenter;

/**
 * 管理界面
 *
 */
public class ManageActivity extends BaseActivity implements ManageContract.View, View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new ManagePresenter());
        setContentView(R.layout.activity_manage);
    }

    @Override
    public ManagePresenter getPresenter(){
        return (ManagePresenter) super.getPresenter();
    }

    @Override
    public void onClick(View v) {
        // Routes taps by view id; ids not listed do nothing. The back id closes this screen
        // instead of opening another.
        switch (v.getId()){
            case R.id.ivBack:
                finish();
                break;
            case R.id.btnManageFamily:
                getPresenter().toActivity(FamilyActivity.class);
                break;
            case R.id.btnManageRoom:
                getPresenter().toActivity(RoomActivity.class);
                break;
            case R.id.btnManageGateway:
                getPresenter().toActivity(GatewayActivity.class);
                break;
            case R.id.btnManageDev:
                getPresenter().toActivity(DeviceActivity.class);
                break;
            case R.id.btnManageCamera:
                getPresenter().toActivity(CameraActivity.class);
                break;
            case R.id.btnManage_ir_yk:
                getPresenter().toActivity(IrYKActivity.class);
                break;
            case R.id.btnManageIr:
                getPresenter().toActivity(IrActivity.class);
                break;
        }
    }
}
