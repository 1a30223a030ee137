/*
 * Drives the remote-control screen for a projector. It sends commands through YKOperator while the
 * controller is online, tracks that online state through YKManager and MQTT updates, and runs an
 * infrared learning flow. In learn mode a tapped key is marked pending (type 1) and MQTT is asked
 * to start learning. An EventBus message carrying the learned code then turns the pending key into
 * learned (type 2) and merges the code into the view's code string, or resets the key on timeout.
 * EditeYKCode uploads the compressed, Base64-encoded code and stores it locally. The online flag
 * set by getStatu gates sending and learning, so refreshYKOnline must run before commands go out.
 */
package com.BRIRARO.jishismart.presenter;

import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.ProjectorContract;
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
import com.BRIRARO.jishismart.view.Activity.ProjectorActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectorPrensenter extends BasePresenter implements ProjectorContract.Presenter {

    /**
     * False until getStatu finds the device in YKManager; sendCMD, sendAirCMD and canLearn all
     * read it.
     */
    private boolean online;
    /**
     * Holds the learn result from the most recent learn event and is overwritten by each one.
     */
    private String code;

    public ProjectorActivity getView() {
        return (ProjectorActivity) super.getView();
    }

    @Override
    public void sendCMD(String CMD) {
        if (online) {
            // The command is built from the view's id and code string, which is the same string
            // that learning rewrites.
            YKOperator.getYkOperator().OperateYK(getView().id, getView().code, CMD);
        } else {
            getView().showToast("遥控中心离线");
        }
    }

    @Override
    public void sendAirCMD(String CMD) {
        if (online)
            YKOperator.getYkOperator().OperateAir(getView().id, getView().code, CMD, true);
        else
            getView().showToast("遥控中心离线");
    }

    @Override
    public void refreshYKOnline() {
        // Replaces any listener MqttManager already had; each device state update re-runs the
        // online check.
        MqttManager.getMqttManager().setOnDeviceControllerListener(new IDeviceControllerListener() {
            @Override
            public void updateDeviceState(YKCenterModel ykCenterModel) {
                getStatu();
            }
        });
        // Checks once right away, so the state is correct before any MQTT update arrives.
        getStatu();
    }

    public void getStatu() {
        // The MQTT callback can fire after the view has gone, so nothing is touched then.
        if (getView() != null) {
            // The device counts as online whenever YKManager returns a non-null entry for the
            // view's id.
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
        // Reacts only to the learn refresh action, and only while the view is in learn mode; other
        // actions are ignored.
        if (eventMessage.getAction().equals("com.BRIRARO.jishismartREFRESH_YK_LEARN") && getView().islearn) {
            code = (String) eventMessage.get("learn_code", "");
            // On timeout, pending keys go back to unlearned (0), so canLearn allows a new attempt.
            if ("IR_LEARN_TIMEOUT".equals(code)) {
                for (LearnModel lm : getView().learnModels) {
                    if (lm.getLearnType() == 1) {
                        lm.setLearnType(0);
                    }
                }
                showLearn();
            } else {
                // IR_LEARN_START only acknowledges the request and changes nothing; any other
                // value is taken as the learned code.
                if (!"IR_LEARN_START".equals(code)) {
                    for (LearnModel lm : getView().learnModels) {
                        if (lm.getLearnType() == 1) {
                            lm.setLearnType(2);

                            // Merges the learned code into the view's code for this key; for a
                            // pending key "power", view.code becomes getCodeByLearncode(old code,
                            // "power", learned code).
                            getView().code = YKOperator.getYkOperator().getCodeByLearncode(getView().code, lm.getKeyCode(), code);
                        }
                    }

                    showLearn();
                }
            }
        }
    }

    /**
     * Uploads only when at least one key has reached learned (type 2); otherwise the call does
     * nothing.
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

    class asEditeYKCode extends AsyncTask<String, String, String> {
        /**
         * Keeps the encoded string so onPostExecute stores exactly what was sent.
         */
        private String code;

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected String doInBackground(String... params) {
            Tools tools = new Tools();
            // The view's code string is compressed, then Base64-encoded before the upload.
            byte[] select_info = tools.getZipCompress(getView().code);
            code = new String(Base64.encode(select_info, Base64.DEFAULT));
            return NetManager.getNetManager().editYKCode(getView().id, code);
        }

        @Override
        protected void onPostExecute(String result) {

            getView().hideLoading();
            // SERVER_EXCEPTION is the NetManager result for a failed request; anything else is
            // parsed as JSON.
            if (result.equals("SERVER_EXCEPTION")) {
                getView().showToast(getView().getString(R.string.internet_exception));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        getView().showToast("学习成功");
                        // The uploaded encoded string goes into the local record for this id, and
                        // REFRESH_YK is posted so listeners reload.
                        IRInfo irInfo = DaoHelper.getHelper().queryIrinfofromIid(getView(), getView().id);
                        if (irInfo != null) {
                            irInfo.setCode(code);
                        }
                        DaoHelper.getHelper().save(getView(), irInfo, 4);
                        EventBus.getDefault().post(new EventMessage
                                ("com.BRIRARO.jishismartREFRESH_YK"));
                    } else {
                        getView().showToast(jsonObject.getString("info"));
                    }
                } catch (JSONException e) {
                    // A response that is not valid JSON is logged and reported to the user. Loading
                    // has already been hidden, so the screen is not left blocked.
                    e.printStackTrace();
                    getView().showToast(getView().getString(R.string.internet_exception));
                }
            }
        }
    }

    @Override
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * In learn mode a tap starts learning that key; otherwise it sends the command.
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
     * Returns false with a toast when offline, and false when some key is already pending, so only
     * one key learns at a time.
     */
    public boolean canLearn() {
        if (!online) {
            getView().showToast("遥控中心离线");
            return false;
        } else {
            boolean isexit = false;
            for (LearnModel lm : getView().learnModels) {
                if (lm.getLearnType() == 1) {
                    isexit = true;
                }
            }
            if (!isexit) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Background shows state: 0 is white, 1 (pending) is yellow, 2 (learned) is green; any other
     * value keeps the current background.
     */
    public void showLearn() {
        for (LearnModel lm : getView().learnModels) {
            lm.getTextView().setVisibility(View.VISIBLE);
            switch (lm.getLearnType()) {
                case 0:
                    lm.getTextView().setBackgroundResource(R.drawable.learn_circle_white);
                    break;
                case 2:
                    lm.getTextView().setBackgroundResource(R.drawable.learn_circle_green);
                    break;
                case 1:
                    lm.getTextView().setBackgroundResource(R.drawable.learn_circle_yellow);
                    break;
            }
        }
    }

    /**
     * Leaving learn mode cancels a pending key, setting it back to 0. The stop request is sent to
     * the device only if a key was actually pending.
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
     * Marks the model whose view is the tapped TextView as pending and records cmd as its key
     * code; the learn request is sent even if no model matched.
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
