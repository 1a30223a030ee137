/*
 * Registers a gateway with the server on an AsyncTask and then mirrors the result locally. The
 * gateway goes either into an existing family given by id or into a new family given by name. On
 * success the task stores or updates the GatewayInfo for the uuid and switches the current family
 * through SPManager. addSuccess then posts a family-refresh event, makes the uuid the current
 * gateway and closes the screen. On failure the server's info text or a network-error toast is
 * shown.
 */
package com.BRIRARO.jishismart.presenter;

import android.os.AsyncTask;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.AddGatewayContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.model.GatewayInfo;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.Manager.SettingsManager;
import com.BRIRARO.jishismart.view.Activity.AddGatewayActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AddGatewayPresenter extends BasePresenter implements AddGatewayContract.Presenter {
    @Override
    public AddGatewayActivity getView() {
        return (AddGatewayActivity) super.getView();
    }

    /**
     * Adds the gateway to an existing family, so the task gets no family name.
     */
    @Override
    public void addGateway(String uuid, String gatewayName, int familyId, String mac) {
        new AddGateway(UserManager.getUserManager().getCurrentUser().uid, uuid, gatewayName, familyId, null, mac).execute();
    }

    /**
     * Adds the gateway to a family that does not exist yet; familyId -1 tells the task to use the
     * by-name server call.
     */
    @Override
    public void addGateway(String uuid, String gatewayName, String familyName, String mac) {
        new AddGateway(UserManager.getUserManager().getCurrentUser().uid, uuid, gatewayName, -1, familyName, mac).execute();
    }

    /**
     * Runs only after the gateway record has been saved, so the refreshed family list and the new
     * current gateway already see it.
     */
    private void addSuccess(String uuid) {
        //发送通知刷新家庭列表
        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_FAMILY"));
        //切换gatewayUuid
        SettingsManager.gatewayUuid = uuid;
        getView().finish(); //结束添加网关界面
    }

    /**
     * Holds the request arguments in fields so onPostExecute can reuse uuid, name and familyId
     * when it builds the local record.
     */
    private class AddGateway extends AsyncTask {
        private int uid, familyId;
        private String uuid, gatewayName, familyName, mac;

        //添加网关
        public AddGateway(int uid, String uuid, String gatewayName, int familyId, String familyName, String mac) {
            this.uid = uid;
            this.uuid = uuid;
            this.gatewayName = gatewayName;
            this.familyId = familyId;
            this.familyName = familyName;
            this.mac = mac;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // -1 is the marker set by the by-name overload; any other value is taken as a real
            // family id.
            if (familyId == -1) { //家庭名称不存在
                return NetManager.getNetManager().addGateway(uid, uuid, gatewayName, familyName, mac);
            }
            return NetManager.getNetManager().addGateway(uuid, gatewayName, familyId, mac);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The view can be gone by the time the request returns, and then the result is
            // dropped.
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                // NetManager's failure marker string; anything else is parsed as a JSON object.
                if (result.equals("SERVER_EXCEPTION"))
                    getView().showToast(getView().getString(R.string.internet_exception)); //网络异常
                else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) { //添加网关成功，本地存储网关信息
                            // An existing local record for this uuid is reused, so re-adding the
                            // same gateway updates it instead of creating a second record.
                            GatewayInfo gatewayInfo = DaoHelper.getHelper().queryGatewayfromUuid(getView(), uuid);
                            if (gatewayInfo == null) {
                                gatewayInfo = new GatewayInfo();
                            }
                            if (familyId == -1) { //家庭名称不存在
                                // In the by-name case the new family's id comes from the response;
                                // a non-numeric family_id throws, so nothing is saved and an
                                // error message is shown.
                                String famliy_id = jsonObject.getString("family_id");
                                gatewayInfo.setFamily_id(famliy_id);
                                //切换家庭
                                SPManager.getSPManager().changeFamily(getView(), Integer.parseInt(famliy_id));
                            } else {
                                // An existing family id is stored as text, e.g. 7 becomes "7", the
                                // same form as family_id in the by-name branch.
                                gatewayInfo.setFamily_id(familyId + "");
                                //切换家庭
                                SPManager.getSPManager().changeFamily(getView(), familyId);
                            }
                            // A response without gw_id throws here, before anything is saved.
                            String gw_id = jsonObject.getString("gw_id");
                            gatewayInfo.setName(gatewayName);
                            gatewayInfo.setUuid(uuid);
                            gatewayInfo.setGid(gw_id);
                            DaoHelper.getHelper().save(getView(), gatewayInfo, 2);
                            addSuccess(uuid);
                        } else {
                            getView().showToast(jsonObject.getString("info"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        getView().showToast(getView().getString(R.string.internet_exception));
                    }
                }
            }
        }
    }
}
