/*
 * Builds a read-only text description of one linkage. onCreate reads the model from the current
 * family and passes it to initUI, which fills several labels. The name, execution target, active
 * time window and active days are always shown. A trigger-condition line and a summary tip are
 * added only when the linkage has a condition device. Open or close wording comes from whether a
 * stored value equals 1. Alert sensors are phrased as an alarm rather than as open or close.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.BaseSceneModel;
import com.BRIRARO.jishismart.model.LinkageModel;
import com.BRIRARO.jishismart.model.manager.DeviceManager;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.TimerManager;

/**
 * 详细的联动描述信息
 * **/
public class LinkageDetailActivity extends BaseActivity {
    /**
     * Filled once in onCreate; initUI reads it on every line without a null check.
     */
    private LinkageModel linkageModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An anonymous BasePresenter with no overrides; this screen does all its work in initUI.
        setPresenter(new BasePresenter() {});
        // Must be read before initUI runs, because initUI dereferences linkageModel throughout.
        linkageModel= FamilyManager.getFamilyManager().getCurrentFamily().getLinkageDetail();//获取需要显示的联动
        setContentView(R.layout.linkage_detail);
        initUI();
    }

    public void initUI(){
        ImageView ivBack=(ImageView)findViewById(R.id.ivBack);
        TextView linkage_detial_name=(TextView) findViewById(R.id.linkage_detial_name);
        TextView linkage_detial_condition = (TextView) findViewById(R.id.linkage_detial_condition);
        TextView  linkage_detial_exe=(TextView) findViewById(R.id.linkage_detial_exe);
        TextView linkage_detial_time =(TextView) findViewById(R.id.linkage_detial_time);
        TextView linkage_detial_date =(TextView) findViewById(R.id.linkage_detial_date);
        TextView linkage_detial_tip=(TextView) findViewById(R.id.linkage_detial_tip);
        linkage_detial_name.setText("联动名称："+linkageModel.linkage_name);
        if (linkageModel.conditionDev!=null){ //判断如果存在触发条件设备的化
            String conditionDevtype;
            // Curtains take their open/close state from condition_touch and all other devices from
            // condition_value. Only 1 means open; any other value, including 0, reads as close.
            if (linkageModel.conditionDev.type.equals("curtain")){//说明条件是窗帘触发
                if (1==linkageModel.condition_touch){
                    conditionDevtype="打开";
                }else {
                    conditionDevtype="关闭";
                }
            }else {
                //不是窗帘就是普通的开关设备
                if (1==linkageModel.condition_value){
                    conditionDevtype="打开";
                }else {
                    conditionDevtype="关闭";
                }
            }
            // For alert sensors the computed open/close word is dropped, giving "<name>报警"
            // instead.
            if (DeviceManager.getDeviceManager().isAlertSensor(linkageModel.conditionDev.type)){
                linkage_detial_condition.setText("触发条件："+linkageModel.conditionDev.name+"报警");
            }else {
                linkage_detial_condition.setText("触发条件："+conditionDevtype+linkageModel.conditionDev.name);
            }
            String str="执行情景或执行设备";
            // A non-empty scene list wins over deviceModel. Names are joined with a trailing comma
            // that is then cut: for scenes A and B, "A,B," becomes "A,B".
            if (linkageModel.sceneModelList.size()>0){//说明执行的是情景
                String scenceName="";
                for (BaseSceneModel bsm:linkageModel.sceneModelList
                        ) {
                    scenceName+=bsm.name+",";
                }
                if (!"".equals(scenceName)){
                    str="执行["+scenceName.substring(0,scenceName.lastIndexOf(","))+"]情景";
                }
            }else {
                //说明执行的是设备
                if(linkageModel.deviceModel!=null){
                    String deviceModeltype;
                    if (1==linkageModel.dev_value){
                        deviceModeltype="打开";
                    }else {
                        deviceModeltype="关闭";
                    }
                    str=deviceModeltype+"["+linkageModel.deviceModel.name+"]设备";
                }
            }
            // getDays turns linkage_day into a day label. When it returns "不重复", the bracketed day
            // list is replaced by "在当天".
            String time="在["+ TimerManager.getTimerManager().getDays(linkageModel.linkage_day)+"]";
            if ("不重复".equals(TimerManager.getTimerManager().getDays(linkageModel.linkage_day))){
                time="在当天";
            }
            if (DeviceManager.getDeviceManager().isAlertSensor(linkageModel.conditionDev.type)){
                linkage_detial_tip.setText("Tip:"+time+"的["+linkageModel.start_time+" - "+linkageModel.end_time+"]这个时间段内，"+"当"+linkageModel.conditionDev.name+"报警时，"+str);
            }else {
                linkage_detial_tip.setText("Tip:"+time+"的["+linkageModel.start_time+" - "+linkageModel.end_time+"]这个时间段内，"+"当"+linkageModel.conditionDev.name+conditionDevtype+"时，"+str);
            }
        }
        // The execution line does not depend on conditionDev, so it is set even when the condition
        // block above is skipped.
        if (linkageModel.sceneModelList.size()>0){//说明执行的是情景
            String scenceName="";
            for (BaseSceneModel bsm:linkageModel.sceneModelList
            ) {
                scenceName+=bsm.name+",";
            }
            if ("".equals(scenceName)){
                linkage_detial_exe.setText("执行情景：找不到情景(情景已被删除)");
            }else {
                linkage_detial_exe.setText("执行情景："+scenceName.substring(0,scenceName.lastIndexOf(",")));
            }
        }else {
            //执行的是设备
            if (linkageModel.deviceModel!=null){
                String deviceModeltype;
                if (1==linkageModel.dev_value){
                    deviceModeltype="打开";
                }else {
                    deviceModeltype="关闭";
                }
                String str="执行设备："+deviceModeltype+linkageModel.deviceModel.name;
                linkage_detial_exe.setText(str);
            }else {
                linkage_detial_exe.setText("执行设备：找不到设备(设备已被删除)");
            }
        }
        // Time window and days are shown as stored, with no formatting or validation.
        linkage_detial_time.setText("生效时间段："+linkageModel.start_time+" - "+linkageModel.end_time);
        linkage_detial_date.setText("生效日期："+TimerManager.getTimerManager().getDays(linkageModel.linkage_day));
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
