/*
 * Shows the current family's devices grouped by gateway in a list, and runs the owner's per-device
 * menu when a row is tapped. Data flows from FamilyManager's gateways into listCategorys, which
 * the ListAdapter renders; the same list is rebuilt in place when a GET_DEV_COMPLETE event arrives
 * through EventBus. Menu actions open nested MAlertDialog screens whose confirm buttons either
 * send MQTT commands or start AsyncTasks and plain threads, and their results update device
 * models, DaoHelper records and preferences, then post events. The door-lock password flow is
 * ordered: sendValidationCode sets the shared session and countdown, ValidateTask checks the code,
 * and editDoorPass stores the password. initGateway must run before rows can be tapped, and
 * registerEventBus before list refreshes arrive.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.adapter.ViewHolder;
import com.BRIRARO.jishismart.contract.DeviceContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.model.GatewayInfo;
import com.BRIRARO.jishismart.greendao.model.RoomInfo;
import com.BRIRARO.jishismart.model.BaseSceneModel;
import com.BRIRARO.jishismart.model.DeviceModel;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.Key4Model;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.model.manager.DeviceManager;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.RoomManager;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.Category;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.DeviceActivity;
import com.BRIRARO.jishismart.view.Activity.TimerDevActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter for DeviceActivity. Most of its state lives in fields, because anonymous listeners and
 * AsyncTasks created in one dialog read values written by another, such as session,
 * btnSendValidationCode, alertdialog, roomPosition and currentScene.
 */
public class DevicePresenter extends BasePresenter implements DeviceContract.Presenter {

    /**
     * Holds one Category per gateway, titled with the gateway name and holding that gateway's
     * devices. The adapter is built on this same list object, so onEventMainThread clears and
     * refills it in place rather than replacing it; a new list would leave the adapter showing the
     * old rows.
     */
    private List<Category> listCategorys = new ArrayList<Category>();
    /**
     * Stays null until initGateway finds a current family. The event handler checks for null
     * before notifying it; the click handlers are only installed together with it.
     */
    private ListAdapter listAdapter;

    /**
     * Index chosen in the move-room spinner, written by its selection listener and read by the
     * dialog's OK button. It is a field, so it keeps its value from the last dialog until the
     * spinner reports a new selection.
     */
    private int roomPosition = 0;

    /**
     * Position picked in the scene spinner, with -1 meaning nothing is chosen. It is reset to -1
     * each time the scene dialog is built, so an earlier choice is not reused.
     */
    private int currentScene;
    /**
     * SMS session id, set by sendValidationCode and later passed to ValidateTask. The code typed
     * by the user is therefore checked against the session of the most recent send request; it is
     * still null if no code was requested.
     */
    private String session;
    /**
     * Points at the send-code button of the most recently built password dialog. The countdown
     * methods write to it, so they need that dialog to have been created first.
     */
    private Button btnSendValidationCode;
    /**
     * The password dialog, kept so editDoorPass can dismiss it once the server replies.
     */
    private MAlertDialog alertdialog;
    /**
     * Used only to post the countdown runnable; it runs on the thread whose Looper was current
     * when the presenter was built.
     */
    private Handler mHandler;
    /**
     * Countdown length in seconds. currentTime counts down from it once a code is sent and is set
     * back to it when the countdown reaches zero.
     */
    private final int TOTAL_TIME = 60;
    private int currentTime = TOTAL_TIME;

    /**
     * Narrows the base view to DeviceActivity so the activity's own methods and its lvGateway
     * field can be used; a view of any other type makes the cast throw ClassCastException.
     */
    @Override
    public DeviceActivity getView() {
        return (DeviceActivity) super.getView();
    }

    /**
     * A Handler built with the no-argument constructor binds to the Looper of the constructing
     * thread, so the presenter has to be created on a thread with a Looper, normally the main
     * thread. handleMessage only calls super, because the handler just runs posted runnables.
     */
    public DevicePresenter() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Builds a new session per request by appending a random UUID to the current username, and
     * uses the username as the phone number. Example: user "13800000000" gives session
     * "13800000000" followed by a fresh 36-character UUID.
     */
    public void sendValidationCode() {
        session = UserManager.getUserManager().getCurrentUser().username + UUID.randomUUID().toString();
        new SendShortMessage(session, UserManager.getUserManager().getCurrentUser().username).execute();

    }

    /**
     * Requests an SMS code in the background. onPreExecute shows the loading view on the UI
     * thread, doInBackground performs the network call, and onPostExecute parses the reply back on
     * the UI thread.
     */
    class SendShortMessage extends AsyncTask {

        private String session;
        private String phone;

        public SendShortMessage(String session, String phone) {
            this.session = session;
            this.phone = phone;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().sendShortMessageByDoorLock(session, phone);
        }

