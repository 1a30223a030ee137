/*
 * Finds the alert chosen by the intent's "id" extra among the current family's alerts and fills
 * the view with its device, gateway, room, time, type and title. From there the user can go to the
 * room, device or gateway, or delete the alert. getData must run first, because every other action
 * returns or does nothing while alertModel is null. Deletion asks for confirmation and then runs
 * DeleteAlertTask, which calls NetManager in the background and posts a refresh event. On
 * "success" the task also removes the alert locally, sets result 1 and closes the screen.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.AlertInfoContract;
import com.BRIRARO.jishismart.model.AlertModel;
import com.BRIRARO.jishismart.model.manager.AlertManager;
import com.BRIRARO.jishismart.model.manager.DeviceManager;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.AlertInfoActivity;
import com.BRIRARO.jishismart.view.Activity.DeviceActivity;
import com.BRIRARO.jishismart.view.Activity.GatewayActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import org.greenrobot.eventbus.EventBus;

/**
 * 报警信息界面
 */

public class AlertInfoPresenter extends BasePresenter implements AlertInfoContract.Presenter{

    /**
     * Null until getData finds a matching id.
     */
    private AlertModel alertModel;//当前操作的报警信息对象

    @Override
    public AlertInfoActivity getView() {
        return (AlertInfoActivity) super.getView();
    }

    /**
     * 获取报警信息对象
     */
    @Override
    public void getData() {
        // Uses -1 when the intent carries no id.
        int id = getView().getIntent().getIntExtra("id" , -1);//目标报警信息ID

        // The loop does not break, so if several alerts share the id, the last one wins.
        for(AlertModel alert : FamilyManager.getFamilyManager().getCurrentFamily().alerts){
            if(alert.id == id){
                alertModel = alert;
            }
        }

        if(alertModel != null){
           // Device, gateway and room fields are filled only when the alert is linked to a device.
           if(alertModel.deviceModel != null) {
               getView().setDevImage(DeviceManager.getDeviceManager().
                       getDevPicture(alertModel.deviceModel.type,
                               alertModel.deviceModel.value, alertModel.deviceModel.lightIndex));
               getView().setDevName(alertModel.deviceModel.name);
               getView().setGatewayName(alertModel.deviceModel.gateway.name);
               getView().setGatewayVer(alertModel.deviceModel.gateway.softwareVer);
               // Room is optional; when it is null, the room name is simply not set.
               if(alertModel.deviceModel.room != null) {
                   getView().setRoomName(alertModel.deviceModel.room.name);
               }
           }

            getView().setTime(new Tools().getProbableTime(alertModel.time));

            // Type and title come from the alert's own deviceType, so they are shown even when no
            // device is linked.
            getView().setDevType(DeviceManager.getDeviceManager().getDevTypeName(alertModel.deviceType));

            getView().setTitle(AlertManager.getAlertManager().getDescByType(alertModel.deviceType));
        }
    }

    /**
     * 删除报警信息
     */
    @Override
    public void deleteAlert() {
        // Without a loaded alert, no dialog is shown.
        if(alertModel == null){
            return;
        }
        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                .setTitle(R.string.delete_alert)
                .setMessage(R.string.ensure_delete_alert)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion starts only from the positive button; cancel just dismisses the
                        // dialog.
                        new DeleteAlertTask(alertModel.id).execute();
                    }
                }).setNegativeButton(R.string.btn_cancel, null);
        builder.create().show();

    }

    /**
     * 刷新主页未修改报警信息状态
     */
    public void refreshMain() {
        // Posted on the default EventBus so that subscribers listening for this action refresh the
        // alert state.
        EventMessage eventMessage = new EventMessage("com.BRIRARO.jishismartREFRESH_ALERT");
        EventBus.getDefault().post(eventMessage);
    }

    /**
     * 查看房间
     */
    @Override
    public void toRoom() {
        if(alertModel != null && alertModel.deviceModel != null){
            Intent intent = new Intent();
            // Result code 2 with the "toRoom" action asks the calling screen to show a room.
            intent.setAction("toRoom");
            getView().setResult(2 , intent);

            // roomId is added only when the device belongs to a room.
            if(alertModel.deviceModel.room != null){
                intent.putExtra("roomId" , alertModel.deviceModel.room.id);
            }
            getView().finish();
        }
    }

    /**
     * 查看设备
     */
    @Override
    public void toDevice() {
        if(alertModel != null && alertModel.deviceModel != null){
            // Opens DeviceActivity keyed by the device's mac.
            Intent intent = new Intent(getView(), DeviceActivity.class);
            if(alertModel.deviceModel != null) {
                intent.putExtra("deviceMac", alertModel.deviceModel.mac);
            }
            getView().startActivity(intent);
        }
    }

    /**
     * 查看网关
     */
    @Override
    public void toGateway() {
        if(alertModel != null && alertModel.deviceModel != null){
            Intent intent = new Intent(getView(), GatewayActivity.class);
            // gatewayId is added only when the device has a gateway; the activity opens either
            // way.
            if(alertModel.deviceModel != null && alertModel.deviceModel.gateway != null) {
                intent.putExtra("gatewayId", alertModel.deviceModel.gateway.id);
            }
            getView().startActivity(intent);
        }
    }




    /**
     * 删除报警信息异步任务类
     */
    private class DeleteAlertTask extends AsyncTask{
        /**
         * Id of the alert to delete, fixed when the task is created.
         */
        private int alertId;

        public DeleteAlertTask(int alertId) {
            this.alertId = alertId;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background call, so the loading indicator appears
            // first.
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The network call runs off the main thread; its result's string form is checked in
            // onPostExecute.
            return NetManager.getNetManager().deleteAlert(alertId);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Returns early when the view is gone by the time the task finishes.
            if(getView() == null){
                return;
            }
            getView().hideLoading();
            // "SERVER_EXCEPTION" shows a network error, "success" removes the alert, and any other
            // string shows a generic failure.
            String operateJS = o.toString();
            // The refresh event is posted for every outcome, not only on success.
            refreshMain();
            if (operateJS.equals("SERVER_EXCEPTION")) {
                getView().showToast(getView().getString(R.string.internet_exception));
            } else if (operateJS.equals("success")) {
                // Stops right after the removal, so the loop never continues over the modified
                // list.
                for(AlertModel alert : FamilyManager.getFamilyManager().getCurrentFamily().alerts){
                    if(alert.id == alertId){
                        FamilyManager.getFamilyManager().getCurrentFamily().alerts.remove(alert);
                        break;
                    }
                }

                getView().showToast(R.string.operate_success);
                // Result code 1 tells the calling screen that the alert was deleted.
                getView().setResult(1);
                getView().finish();
            } else {
                getView().showToast(getView().getString(R.string.fail));
            }

        }
    }
}
