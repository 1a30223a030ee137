/*
 * Drives the remote-matching screen. operate sends a test key code from the selected candidate
 * remote to the current device over MQTT and updates the position labels. getRemoteControl saves
 * the chosen candidate through asAddYK, which fetches its details through ykanInterface,
 * compresses and Base64-encodes rc_command, and posts it through NetManager. On success the task
 * writes an IRInfo record, appends the new id to the room, adds a YKModel to the in-memory room
 * and device, posts an EventBus message and closes the screen. init must run first, since it
 * creates ykanInterface.
 */
package com.BRIRARO.jishismart.presenter;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.MatchContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.model.IRInfo;
import com.BRIRARO.jishismart.greendao.model.RoomInfo;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.YKCenterModel;
import com.BRIRARO.jishismart.model.YKModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.util.YKCenter.IDeviceControllerListener;
import com.BRIRARO.jishismart.util.YKCenter.http.YkanIRInterface;
import com.BRIRARO.jishismart.util.YKCenter.http.YkanIRInterfaceImpl;
import com.BRIRARO.jishismart.util.YKCenter.model.KeyCode;
import com.BRIRARO.jishismart.util.YKCenter.model.MatchRemoteControl;
import com.BRIRARO.jishismart.view.Activity.MatchActivity;