        @Override
        protected void onPostExecute(Object o) {

            // The activity may be gone by the time the request finishes, so every UI step is
            // skipped when there is no view.
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                // NetManager reports a transport failure as the literal text SERVER_EXCEPTION; any
                // other reply is parsed as JSON holding an integer result and an info message.
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        // A result of 1 starts the 60-second lock on the send button; the server's
                        // info text is shown whatever the result. A reply that is not JSON, or
                        // lacks either key, lands in the catch and shows the generic exception
                        // toast.
                        int result1 = jsonObject.getInt("result");
                        if (result1 == 1) {
                            startTimeing();
                        }
                        String info = jsonObject.getString("info");
                        getView().showLongToast(info);

                    } catch (Exception e) {
                        e.printStackTrace();
                        getView().showToast(R.string.exception);
                    }
                }
            }
        }
    }

    /**
     * Posts a runnable that re-posts itself every 1000 ms while currentTime is above zero.
     * Starting from 60: the first run disables the button and shows 59, and each later run lowers
     * the number; when the value reaches 0, the next run re-enables the button and sets
     * currentTime back to 60. If the view disappears, the runnable stops re-posting and
     * currentTime keeps its last value.
     */
    private void startTimeing() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    if (currentTime > 0) {
                        disableValidation();
                        currentTime--;
                        setValidateTime(currentTime);
                        mHandler.postDelayed(this, 1000);
                    } else {
                        enableValidation();
                        currentTime = TOTAL_TIME;
                        enableValidation();
                    }
                }
            }
        });
    }

    /**
     * Greys out and disables the send-code button while the countdown runs. It needs
     * btnSendValidationCode to have been set by the password dialog.
     */
    public void disableValidation() {
        btnSendValidationCode.setEnabled(false);
        btnSendValidationCode.setTextColor(getView().getResources().getColor(R.color.light_gray));
    }

    /**
     * Shows the remaining seconds followed by the validation_time suffix text, for example 59 plus
     * the suffix.
     */
    public void setValidateTime(int time) {
        btnSendValidationCode.setText(time + getView().getString(R.string.validation_time));
    }

    /**
     * Restores the send-code button's enabled state, colour and original label once the countdown
     * ends.
     */
    public void enableValidation() {
        btnSendValidationCode.setEnabled(true);
        btnSendValidationCode.setTextColor(getView().getResources().getColor(R.color.btn_send_validation_tx));
        btnSendValidationCode.setText(getView().getString(R.string.btn_send_validation_code));
    }

    /**
     * Builds one Category per gateway of the current family, creates the adapter that binds device
     * rows, and installs the row click handler that opens the device menu. With no current family,
     * no adapter or handler is set, and notifyEmpty then finds the list empty and shows the empty
     * view.
     */
    @Override
    public void initGateway() {
        FamilyModel currentFamily = FamilyManager.getFamilyManager().getCurrentFamily();
        if (currentFamily != null) {
            for (GatewayModel gatewayModel : currentFamily.gateways) {
                Category<DeviceModel> category = new Category(gatewayModel.name);

                category.addAll(gatewayModel.devices);
                listCategorys.add(category);
            }

            listAdapter = new ListAdapter(getView(), listCategorys, R.layout.lv_device_item) {
                @Override
                public void convert(ViewHolder helper, Object item) {
                    DeviceModel deviceModel = (DeviceModel) item;
                    ImageView ivDevice = (ImageView) helper.getView(R.id.ivImg);
                    ivDevice.setImageResource(DeviceManager.getDeviceManager().getDevPicture(
                            deviceModel.type, deviceModel.value, deviceModel.lightIndex));
                    if (deviceModel.room != null) {
                        TextView tvRoom = (TextView) helper.getView(R.id.tvItemSub);
                        tvRoom.setText(deviceModel.room.name);
                    }
                    TextView tvName = (TextView) helper.getView(R.id.tvItem);
                    tvName.setText(deviceModel.name);
                    TextView tvType = (TextView) helper.getView(R.id.tvItemInfo);
                    tvType.setText(DeviceManager.getDeviceManager().getDevTypeName(deviceModel.type));
                }
            };
            getView().setListAdapter(listAdapter);

            AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // position is the flat list position handed to the adapter, and the item is
                    // cast to DeviceModel. Every dialog below captures this model, so edits reach
                    // the shared object held by the gateway's device list.
                    final DeviceModel deviceModel = (DeviceModel) listAdapter.getItem(position);
                    // Only a family marked isMyFamily gets the edit menu; for any other family a
                    // no-permission notice is shown instead.
                    if (FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
                        final LayoutInflater layoutInflater = getView().getLayoutInflater();
                        View v = layoutInflater.inflate(R.layout.layout_device_menu, null);
                        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                .setTitle(getView().getString(R.string.tv_device_menu))
                                .setContentView(v)
                                .setCanceledOnTouchOutside(true);
                        // The title adds the last four characters of the MAC to the name. Example:
                        // name "Lamp" and MAC "AABBCCDD" give "Lamp(CCDD)". A MAC of four
                        // characters or fewer keeps the plain menu title.
                        if (!"".equals(deviceModel.name) && !"".equals(deviceModel.mac) && deviceModel.mac.length() > 4) {
                            builder.setTitle(deviceModel.name + "(" + deviceModel.mac.substring(deviceModel.mac.length() - 4) + ")");
                        }
                        // Extra menu rows are revealed by type: door_lock_1 gets the alert-user
                        // and password rows, key4 gets the key-binding row, and all other rows
                        // keep the visibility set in the layout.
                        if (deviceModel.type.equals("door_lock_1")) {
                            LinearLayout layoutAddAlertFinger = (LinearLayout) v.findViewById(R.id.layoutAddAlertFinger);
                            layoutAddAlertFinger.setVisibility(View.VISIBLE);
                            LinearLayout layoutAddPwdFinger = (LinearLayout) v.findViewById(R.id.layoutAddpwdFinger);
                            layoutAddPwdFinger.setVisibility(View.VISIBLE);
                        }
                        if ("key4".equals(deviceModel.type)) {
                            LinearLayout layoutSet = (LinearLayout) v.findViewById(R.id.layoutSetKey4);
                            layoutSet.setVisibility(View.VISIBLE);
                        }

                        // The menu is shown before its buttons get listeners; each button's
                        // handler first dismisses it, so only one dialog is open at a time.
                        final MAlertDialog dialog = builder.create();
                        dialog.show();

                        //新增密码设置
                        Button btnAddPwd = (Button) v.findViewById(R.id.btnAddpwdFinger);
                        // Opens the lock password dialog: two password fields and a code field,
                        // plus the button that requests the SMS code.
                        btnAddPwd.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                View v = LayoutInflater.from(getView()).inflate(R.layout.finger_pwd, null);
                                final EditText etPassword = (EditText) v.findViewById(R.id.etPassword);
                                // Tools is used to block special characters in both password
                                // fields; the code field is left unfiltered.
                                new Tools().setEditTextInhibitInputSpeChat(getView(), etPassword);
                                final EditText etConfirmPass = (EditText) v.findViewById(R.id.etConfirmPass);
                                new Tools().setEditTextInhibitInputSpeChat(getView(), etConfirmPass);
                                final EditText etValidationCode = (EditText) v.findViewById(R.id.etValidationCode);
                                //发送验证码按钮
                                btnSendValidationCode = (Button) v.findViewById(R.id.btnSendValidationCode);
                                // Assigning the field here makes the countdown update the send
                                // button of this dialog rather than that of an earlier one.
                                btnSendValidationCode.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        //短信验证
                                        sendValidationCode();
                                    }
                                });
                                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                        .setTitle(R.string.set_pw)
                                        .setContentView(v)
                                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Checks run in order and stop at the first failure,
                                                // each with its own toast: password given, at least
                                                // six characters, confirmation equal to the
                                                // password, code given. Example: "12345" fails the
                                                // length check; "123456" with confirmation "123465"
                                                // fails the match check. Only input that passes all
                                                // four reaches ValidateTask.
                                                String pwd = etPassword.getText().toString().trim();
                                                String cofpwd = etConfirmPass.getText().toString().trim();
                                                String valipwd = etValidationCode.getText().toString().trim();

                                                if (TextUtils.isEmpty(pwd)) {
                                                    getView().showToast(getView().getString(R.string.finger_pw_et));
                                                } else if (pwd.length() < 6) {
                                                    getView().showToast(getView().getString(R.string.set_pw_num));

                                                } else {

                                                    if (TextUtils.isEmpty(cofpwd) || !cofpwd.equals(pwd)) {
                                                        getView().showToast(getView().getString(R.string.finger_pw_comf));
                                                    } else {
                                                        //对验证码做验证
                                                        //短信验证
                                                        if (TextUtils.isEmpty(valipwd)) {
                                                            getView().showToast(getView().getString(R.string.finger_pw_validation));
                                                        } else {
                                                            // The session passed is the field set by the last
                                                            // sendValidationCode call, and the phone is again
                                                            // the current username, so the code is checked for
                                                            // the same user it was sent to.
                                                            new ValidateTask(session, UserManager.getUserManager().getCurrentUser().username, valipwd, deviceModel, pwd).execute();
                                                        }

                                                    }
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.btn_cancel, null);

                                // Kept in the field so that editDoorPass can close this dialog
                                // after the password is saved.
                                alertdialog = builder.create();
                                alertdialog.show();

                            }

                        });

                        // Opens a dialog that adds a named alert user to a door lock over MQTT.
                        Button btnAddFinger = (Button) v.findViewById(R.id.btnAddAlertFinger);
                        btnAddFinger.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                View v = LayoutInflater.from(getView()).inflate(R.layout.layout_username, null);
                                final EditText etUsername = (EditText) v.findViewById(R.id.etUsername);
                                new Tools().setEditTextInhibitInputSpeChat(getView(), etUsername);
                                // Only afterTextChanged does anything; the other two callbacks are
                                // required by TextWatcher and left empty.
                                etUsername.addTextChangedListener(new TextWatcher() {

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before,
                                                              int count) {

                                    }

                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                                  int after) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        // 编辑框内容改变之后的动作
                                        byte[] b;
                                        try {
                                            // The length limit is measured in GB2312 bytes, not
                                            // characters: ASCII letters take one byte and Chinese
                                            // characters two, so four Chinese characters (8 bytes)
                                            // exceed the 7-byte limit. The last character is
                                            // removed; changing the Editable here calls
                                            // afterTextChanged again, which repeats the check
                                            // until the text fits. A missing charset lands in the
                                            // catch and leaves the text unchanged.
                                            b = s.toString().getBytes("gb2312");
                                            if (b.length > 7) {
                                                s.delete(s.length() - 1, s.length());
                                                getView().showToast("长度超出限制");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                        .setTitle(R.string.btn_add_door_alert_user)
                                        .setContentView(v)
                                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                                // An empty name only marks the field with an error.
                                                // Otherwise the dialog closes, and the command is
                                                // sent only if both the device and its gateway
                                                // report online as 1; each offline case shows its
                                                // own toast.
                                                String name = etUsername.getText().toString().trim();
                                                if ("".equals(name)) {
                                                    etUsername.setError(getView().getString(R.string.et_username_empty));
                                                } else {
                                                    dialogInterface.dismiss();
                                                    if (deviceModel.online != 1) {
                                                        getView().showToast("设备已经离线");
                                                    } else if (deviceModel.gateway.online != 1) {
                                                        getView().showToast("设备的网关已经离线");
                                                    } else {
                                                        // The name is sent with a trailing percent sign. The
                                                        // success toast is shown as soon as the MQTT command
                                                        // is handed over, without waiting for any reply.
                                                        MqttManager.getMqttManager().addDoorAlertUser(deviceModel.gateway.uuid, deviceModel.mac,
                                                                name + "%");
                                                        getView().showToast(R.string.et_door_user_add_succeed);
                                                    }
                                                }

                                            }
                                        })
                                        .setNegativeButton(R.string.btn_cancel, null);
                                builder.create().show();

                            }
                        });

                        // Opens the four-key panel. The row is only made visible for type key4,
                        // and the cast assumes such devices are Key4Model instances.
                        Button btnSetKey4 = (Button) v.findViewById(R.id.btnSetKey4);
                        btnSetKey4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                final Key4Model key4Model = (Key4Model) deviceModel;
                                Tools tools = new Tools();
                                // Tools.needUpdate compares the gateway's software version with
                                // 1.1.8; when it reports that an update is needed, only a toast is
                                // shown and the panel does not open.
                                if (tools.needUpdate(key4Model.gateway.softwareVer, "1.1.8")) {
                                    getView().showToast(R.string.update_gateway);
                                } else {
                                    View v2 = LayoutInflater.from(getView()).inflate(R.layout.edit_key_4, null);
                                    final LinearLayout top = (LinearLayout) v2.findViewById(R.id.layoutKey4Top);
                                    final LinearLayout bottom = (LinearLayout) v2.findViewById(R.id.layoutKey4Bottom);
                                    // The row width is only known after layout, so the height is
                                    // set from a global layout listener. The listener stays
                                    // attached, and setKey4Botton's flag makes later calls do
                                    // nothing.
                                    ViewTreeObserver viewTreeObserver = top.getViewTreeObserver();
                                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            int width = top.getWidth();
                                            setKey4Botton(top, bottom, width);
                                        }
                                    });
                                    MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                                    builder.setTitle(R.string.set_key_4)
                                            .setContentView(v2)
                                            .setCanceledOnTouchOutside(true);
                                    final MAlertDialog dialog1 = builder.create();
                                    // Each key button shows what is bound to it. When both a
                                    // device and a scene are bound, the scene name wins because it
                                    // is written second. A tap closes the panel and opens the bind
                                    // menu with a 1-based key number.
                                    Button btnKey41 = (Button) v2.findViewById(R.id.btnKey41);
                                    if (key4Model.deviceModel0 != null) {
                                        btnKey41.setText(key4Model.deviceModel0.name);
                                    }
                                    if (key4Model.sceneModel0 != null) {
                                        btnKey41.setText(key4Model.sceneModel0.name);
                                    }
                                    btnKey41.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog1.dismiss();
                                            showBindKey4Menu(1, key4Model);
                                        }
                                    });
                                    // Same labelling and binding as the first key, for key 2 with
                                    // deviceModel1 and sceneModel1.
                                    Button btnKey42 = (Button) v2.findViewById(R.id.btnKey42);
                                    if (key4Model.deviceModel1 != null) {
                                        btnKey42.setText(key4Model.deviceModel1.name);
                                    }
                                    if (key4Model.sceneModel1 != null) {
                                        btnKey42.setText(key4Model.sceneModel1.name);
                                    }
                                    btnKey42.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog1.dismiss();
                                            showBindKey4Menu(2, key4Model);
                                        }
                                    });
                                    // Same labelling and binding, for key 3 with deviceModel2 and
                                    // sceneModel2.
                                    Button btnKey43 = (Button) v2.findViewById(R.id.btnKey43);
                                    if (key4Model.deviceModel2 != null) {
                                        btnKey43.setText(key4Model.deviceModel2.name);
                                    }
                                    if (key4Model.sceneModel2 != null) {
                                        btnKey43.setText(key4Model.sceneModel2.name);
                                    }
                                    btnKey43.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog1.dismiss();
                                            showBindKey4Menu(3, key4Model);
                                        }
                                    });
                                    // Same labelling and binding, for key 4 with deviceModel3 and
                                    // sceneModel3.
                                    Button btnKey44 = (Button) v2.findViewById(R.id.btnKey44);
                                    if (key4Model.deviceModel3 != null) {
                                        btnKey44.setText(key4Model.deviceModel3.name);
                                    }
                                    if (key4Model.sceneModel3 != null) {
                                        btnKey44.setText(key4Model.sceneModel3.name);
                                    }
                                    btnKey44.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog1.dismiss();
                                            showBindKey4Menu(4, key4Model);
                                        }
                                    });
                                    // Shown only after all four buttons have labels and listeners.
                                    dialog1.show();
                                }
                            }
                        });

                        // Renames the device on the server and then in the local model and gateway
                        // record.
                        Button btnEditDeviceName = (Button) v.findViewById(R.id.btnEditDeviceName);
                        btnEditDeviceName.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                View viewName = layoutInflater.inflate(R.layout.layout_gateway_name, null);
                                final EditText etDeviceName = (EditText) viewName.findViewById(R.id.etGatewayName);
                                // Pre-filled with the current name, with the cursor at its end so
                                // the user can edit directly.
                                etDeviceName.setText(deviceModel.name);
                                etDeviceName.setSelection(deviceModel.name.length());
                                Tools tools = new Tools();
                                tools.setEditTextInhibitInputSpeChat(getView(), etDeviceName);
                                MAlertDialog.Builder builderName = new MAlertDialog.Builder(getView())
                                        .setTitle(R.string.btn_edit_gateway_name)
                                        .setContentView(viewName)
                                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // An empty name marks the field and leaves the
                                                // dialog open. An unchanged name just closes it. A
                                                // name already used in the same gateway group shows
                                                // a toast. With no network available, nothing is
                                                // sent and no message is shown.
                                                String deviceName = etDeviceName.getText().toString().trim();
                                                if (!"".equals(deviceName)) {
                                                    dialog.dismiss();
                                                    if (!deviceName.equals(deviceModel.name)) {
                                                        if (hasSameNameInGateway(deviceModel, deviceName)) {
                                                            getView().showLongToast(R.string.same_name_device_already);
                                                        } else if (NetManager.getNetManager().isNetworkAvailable(getView())) {
                                                            // Multi-channel switches are renamed as one
                                                            // comma-joined string of all channel names in
                                                            // lightIndex order, read from neighbouring adapter
                                                            // rows. This relies on a switch's channels being
                                                            // adjacent and ordered by lightIndex. Example: a
                                                            // light_sw_3 with rows "A", "B", "C" where the
                                                            // lightIndex 1 row is renamed to "X" sends "A,X,C".
                                                            String wholeDeviceName = deviceName;
                                                            if (deviceModel.type.equals("light_sw_2")) {
                                                                if (deviceModel.lightIndex == 0) {
                                                                    DeviceModel deviceModel2 = (DeviceModel) listAdapter.getItem(position + 1);
                                                                    wholeDeviceName = deviceName + "," + deviceModel2.name;
                                                                } else {
                                                                    DeviceModel deviceModel2 = (DeviceModel) listAdapter.getItem(position - 1);
                                                                    wholeDeviceName = deviceModel2.name + "," + deviceName;
                                                                }
                                                            } else if (deviceModel.type.equals("light_sw_3")) {
                                                                if (deviceModel.lightIndex == 0) {
                                                                    DeviceModel deviceModel2 = (DeviceModel) listAdapter.getItem(position + 1);
                                                                    DeviceModel deviceModel3 = (DeviceModel) listAdapter.getItem(position + 2);
                                                                    wholeDeviceName = deviceName + "," + deviceModel2.name + "," + deviceModel3.name;
                                                                } else if (deviceModel.lightIndex == 1) {
                                                                    DeviceModel deviceModel2 = (DeviceModel) listAdapter.getItem(position - 1);
                                                                    DeviceModel deviceModel3 = (DeviceModel) listAdapter.getItem(position + 1);
                                                                    wholeDeviceName = deviceModel2.name + "," + deviceName + "," + deviceModel3.name;
                                                                } else {
                                                                    DeviceModel deviceModel2 = (DeviceModel) listAdapter.getItem(position - 2);
                                                                    DeviceModel deviceModel3 = (DeviceModel) listAdapter.getItem(position - 1);
                                                                    wholeDeviceName = deviceModel2.name + "," + deviceModel3.name + "," + deviceName;
                                                                }
                                                            }
                                                            // The joined name goes to the server and into the
                                                            // stored record, while only the single channel name
                                                            // is written to the tapped model; position lets the
                                                            // task find that model again.
                                                            new EditDeviceNameTask(deviceModel.mac, wholeDeviceName, deviceName, position).execute();
                                                        }
                                                    }
                                                } else {
                                                    etDeviceName.setError(getView().getString(R.string.device_name_empty));
                                                }

                                            }
                                        })
                                        .setNegativeButton(R.string.btn_cancel, null);
                                builderName.create().show();

                            }
                        });
                        // Moves the device to another room of the current family.
                        Button btnMoveRoom = (Button) v.findViewById(R.id.btnMoveRoom);
                        btnMoveRoom.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                View view = LayoutInflater.from(getView()).inflate(R.layout.fragment_select_family, null);
                                Spinner spinner = (Spinner) view.findViewById(R.id.spinnerFamily);
                                // A null room list becomes an empty array so the ArrayAdapter can
                                // still be built. When the device has a room, the spinner starts
                                // on that room's position.
                                String[] roomNames = FamilyManager.getFamilyManager().getRoomNames();
                                if (roomNames == null) {
                                    roomNames = new String[0];
                                }
                                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getView(), android.R.layout.simple_spinner_item, roomNames);
                                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(arrayAdapter);
                                if (deviceModel.room != null) {
                                    int position = FamilyManager.getFamilyManager().getRoomPositionById(deviceModel.room.id);
                                    spinner.setSelection(position);
                                }
                                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        roomPosition = position;
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });

                                MAlertDialog.Builder builderMove = new MAlertDialog.Builder(getView())
                                        .setTitle(R.string.select_room)
                                        .setContentView(view)
                                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                // A device with no room is always moved; one with a
                                                // room is moved only when a different spinner
                                                // position was chosen. containsCurrentRoom records
                                                // whether the source or the target is the room
                                                // currently shown, and travels with the event so
                                                // listeners can switch rooms.
                                                boolean doMove = true;
                                                boolean containsCurrentRoom = false;
                                                final RoomModel sourceRoom = deviceModel.room;
                                                if (sourceRoom != null) {
                                                    if (roomPosition == FamilyManager.getFamilyManager().getRoomPositionById(sourceRoom.id)) {
                                                        doMove = false;
                                                    } else {
                                                        doMove = true;
                                                    }
                                                    if (RoomManager.getRoomManager().getCurrentRoom().id == sourceRoom.id) {
                                                        containsCurrentRoom = true;
                                                    }
                                                }
                                                if (doMove) {
                                                    // The spinner position is used directly as an index
                                                    // into the family's rooms, so getRoomNames must list
                                                    // rooms in the same order.
                                                    final RoomModel targetRoom = FamilyManager.getFamilyManager().getCurrentFamily().rooms
                                                            .get(roomPosition);
                                                    // The requests are sent, and local state,
                                                    // preferences, the event and the database are
                                                    // updated, only when the target room accepts the
                                                    // device. A false result is reported as a
                                                    // duplicate name.
                                                    boolean doAdded = targetRoom.addDev(deviceModel);
                                                    if (doAdded && sourceRoom != null) {
                                                        try {
                                                            // Builds the removal request
                                                            // {"room":[{"room_id":source
                                                            // id,"dev_mac":["mac_index"]}]}. Example: MAC "AB12"
                                                            // on channel 0 gives the entry "AB12_0". A JSON
                                                            // error is only printed.
                                                            jsonRemove = new JSONObject();
                                                            JSONArray rooms = new JSONArray();
                                                            jsonRemove.put("room", rooms);
                                                            JSONObject room = new JSONObject();
                                                            room.put("room_id", sourceRoom.id);
                                                            JSONArray devMac = new JSONArray();
                                                            room.put("dev_mac", devMac);
                                                            devMac.put(deviceModel.mac + "_" + deviceModel.lightIndex);
                                                            rooms.put(room);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                        // The request runs on a plain thread that reads the
                                                        // jsonRemove field when it starts. Failures are only
                                                        // printed, and local state below is updated whatever
                                                        // the server answers.
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    NetManager.getNetManager().removeRoomDev(jsonRemove);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }


                                                            }
                                                        }).start();

                                                    }
                                                    if (doAdded) {
                                                        try {
                                                            // Builds the save request {"room_id":target
                                                            // id,"dev_mac":["mac_index"]}, with the same key
                                                            // format as the removal request.
                                                            jsonSave = new JSONObject();
                                                            jsonSave.put("room_id", targetRoom.id);
                                                            JSONArray devMac = new JSONArray();
                                                            jsonSave.put("dev_mac", devMac);
                                                            devMac.put(deviceModel.mac + "_" + deviceModel.lightIndex);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    NetManager.getNetManager().saveRoomDev(jsonSave);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }).start();
                                                        // Preferences keep each device's room per MAC and
                                                        // channel, alongside the database record updated
                                                        // below.
                                                        SPManager.getSPManager().setDeviceRoomId(getView(), deviceModel.mac, deviceModel.lightIndex, targetRoom.id);
                                                        // ADD_DEV_COMPLETE tells other screens to reload;
                                                        // switchCurrentRoom is true when either end of the
                                                        // move is the room being shown.
                                                        EventMessage eventMessage = new EventMessage("com.BRIRARO.jishismartADD_DEV_COMPLETE");
                                                        if (targetRoom.id == RoomManager.getRoomManager().getCurrentRoom().id) {
                                                            containsCurrentRoom = true;
                                                        }
                                                        eventMessage.put("switchCurrentRoom", containsCurrentRoom);
                                                        EventBus.getDefault().post(eventMessage);
                                                        listAdapter.notifyDataSetChanged();
                                                        // Passes -1 when the device had no room, which
                                                        // setDBAfterMoveRoom treats as add-only.
                                                        setDBAfterMoveRoom(sourceRoom != null ? sourceRoom.id : -1, targetRoom.id, deviceModel.mac,
                                                                deviceModel.lightIndex);
                                                        getView().showToast(R.string.operate_success);
                                                    } else {
                                                        getView().showToast(getView().getString(R.string.same_name_device_already));
                                                    }
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.btn_cancel, null);
                                builderMove.create().show();
                            }
                        });
                        // Deletes the device through MQTT after a confirmation; lock devices get
                        // their own confirmation text.
                        Button btnDeleteDevice = (Button) v.findViewById(R.id.btnDeleteDevice);
                        btnDeleteDevice.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                MAlertDialog.Builder builderName = new MAlertDialog.Builder(getView())
                                        .setTitle(R.string.btn_delete_device)
                                        .setMessage(R.string.ensure_delete_device)
                                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The gateway must be online. The device itself must
                                                // also be online, except for key4 devices, which may
                                                // be deleted while offline.
                                                if (deviceModel.gateway.online == 1) {
                                                    if (!deviceModel.type.equals("key4") && deviceModel.online != 1) {
                                                        getView().showToast("请先让设备上线");
                                                    } else {
                                                        MqttManager.getMqttManager().deleteDev(deviceModel);
                                                        // For a key4 device, a caution dialog is shown after
                                                        // the delete command has already been sent; its OK
                                                        // button only closes it.
                                                        if ("key4".equals(deviceModel.type)) {
                                                            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                                                            builder.setTitle(R.string.caution)
                                                                    .setMessage(R.string.before_delete_key_4)
                                                                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    })
                                                                    .setNegativeButton(R.string.btn_cancel, null);
                                                            builder.create().show();
                                                        }
                                                    }

                                                } else {
                                                    getView().showToast(R.string.gateway_offline);
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.btn_cancel, null);
                                // The message set here replaces the one passed to the builder
                                // above, so door locks show delete_lock_info.
                                if (deviceModel.type.equals("door_lock_1")) {
                                    builderName.setMessage(R.string.delete_lock_info);
                                } else {
                                    builderName.setMessage(R.string.ensure_delete_device);
                                }
                                builderName.create().show();
                            }
                        });
                    } else {
                        // Shown when the family does not belong to the current user; both buttons
                        // only close it.
                        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                .setTitle(R.string.no_permission)
                                .setMessage(R.string.cant_edit_family)
                                .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.btn_cancel, null);
                        builder.create().show();
                    }
                }
            };
            // Row taps reach the handler only through this call, which happens only when a family
            // exists.
            getView().setOnItemClickListener(onItemClickListener);
        }

        // Runs even when there is no family, so the empty view shows in that case.
        notifyEmpty();
    }

    /**
     * Request bodies for the room-move threads, kept in fields so the Runnable instances can read
     * them.
     */
    private JSONObject jsonSave;
    private JSONObject jsonRemove;

    /**
     * Room records keep their devices as a comma-separated list of mac_index entries, each
     * followed by a comma. Example: moving "B_1" from "A_0,B_1," to "C_0," leaves "A_0," and
     * "C_0,B_1,". The record of each room is read, rewritten and saved in turn; a source room id
     * of -1 (a device in no room) only adds it to the target.
     */
    private void setDBAfterMoveRoom(int sourceRoomId, int targetRoomId, String devMac, int devIndex) {
        // Entries are matched on "mac_index", the same key used in the network requests.
        // String.split drops the trailing empty piece left by the final comma, and each kept entry
        // gets its comma back; every entry equal to the key is removed. The room record for each
        // id must exist.
        String mac = devMac + "_" + devIndex;
        if (sourceRoomId != -1) {
            RoomInfo sourceRoomInfo = DaoHelper.getHelper().queryRoomfromRid(getView(), String.valueOf(sourceRoomId));
            String[] sourceMacs = sourceRoomInfo.getMac().split(",");
            String newSourceMacs = "";
            for (String s : sourceMacs) {
                if (!s.equals(mac)) {
                    newSourceMacs += s + ",";
                }
            }
            sourceRoomInfo.setMac(newSourceMacs);
            DaoHelper.getHelper().save(getView(), sourceRoomInfo, 1);
        }


        // The new entry is appended after the existing text, which keeps the trailing-comma form
        // when the record already ends with a comma or is empty.
        RoomInfo targetRoomInfo = DaoHelper.getHelper().queryRoomfromRid(getView(), String.valueOf(targetRoomId));
        String targetMacs = targetRoomInfo.getMac() + mac + ",";
        targetRoomInfo.setMac(targetMacs);
        DaoHelper.getHelper().save(getView(), targetRoomInfo, 1);
    }

    /**
     * Set after the first sizing of a four-key panel. It lives on the presenter and is not cleared
     * in this class.
     */
    private boolean haveSetKey4Botton = false;

    //按宽度的一半设置四键面板上下两行的高度，只设置一次
    private void setKey4Botton(View top, View bottom, int width) {
        // Both rows get half the top row's width as their height, and they share one LayoutParams
        // object. Example: a width of 720 px gives both rows a height of 360 px.
        if (!haveSetKey4Botton) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) top.getLayoutParams();
            params.height = width / 2;
            top.setLayoutParams(params);
            bottom.setLayoutParams(params);
            haveSetKey4Botton = true;
        }
    }

    /**
     * Offers two ways to bind a key, where index is the 1-based key number: pick a device in
     * TimerDevActivity, or pick a scene here and send it to the gateway over MQTT.
     */
    private void showBindKey4Menu(final int index, final Key4Model key4Model) {
        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
        View v = LayoutInflater.from(getView()).inflate(R.layout.layout_key_4_bind_menu, null);
        builder.setTitle("绑定" + index + "号按键")
                .setContentView(v)
                .setCanceledOnTouchOutside(true);
        final MAlertDialog dialog = builder.create();
        Button btnBindDevice = (Button) v.findViewById(R.id.btnBindDevice);
        btnBindDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // TimerDevActivity receives the mode value 3 under "linkage", the key number, the
                // panel's key4Id and its gateway uuid, so it can bind the chosen device to that
                // key.
                Intent intent = new Intent(getView(), TimerDevActivity.class);
                intent.putExtra("linkage", 3);
                intent.putExtra("btnIndex", index);
                intent.putExtra("key4Id", key4Model.key4Id);
                intent.putExtra("uuid", key4Model.gateway.uuid);
                getView().startActivity(intent);
            }
        });
        Button btnBindScene = (Button) v.findViewById(R.id.btnBindScene);
        btnBindScene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A null scene list becomes an empty array, so the spinner still builds and no
                // scene can be chosen.
                String[] sceneNames = FamilyManager.getFamilyManager().getSceneNames();
                if (sceneNames == null) sceneNames = new String[0];
                currentScene = -1;
                View view = LayoutInflater.from(getView()).inflate(R.layout.layout_choose_scene, null);
                Spinner sp = (Spinner) view.findViewById(R.id.spScene);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getView(), android.R.layout.simple_spinner_item, sceneNames);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp.setAdapter(arrayAdapter);
                sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        currentScene = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        currentScene = -1;
                    }
                });
                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                        .setTitle(R.string.scene_timer)
                        .setContentView(view)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (currentScene != -1) {
                                    dialog.dismiss();
                                    // The spinner position is used as an index into the family's
                                    // scenes, so getSceneNames must list scenes in the same order.
                                    // One setKey4Button command is sent for each part of the scene
                                    // that belongs to this key's gateway; a scene with no part on
                                    // that gateway closes the dialog without sending anything.
                                    SceneModel sceneModel = FamilyManager.getFamilyManager().getCurrentFamily().scenes.get(currentScene);
                                    for (BaseSceneModel b : sceneModel.listBase) {
                                        if (b.uuid.equals(key4Model.gateway.uuid)) {
                                            MqttManager.getMqttManager().setKey4Button(key4Model, b, index);
                                        }
                                    }
                                    dialog.dismiss();
                                } else {
                                    getView().showToast("请选择一个情景");
                                }
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, null);
                builder.create().show();
            }
        });
        dialog.show();
    }

    /**
     * Only posts REFRESH_GATEWAY; the list changes later, when a GET_DEV_COMPLETE event reaches
     * onEventMainThread.
     */
    @Override
    public void refreshGateway() {
        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_GATEWAY"));
    }

    @Override
    public void initRefreshLayout() {
        // A pull refresh asks for new data only when a family is selected; load-more is left
        // empty.
        PullToRefreshLayout.OnRefreshListener onRefreshListener = new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
                if (familyModel != null) {
                    refreshGateway();
                }
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

            }
        };
        getView().setOnRefreshListener(onRefreshListener);
    }

    /**
     * Must be balanced by unregisterEventBus, so that EventBus drops its reference to this
     * presenter.
     */
    @Override
    public void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread, so the list changes and adapter calls below run
     * where Android views require. GET_DEV_COMPLETE rebuilds every category from the current
     * family and ends the pull refresh; GET_DEV_STATUS_COMPLETE only redraws rows; other actions
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage eventMessage) {
        String action = eventMessage.getAction();
        if (action.equals("com.BRIRARO.jishismartGET_DEV_COMPLETE")) {
            FamilyModel currentFamily = FamilyManager.getFamilyManager().getCurrentFamily();
            listCategorys.clear();
            // The current family is read without a null check here.
            for (GatewayModel gatewayModel : currentFamily.gateways) {
                Category<DeviceModel> category = new Category(gatewayModel.name);
                category.addAll(gatewayModel.devices);
                listCategorys.add(category);
            }
            // initGateway creates listAdapter only when a current family exists.
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
            notifyEmpty();
            getView().refreshDone();
        } else if (action.equals("com.BRIRARO.jishismartGET_DEV_STATUS_COMPLETE") && listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each category's count includes one header row, so one is subtracted per gateway. Example:
     * two gateways with counts 3 and 1 give 2 + 0 = 2 devices, so the empty view is hidden;
     * gateways with no devices add nothing.
     */
    @Override
    public void notifyEmpty() {
        int devCount = 0;
        for (Category category : listCategorys) {
            devCount += category.getCount() - 1;
        }
        if (devCount > 0) {
            getView().hideEmpty();
        } else {
            getView().showEmpty();
        }
    }

    /**
     * Converts the deviceMac extra into a flat list position, counting one header row per
     * category. Example: a first gateway with two devices (count 3) and the target first in the
     * second gateway gives 3 + 0 + 1 = 4. No extra gives 0, an unmatched MAC gives the total row
     * count, and for a multi-channel switch the first channel with that MAC is matched.
     */
    private int getIndex() {
        String devMac = getView().getIntent().getStringExtra("deviceMac");
        int index = 0;
        if (devMac != null && !"".equals(devMac)) {
            for (Category<DeviceModel> category : listCategorys) {
                for (DeviceModel deviceModel : category.mList) {
                    if (deviceModel.mac.equals(devMac)) {
                        index += category.mList.indexOf(deviceModel) + 1;
                        return index;
                    }
                }
                index += category.getCount();
            }
        }
        return index;
    }

    /**
     * Scrolls to the device named in the intent after a short delay: a smooth scroll at 100 ms,
     * then a direct selection at 300 ms that lands on the row even if the scroll was cut short.
     * Both handlers use the calling thread's Looper, and getView must still exist when they run.
     */
    public void checkIntent() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getView().lvGateway.smoothScrollToPosition(getIndex());
            }
        }, 100);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getView().lvGateway.setSelection(getIndex());
            }
        }, 300);
    }

    /**
     * Sends a new device name to the server and, on success, writes it into the tapped model and
     * the gateway's stored equipment string.
     */
    private class EditDeviceNameTask extends AsyncTask {
        private String devMac;
        private String wholeDevName;
        private String devName;
        private int position;

        public EditDeviceNameTask(String devMac, String wholeDevName, String devName, int position) {
            this.devMac = devMac;
            this.wholeDevName = wholeDevName;
            this.devName = devName;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // wholeDevName is sent, so multi-channel switches update all channel names in one
            // request.
            return NetManager.getNetManager().modifyDeviceName(devMac, wholeDevName);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                // Only the exact reply "success" counts; SERVER_EXCEPTION gives the network toast
                // and anything else the fail toast.
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else if (result.equals("success")) {
                    // The model is found again by adapter position, so the list must not have been
                    // reordered while the request ran.
                    DeviceModel deviceModel = (DeviceModel) listAdapter.getItem(position);
                    deviceModel.name = devName;
                    GatewayInfo gatewayInfo = DaoHelper.getHelper().queryGatewayfromUuid(getView(), deviceModel.gateway.uuid);
                    if (gatewayInfo != null) {
                        String eq;
                        // Builds the match key from type, MAC and pass, the fields that follow the
                        // name in a stored record. Non-lock devices with no pass use "false"; for
                        // a door lock the pass value is used as it is.
                        if ("door_lock_1".equals(deviceModel.type)) {
                            eq = deviceModel.type + "_jshouse_" + deviceModel.mac + "_jshouse_" + deviceModel.pass;
                        } else {
                            if (deviceModel.pass != null) {
                                eq = deviceModel.type + "_jshouse_" + deviceModel.mac + "_jshouse_" + deviceModel.pass;
                            } else {
                                eq = deviceModel.type + "_jshouse_" + deviceModel.mac + "_jshouse_" + "false";
                            }
                        }

                        // The equipment string holds records separated by "&&", each with name,
                        // type, MAC and pass fields joined by a fixed separator. The record
                        // containing the key gets its first field replaced by wholeDevName, and
                        // every record, the last included, is written back with "&&" after it;
                        // split drops the trailing empty piece on the next read.
                        String equpmentall = "";
                        for (String seq : gatewayInfo.getEquipment().split("&&")) {
                            String equpment = "";
                            if (seq.contains(eq)) {
                                String[] s = seq.split("_jshouse_");
                                s[0] = wholeDevName;
                                for (int i = 0; i < s.length; i++) {
                                    if (i == s.length - 1) {
                                        equpment += s[i];
                                    } else {
                                        equpment += s[i] + "_jshouse_";
                                    }
                                }
                                seq = equpment;
                            }
                            equpmentall += seq + "&&";
                        }
                        gatewayInfo.setEquipment(equpmentall);
                        DaoHelper.getHelper().save(getView(), gatewayInfo, 2);
                    }

                    // Redraws the list and posts ADD_DEV_COMPLETE so other screens reload the
                    // device names.
                    listAdapter.notifyDataSetChanged();
                    getView().showToast(R.string.edit_success);
                    EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartADD_DEV_COMPLETE"));
                } else {
                    getView().showToast(getView().getString(R.string.fail));
                }
            }
        }
    }

    /**
     * Checks the typed SMS code against the session. A result of 1 goes straight on to
     * editDoorPass, any other result shows the server's info text, and a reply that fails to parse
     * shows the generic exception toast.
     */
    class ValidateTask extends AsyncTask {

        private String session;
        private String phone;
        private String code;
        private DeviceModel deviceModel;
        private String pwd;


        public ValidateTask(String session, String phone, String code, DeviceModel deviceModel, String pwd) {
            this.session = session;
            this.phone = phone;
            this.code = code;
            this.deviceModel = deviceModel;
            this.pwd = pwd;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().validateShortMessage(session, phone, code);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        int result1 = jsonObject.getInt("result");
                        if (result1 == 1) {
                            // Started from onPostExecute, which runs on the UI thread, where
                            // AsyncTask.execute must be called.
                            new editDoorPass(deviceModel.mac, pwd, deviceModel).execute();
                        } else {
                            String info = jsonObject.getString("info");
                            getView().showLongToast(info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        getView().showToast(R.string.exception);
                    }
                }
            }
        }
    }

    /**
     * Saves the lock password on the server; on success, marks the lock's stored record and model
     * as having a password.
     */
    class editDoorPass extends AsyncTask {
        private String mac;
        private String pass;
        private DeviceModel deviceModel;

        public editDoorPass(String mac, String pass, DeviceModel deviceModel) {
            this.mac = mac;
            this.pass = pass;
            this.deviceModel = deviceModel;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().editDoorPass(mac, pass);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                // The password dialog is closed once a reply arrives, before the reply is checked,
                // so it also closes on a network failure.
                alertdialog.dismiss();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        // info is shown before success is read, so the server's message appears
                        // whether or not the change was accepted.
                        String info = jsonObject.getString("info");
                        getView().showLongToast(info);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            GatewayInfo gatewayInfo = DaoHelper.getHelper().queryGatewayfromUuid(getView(),deviceModel.gateway.uuid);
                            if (gatewayInfo != null) {
                                // This key puts name, type and MAC first, the field order of a
                                // stored record. The matching record must have at least four
                                // fields, because field index 3, the pass field, is set to "true".
                                String eq = deviceModel.name + "_jshouse_" + deviceModel.type + "_jshouse_" + deviceModel.mac;

                                String equpmentall = "";
                                for (String seq : gatewayInfo.getEquipment().split("&&")) {
                                    String equpment = "";
                                    if (seq.contains(eq)) {
                                        String[] s = seq.split("_jshouse_");
                                        s[3] = "true";
                                        for (int i = 0; i < s.length; i++) {
                                            if (i == s.length - 1) {
                                                equpment += s[i];
                                            } else {
                                                equpment += s[i] + "_jshouse_";
                                            }
                                        }
                                        seq = equpment;
                                    }
                                    equpmentall += seq + "&&";
                                }
                                gatewayInfo.setEquipment(equpmentall);
                                DaoHelper.getHelper().save(getView(), gatewayInfo, 2);
                                // The model is marked only when the gateway record was found and
                                // rewritten, so the model and the database agree.
                                deviceModel.pass = "true";
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        getView().showToast(R.string.exception);
                    }
                }
            }
        }
    }

    //判断设备所在的网关分组中是否有同名设备
    private boolean hasSameNameInGateway(DeviceModel src, String name) {
        // Only the first gateway category that holds src is checked. src itself is also compared, and a device that is in no
        // category never counts as a duplicate.
        boolean result = false;
        for (Category<DeviceModel> category : listCategorys) {
            if (category.mList.contains(src)) {
                for (DeviceModel deviceModel : category.mList) {
                    // The comparison is exact and case-sensitive, so "Lamp" and "lamp" count as
                    // different names.
                    if (deviceModel.name.equals(name)) {
                        result = true;
                        break;
                    }
                }
                break;
            }
        }
        return result;
    }

}
