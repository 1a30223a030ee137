/*
 * Shows the details of one alert: device image, name and type, room, gateway name and version,
 * time and alert text. onCreate asks AlertInfoPresenter for the data, and the setter methods are
 * how these views get filled. Clicks on the type, room and gateway texts, and on the delete
 * button, go through onClick to the matching presenter action, and the delete button is hidden
 * when the current family's isMyFamily flag is false.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.AlertInfoContract;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.presenter.AlertInfoPresenter;

/**
 * @dec 提醒详情页面
 */

public class AlertInfoActivity
        extends BaseActivity
        implements AlertInfoContract.View, View.OnClickListener{
    //设备图像
    private ImageView ivDevImg;
    //设备名称
    private TextView tvDevName;
    //设备类型
    private TextView tvDevType;
    //当前区域
    private TextView tvRoomName;
    //网关名字
    private TextView tvGatewayName;
    //网关版本
    private TextView tvGatewayVer;
    //时间
    private TextView tvTime;
    //Alert动作
    private TextView tvAlert;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new AlertInfoPresenter());
        setContentView(R.layout.activity_alert_info);
        initUI();
        // getData is called after initUI, since the setters below write to the bound views without
        // null checks.
        getPresenter().getData();
    }

    /**
     * 捆绑控件
     */
    private void initUI(){
        ivDevImg = (ImageView) findViewById(R.id.ivDevImg);
        //名字与类型
        tvDevName = (TextView) findViewById(R.id.tvDeviceName);
        tvDevType = (TextView) findViewById(R.id.tvDeviceType);
        // The type, room and gateway texts get this activity as their click listener, so their
        // clicks reach onClick and from there the presenter's navigation methods.
        tvDevType.setOnClickListener(this);
        //当前区域
        tvRoomName = (TextView) findViewById(R.id.tvCurrentRoom);
        tvRoomName.setOnClickListener(this);

        //网关名字与版本
        tvGatewayName = (TextView) findViewById(R.id.tvGatewayName);
        tvGatewayName.setOnClickListener(this);
        tvGatewayVer = (TextView) findViewById(R.id.tvGatewaySoftVer);

        //时间
        tvTime = (TextView) findViewById(R.id.tvAlertTime);
        //Alert动作
        tvAlert = (TextView) findViewById(R.id.tvAlert);

        //删除按钮
        if (!FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
            Button btnDeleteAlert = (Button) findViewById(R.id.btnDeleteAlert);
            btnDeleteAlert.setVisibility(View.GONE);
        }
    }

    /**
     * 捆绑监听
     * @param v 对应View
     */
    @Override
    public void onClick(View v){
        // Each id leads to one presenter action or to closing the page; any other id is ignored.
        switch (v.getId()){
            //点击返回
            case R.id.ivBack:
                finish();
                break;
            //点击设备类型跳转设备详情界面
            case R.id.tvDeviceType:
                getPresenter().toDevice();
                break;
            //跳转到区域界面
            case R.id.tvCurrentRoom:
                getPresenter().toRoom();
                break;
            //跳转到网关界面
            case R.id.tvGatewayName:
                getPresenter().toGateway();
                break;
            //删除当前提醒
            case R.id.btnDeleteAlert:
                getPresenter().deleteAlert();
                break;
            default:
                break;
        }
    }

    /**
     * @return 返回本界面的Presenter对象
     */
    @Override
    public AlertInfoPresenter getPresenter(){
        // The cast relies on onCreate having set an AlertInfoPresenter; any other type would throw
        // ClassCastException.
        return (AlertInfoPresenter) super.getPresenter();
    }

    /**
     * 设置图片资源
     * @param imgId 资源Id号
     */
    @Override
    public void setDevImage(int imgId){
        // imgId is a drawable resource id, passed straight to the image view.
        ivDevImg.setImageResource(imgId);
    }

    /**
     * 设置设备名字
     * @param devName 设备名字
     */
    @Override
    public void setDevName(String devName){
        tvDevName.setText(devName);
    }

    /**
     * 设置设备类型
     * @param type 设备类型字符串
     */
    @Override
    public void setDevType(String type){
        tvDevType.setText(type);
    }

    /**
     * 设置网关名字
     * @param gatewayName 网关名字
     */
    @Override
    public void setGatewayName(String gatewayName){
        tvGatewayName.setText(gatewayName);
    }

    /**
     * 设置网关版本
     * @param gatewayVer 网关版本
     */
    @Override
    public void setGatewayVer(String gatewayVer){
        tvGatewayVer.setText(gatewayVer);
    }

    /**
     * 设置区域名字
     * @param roomName 区域名字字符串
     */
    @Override
    public void setRoomName(String roomName){
        tvRoomName.setText(roomName);
    }

    /**
     * 设置时间字符串
     * @param time 时间字符串
     */
    @Override
    public void setTime(String time){
        tvTime.setText(time);
    }

    /**
     * 设置Alert内容
     * @param title 提醒内容
     */
    @Override
    public void setTitle(String title){
        // For a String argument Java picks this overload, so the text goes to the alert view
        // rather than to the window title that Activity's setTitle(CharSequence) would change.
        tvAlert.setText(title);
    }
}