import java.io.IOException;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchPresenter extends BasePresenter implements MatchContract.Presenter {
    /**
     * Set in init and read by asAddYK in the background, so init must run before getRemoteControl.
     */
    public YkanIRInterface ykanInterface;
    private static String TAG="messageArrived";

    @Override
    public MatchActivity getView() {
        return (MatchActivity)super.getView();
    }

    @Override
    public void init() {
        ykanInterface = new YkanIRInterfaceImpl(getView());
        MqttManager.getMqttManager().setOnDeviceControllerListener(new IDeviceControllerListener() {
            @Override
            public void updateDeviceState(YKCenterModel ykCenterModel) {
                // The callback can fire after the screen is gone, so the indicator is touched only
                // while a view is attached.
                if(getView()!=null){
                    if(ykCenterModel.getOnline()){
                        getView().showToast("遥控中心上线");
                        getView().ivOnline.setImageResource(R.drawable.shape_online);
                    }else{
                        getView().showToast("遥控中心掉线");
                        getView().ivOnline.setImageResource(R.drawable.shape_offline);
                    }
                }
            }
        });
    }

    @Override
    public void operate() {
        if(NetManager.getNetManager().isNetworkAvailable(getView())){
            //发射信号
            MatchRemoteControl matchRemoteControl = getView().remoteControls.get(getView().current_type);
            HashMap<String, KeyCode> hashMap = matchRemoteControl.getRcCommand();
            // tid 7 sends the on key, tids 2, 5, 6 and 10 send power, tid 1 sends ok, and any
            // other tid sends nothing; a missing key also sends nothing.
            if (getView().tid == 7) {
                if (hashMap.containsKey("on")) {
                    KeyCode keyCode = hashMap.get("on");
                    Log.d(TAG, "SrcCode: " + keyCode.getSrcCode());
                    // The key's source code goes to the current device through MqttManager.
                    MqttManager.getMqttManager().operate(YKManager.getykManager().getCurrentDevice(), keyCode.getSrcCode());
                }
            } else {
                if (getView().tid == 2 || getView().tid ==10|| getView().tid ==5|| getView().tid ==6) {
                    if (hashMap.containsKey("power")) {
                        KeyCode keyCode = hashMap.get("power");
                        Log.d(TAG, "SrcCode: " + keyCode.getSrcCode());
                        MqttManager.getMqttManager().operate(YKManager.getykManager().getCurrentDevice(), keyCode.getSrcCode());
                    }
                } else {
                    if (getView().tid == 1) {
                        if (hashMap.containsKey("ok")) {
                            KeyCode keyCode = hashMap.get("ok");
                            Log.d(TAG, "SrcCode: " + keyCode.getSrcCode());
                            MqttManager.getMqttManager().operate(YKManager.getykManager().getCurrentDevice(), keyCode.getSrcCode());
                        }
                    }
                }
            }
            // The labels update even when no key was sent; for example, current_type 0 with 12
            // candidates shows 1 / 12.
            getView().tvTypeNum.setText((getView().current_type+1) + " / " + getView().remoteControls.size());
            getView().tvType.setText(matchRemoteControl.getName() + " " + matchRemoteControl.getBeRmodel());
        }
    }

    /**
     * 提交添加的遥控,然后返回
     * */
    @Override
    public void getRemoteControl(String name,int roomId) {
        // The device uuid and tid are read now, while the candidate itself is read from
        // current_type when the task runs.
        new asAddYK(YKManager.getykManager().getCurrentDevice().getUuid(),name,getView().tid+"",roomId).execute();
    }


    /**
     * 添加成功后，把对应遥控添加到房间
     * */
    private void addIr2Room(int roomId,String irId){
        // The room's ir_id field is a comma-terminated list; for example, "3," with irId 7 becomes
        // "3,7,", and the record is then saved back.
        RoomInfo roomInfo = DaoHelper.getHelper().queryRoomfromRid(getView(),String.valueOf(roomId));
        String irIdDB = roomInfo.getIr_id() + irId+",";
        roomInfo.setIr_id(irIdDB);
        DaoHelper.getHelper().save(getView(),roomInfo,1);
    }

    class asAddYK extends AsyncTask<String,String,String>{
        /**
         * code and version are filled in doInBackground and read again in onPostExecute for the
         * database and memory copies.
         */
        private String code,version,uuid,name,type;
        private int roomId;

        public asAddYK(String uuid,String name,String type,int roomId) {
            this.uuid = uuid;
            this.name = name;
            this.type = type;
            this.roomId = roomId;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected String doInBackground(String... params) {
            // A failed detail lookup ends the task with null, which onPostExecute reports as a
            // failed add.
            JSONObject remoteControlInfo = ykanInterface.getRemoteDetails(getView().remoteControls.get(getView().current_type).getRid());
            if(null == remoteControlInfo){
                return null;
            }
            try {
                String rc_command = remoteControlInfo.getString("rc_command");

                // rc_command is zip-compressed and then Base64-encoded, so code holds the
                // compressed form that is sent to the server and stored in IRInfo.
                byte[] result = new Tools().getZipCompress(rc_command);
                code = new String(Base64.encode(result,Base64.DEFAULT));
                version = remoteControlInfo.getString("version");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            // Returns the raw server reply, or the SERVER_EXCEPTION marker, to onPostExecute.
            return NetManager.getNetManager().addYK(uuid,code,name,type,version,roomId);
        }

        @Override
        protected void onPostExecute(String result) {
            // Skipped entirely when the screen is no longer attached.
            if(getView()!=null){
                getView().hideLoading();
                if(null == result){
                    getView().showToast("添加失败");
                    return;
                }
                if (result.equals("SERVER_EXCEPTION"))
                    getView().showToast(getView().getString(R.string.internet_exception));
                else{
                    try {
                        JSONObject resultJSON = new JSONObject(result);
                        if(resultJSON.getBoolean("success")){
                            getView().showToast("添加成功");
                            String ir_id = resultJSON.getString("id");
                            //同步到数据库，增加一条ir_id记录
                            IRInfo irInfo = DaoHelper.getHelper().queryIrinfofromIid(getView(),ir_id);
                            if(irInfo==null){
                                irInfo = new IRInfo();
                            }
                            irInfo.setYid(uuid);
                            irInfo.setType(type);
                            irInfo.setName(name);
                            irInfo.setIid(ir_id);
                            irInfo.setCode(code);
                            irInfo.setVersion(version);
                            //保存到数据库
                            DaoHelper.getHelper().save(getView(), irInfo, 4);
                            //添加到房间
                            addIr2Room(roomId,ir_id);
                            //添加到内存
                            YKModel ykModel = new YKModel();
                            // The server id must be numeric to become the model's id.
                            ykModel.id = Integer.valueOf(ir_id);

                            // The in-memory model needs readable commands, so code is decoded from
                            // Base64 and unzipped; if unzipping returns null, GZip is tried on the
                            // same bytes, and afterwards code no longer holds the compressed form.
                            if(!"".equals(code)){
                                byte[] decodeResult = Base64.decode(code,Base64.DEFAULT);
                                code = new Tools().getZipUncompress(decodeResult);
                                if(null == code){
                                    code = new Tools().uncompressWithGZip(decodeResult);
                                }
                            }
                            ykModel.code = code;
                            ykModel.name = name;
                            ykModel.version = version;
                            ykModel.type = Integer.valueOf(type);
                            ykModel.online = true;
                            // The room may not be loaded in FamilyManager; the model is then added
                            // only to the current device.
                            RoomModel room = FamilyManager.getFamilyManager().getRoomById(roomId);
                            if(room!=null)
                                room.addYK(ykModel);
                            YKManager.getykManager().getCurrentDevice().addYKModek(ykModel);
                            //发送更新通知，更新后关闭本活动
                            EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartADD_IR_COMPLETE"));
                            getView().finish();
                        }else {
                            // When success is false, the server's info text is shown and the
                            // screen stays open.
                            getView().showToast(resultJSON.getString("info"));
                        }
                    } catch (JSONException e) {
                        // JSON and IO failures are only printed; no toast is shown, and the
                        // loading indicator was already hidden above.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
