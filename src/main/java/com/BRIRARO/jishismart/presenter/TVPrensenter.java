/*
 * Presenter for the TV remote screen, with the same flow as the set-top-box one. An online flag
 * from YKManager gates key commands sent through YKOperator. In learn mode, a tap marks one key
 * pending and requests learning over MQTT, and EventBus learn events resolve that key. A timeout
 * resets it to stopped; a code is merged into the view's code string and marks the key learned.
 * EditeYKCode uploads the merged string and, on success, saves it locally. refreshYKOnline has to
 * run before sending, since online defaults to false.
 */
package com.BRIRARO.jishismart.presenter;

import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.TVContract;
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
import com.BRIRARO.jishismart.view.Activity.TVActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class TVPrensenter extends BasePresenter implements TVContract.Presenter {

    /**
     * Written only by getStatu. sendCMD, sendAirCMD and canLearn read it.
     */
    private boolean online;
    /**
     * The last learn_code from a learn event. The inner AsyncTask has a field of the same name
     * that shadows it.
     */
    private String code;

    @Override
    public TVActivity getView() {
        return (TVActivity) super.getView();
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
        // Any device-state update pushed through the shared MqttManager re-checks online status.
        // The immediate getStatu call sets the flag without waiting for an update.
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
        // Skips all work if the view has been detached. Any record returned for this remote's id
        // counts as online.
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
        // Reacts only to learn-refresh actions while the screen is in learn mode.
        if (eventMessage.getAction().equals("com.BRIRARO.jishismartREFRESH_YK_LEARN")) {
            if (getView().islearn) {
                // A missing learn_code becomes an empty string, which is handled like a learned
                // code below.
                code = (String) eventMessage.get("learn_code", "");
                // A timeout returns the pending key to stopped, so canLearn will accept another
                // key.
                if ("IR_LEARN_TIMEOUT".equals(code)) {
                    for (LearnModel lm : getView().learnModels) {
                        if (lm.getLearnType() == 1) {
                            lm.setLearnType(0);
                        }
                    }
                    showLearn();
                } else {
                    // IR_LEARN_START is only an acknowledgement, so no key changes state.
                    if (!"IR_LEARN_START".equals(code)) {
                        for (LearnModel lm : getView().learnModels) {
                            if (lm.getLearnType() == 1) {
                                lm.setLearnType(2);
                                // Each pending key's code is folded into the view's full code
                                // string, which is what gets uploaded.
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
     * Uploads only when some key is learned (type 2). Otherwise it returns without showing
     * loading.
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
     * Runs the upload off the main thread. The view's code string is zipped, Base64-encoded and
     * sent with the remote id, and the reply is handled back on the main thread.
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
            // Stored in a field so that the local record saved in onPostExecute gets the same
            // encoded text that was uploaded.
            code = new String(Base64.encode(compressedByte, Base64.DEFAULT));
            return NetManager.getNetManager().editYKCode(getView().id, code);
        }

        @Override
        protected void onPostExecute(String result) {
            if (getView() != null) {
                getView().hideLoading();
                // Marker string returned by NetManager when the request itself failed.
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            getView().showToast("学习成功");
                            // After a successful upload, the IRInfo stored for this remote id
                            // takes the encoded code, is saved, and a REFRESH_YK event is posted.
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
                        // A reply that is not valid JSON or lacks success shows the same
                        // network-error text as the SERVER_EXCEPTION case.
                        getView().showToast(getView().getString(R.string.internet_exception));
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
     * In learn mode a tap arms that key for learning; otherwise it sends the key's command.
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
     * Returns true only when online and no key is pending (type 1), which keeps learning to one
     * key at a time.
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
     * Shows every key marker and sets its colour from the learn type. Unknown types leave the
     * background unchanged.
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
     * Hides all markers and stops any pending key. The MQTT stop request is sent only when a key
     * was actually pending.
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
     * Marks the tapped key pending, with the command as its key code. It then requests learning
     * from the center and redraws the markers.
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
