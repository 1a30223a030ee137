/*
 * Presenter for the set-top-box remote screen. It keeps an online flag for the remote-control
 * center, sends key commands through YKOperator, and runs the infrared learning flow. In learn
 * mode, a tapped key is marked as learning (type 1) and an MQTT learn request is sent. The
 * EventBus learn event then either resets the key on timeout, or merges the received code into the
 * view's code string and marks the key learned (type 2). EditeYKCode uploads the merged code and,
 * on success, saves it locally. refreshYKOnline must run first, because online starts false and
 * both send methods refuse until getStatu sets it.
 */
package com.BRIRARO.jishismart.presenter;

import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.TVBoxContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.model.IRInfo;
import com.BRIRARO.jishismart.model.LearnModel;
import com.BRIRARO.jishismart.model.YKCenterModel;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.util.YKCenter.IDeviceControllerListener;
import com.BRIRARO.jishismart.util.YKOperator;
import com.BRIRARO.jishismart.view.Activity.TVBoxActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class TVBoxPrensenter extends BasePresenter implements TVBoxContract.Presenter {

    /**
     * Set only by getStatu, and checked by sendCMD, sendAirCMD and canLearn.
     */
    private boolean online;
    /**
     * Holds the last learn_code read from a learn event. The AsyncTask below declares its own code
     * field, which shadows this one.
     */
    private String code;

    @Override
    public TVBoxActivity getView() {
        return (TVBoxActivity) super.getView();
    }

    @Override
    public void sendCMD(String CMD) {
        if (online) {
            YKOperator.getYkOperator().OperateYK(getView().id, getView().code, CMD);
        } else {
            getView().showToast("遥控中心离线");
        }
    }

    @Override
    public void sendAirCMD(String CMD) {
        if (online) {
            YKOperator.getYkOperator().OperateAir(getView().id, getView().code, CMD, true);
        } else {
            getView().showToast("遥控中心离线");
        }
    }

    @Override
    public void refreshYKOnline() {
        // Installs a listener on the shared MqttManager so that every device-state update
        // re-checks online status. The direct getStatu call below sets the flag right away instead
        // of waiting for the first update.
        MqttManager.getMqttManager().setOnDeviceControllerListener(new IDeviceControllerListener() {
            @Override
            public void updateDeviceState(YKCenterModel ykCenterModel) {
                //刷新遥控中心在线状态
                getStatu();
            }
        });
        getStatu();
    }

    //根据遥控器ID检查遥控中心在线状态
    public void getStatu() {
        // The view may be gone when a state update arrives late, so nothing is touched then. The
        // center counts as online whenever YKManager returns any record for this remote's id.
        if (getView() != null) {
            if (YKManager.getykManager().getDeviceOnline(getView().id) != null) {
                online = true;
                getView().setOnline();
            } else {
                online = false;
                getView().setOffline();
            }
        }
    }

    @Override
    public void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage eventMessage) {
        // Only learn-refresh actions are handled, and only while the screen is in learn mode.
        if (eventMessage.getAction().equals("com.BRIRARO.jishismartREFRESH_YK_LEARN")) {
            if (getView().islearn) {
                // Falls back to an empty string. That matches neither marker, so it goes down the
                // learned-code branch below.
                code = (String) eventMessage.get("learn_code", "");
                // On timeout the pending key (type 1) goes back to stopped, which also lets
                // canLearn accept a new key.
                if ("IR_LEARN_TIMEOUT".equals(code)) {
                    for (LearnModel lm : getView().learnModels) {
                        if (lm.getLearnType() == 1) {
                            lm.setLearnType(0);
                        }
                    }
                    showLearn();
                } else {
                    // IR_LEARN_START only acknowledges the request, so the pending key stays
                    // yellow until a code or a timeout arrives.
                    if (!"IR_LEARN_START".equals(code)) {
                        for (LearnModel lm : getView().learnModels) {
                            if (lm.getLearnType() == 1) {
                                lm.setLearnType(2);
                                // The learned code for this key is merged into the view's whole
                                // code string, and EditeYKCode later uploads that string.
                                getView().code = YKOperator.getYkOperator().getCodeByLearncode(getView().code, lm.getKeyCode(), code);
                            }
                        }
                        showLearn();
                    }
                }
            }
        }
    }

    /**
     * Starts the upload only if at least one key reached learned (type 2). Otherwise nothing
     * happens and no loading indicator appears.
     */
    public void EditeYKCode() {
        boolean isexit = false;
        for (LearnModel lm : getView().learnModels) {
            if (lm.getLearnType() == 2) {
                isexit = true;
            }
        }
        if (isexit) {
            new asEditeYKCode().execute();
        }
    }

    /**
     * Uploads the view's merged code. doInBackground zips it, Base64-encodes it and posts it with
     * the remote's id; onPostExecute reports the server reply on the main thread.
     */
    class asEditeYKCode extends AsyncTask<String, String, String> {

        private String code;

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected String doInBackground(String... params) {
            byte[] compressedByte = new Tools().getZipCompress(getView().code);
            // Kept in a field so that onPostExecute can store the same encoded string in the local
            // record.
            code = new String(Base64.encode(compressedByte, Base64.DEFAULT));
            return NetManager.getNetManager().editYKCode(getView().id, code);
        }

        @Override
        protected void onPostExecute(String result) {
            if (getView() != null) {
                getView().hideLoading();
                // NetManager returns this marker instead of JSON when the request failed.
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            getView().showToast("学习成功");
                            // On success, the local IRInfo for this remote id gets the encoded
                            // code and is saved. A REFRESH_YK event then tells other subscribers
                            // to reload.
                            IRInfo irInfo = DaoHelper.getHelper().queryIrinfofromIid(getView(), getView().id);
                            if (irInfo != null) {
                                irInfo.setCode(code);
                            }
                            DaoHelper.getHelper().save(getView(), irInfo, 4);
                            EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_YK"));
                        } else {
                            getView().showToast(jsonObject.getString("info"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Reached when the reply is not valid JSON or has no boolean success
                        // field.
                        getView().showToast("学习失败");
                    }
                }
            }
        }
    }

    @Override
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * A key tap either arms learning for that key or, outside learn mode, sends its command.
     */
    public void resolveOnclick(TextView textView, String cmd) {
        if (getView().islearn) {
            if (canLearn()) {
                setLearnType(textView, cmd);
            }
        } else {
            sendCMD(cmd);
        }
    }

    /**
     * Learning is allowed only when the center is online and no key is already pending (type 1),
     * so keys are learned one at a time.
     */
    public boolean canLearn() {
        if (!online) {
            getView().showToast("遥控中心离线");
        } else {
            boolean isexit = false;
            for (LearnModel lm : getView().learnModels) {
                if (lm.getLearnType() == 1) {
                    isexit = true;
                }
            }
            if (!isexit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes every key's marker visible and colours it by learn type. Values other than 0, 1 and 2
     * keep their current background.
     */
    public void showLearn() {
        for (LearnModel lm : getView().learnModels) {
            lm.getTextView().setVisibility(View.VISIBLE);
            switch (lm.getLearnType()) {

                case 0:// 停止学习
                    lm.getTextView().setBackgroundResource(R.drawable.learn_circle_white);
                    break;

                case 1:// 正在学习
                    lm.getTextView().setBackgroundResource(R.drawable.learn_circle_yellow);
                    break;

                case 2:// 学习成功
                    lm.getTextView().setBackgroundResource(R.drawable.learn_circle_green);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Leaving learn mode hides all markers and resets any pending key to stopped. A stop request
     * goes to the center only if a key was pending, so an idle exit sends nothing over MQTT.
     */
    public void hideLearn() {
        boolean isneedStop = false;
        for (LearnModel lm : getView().learnModels) {
            if (lm.getLearnType() == 1) {
                lm.setLearnType(0);
                isneedStop = true;
            }
            lm.getTextView().setVisibility(View.INVISIBLE);
        }
        if (isneedStop) {
            MqttManager.getMqttManager().YKStopLearn(YKManager.getykManager().getDevicebyID(getView().id));
        }
    }

    /**
     * Finds the tapped view among the models with equals and marks it pending, storing the command
     * as its key code. It then asks the center to start learning and redraws the markers.
     */
    public void setLearnType(TextView tv, String cmd) {
        for (LearnModel lm : getView().learnModels) {
            if (tv.equals(lm.getTextView())) {
                lm.setLearnType(1);
                lm.setKeyCode(cmd);
            }
        }
        MqttManager.getMqttManager().YKLearn(YKManager.getykManager().getDevicebyID(getView().id));
        showLearn();
    }
}
