/*
 * Lets the user pick one of the remote-control hubs held by YKManager, then either open brand
 * selection for a preset appliance type or start a custom infrared learning session on that hub.
 * Tapping a grid item whose value is neither 0 nor -1 opens YKBrandActivity with that tid. A value
 * of 0 sends a learn command over MQTT and waits three seconds for an EventBus reply. When the
 * reply carries "IR_LEARN_START", a naming dialog collects a name and a room, stops learning, and
 * asAddYK posts the appliance to the server, stores the returned id locally, broadcasts a refresh
 * and closes the activity. The fields tid, iscanClick and iscanLearn are shared by the grid click
 * handler, the delayed check and the event handler.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.YKGridViewAdapter;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.model.IRInfo;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.BRIRARO.jishismart.widget.MGridView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 代码库学习页面
 */
public class YKCodeAPIActivity extends BaseActivity {
    private Spinner devicesSpinner;
    private ImageView ivOnline;
    private TextView tvEmpty;
    private YKGridViewAdapter adapter;
    private MGridView yk_grid;
    private ImageView ivBack;
    private String deviceId;
    /**
     * Holds the value of the last tapped grid item. The naming dialog uses it for the default
     * name, and getRemoteControl sends it as the type, so it must be set by a tap before the learn
     * event arrives.
     */
    private int tid;
    private boolean iscanLearn = false;    //是否学习成功
    /**
     * Blocks repeated taps on the custom item while a learn check is pending. It is set back to
     * true either by the three-second timeout or by the learn event.
     */
    private boolean iscanClick=true;
    private boolean iseditShow=false;  //是否命名对话框已经弹出
    /**
     * Position chosen in the naming dialog's room spinner; it is mapped to a room id only when the
     * user confirms.
     */
    private int roomIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_code_api);
        setPresenter(new BasePresenter() {
        });
        // Preselects the first hub so that getCurrentDevice is set before onResume reads its
        // online state. With an empty list the current device is left untouched.
        if(YKManager.getykManager().gizWifiDevices.size()>0){
            YKManager.getykManager().setCurrentDevice(YKManager.getykManager().gizWifiDevices.get(0));
        }
        // Registered here and unregistered only in onDestroy, so learn events are still received
        // while the activity is paused.
        EventBus.getDefault().register(this);

        initView();
        initLinstern();
    }

    public void initView() {
        devicesSpinner = (Spinner) findViewById(R.id.devices);
        ivOnline = (ImageView) findViewById(R.id.ivOnline);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        yk_grid = (MGridView) findViewById(R.id.yk_grid);
        ivBack = (ImageView) findViewById(R.id.btnBack);
        adapter = new YKGridViewAdapter(this);
        yk_grid.setAdapter(adapter);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        // Names are added in the same order as gizWifiDevices, so a spinner position pos indexes
        // that list directly in onItemSelected.
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < YKManager.getykManager().gizWifiDevices.size(); i++) {
            list.add(YKManager.getykManager().gizWifiDevices.get(i).getName());
        }
        // This local ArrayAdapter shadows the adapter field; the field keeps the grid's
        // YKGridViewAdapter.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_ir, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        devicesSpinner.setAdapter(adapter);
        devicesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (YKManager.getykManager().gizWifiDevices.get(pos).getOnline()) {
                    ivOnline.setImageResource(R.drawable.shape_online);
                } else {
                    ivOnline.setImageResource(R.drawable.shape_offline);
                }
                // The selected hub becomes the current device that later learn, stop-learn and add
                // requests use.
                YKManager.getykManager().setCurrentDevice(YKManager.getykManager().gizWifiDevices.get(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void initLinstern() {
        yk_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no hubs, the else branch shows a dialog whose OK button closes this
                // activity.
                if (YKManager.getykManager().gizWifiDevices.size() > 0) {
                    // Grid items are integer type ids. A value of -1 does nothing, 0 takes the
                    // custom learning path, and any other value opens brand selection.
                    tid = (int) parent.getAdapter().getItem(position);
                    if (tid != -1 && tid != 0) {
                        Intent intent = new Intent(YKCodeAPIActivity.this, YKBrandActivity.class);
                        intent.putExtra("tid", tid);
                        startActivity(intent);
                    }
                    //自定义类型
                    if (tid == 0) {
                        // Only the first tap starts a check. Further taps are ignored until the
                        // timeout or the learn event re-enables clicking.
                        if (iscanClick) {
                            iscanClick = false;
                            iscanLearn = false;
                            showToast("正在检测您的遥控中心是否支持自定义电器");
                            MqttManager.getMqttManager().YKLearn(YKManager.getykManager().getCurrentDevice());

                            //3s后提示：不支持
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs 3000 ms after the learn command. If no "IR_LEARN_START"
                                    // event has set iscanLearn by then, clicking is re-enabled and
                                    // the not-supported dialog is shown. The isFinishing check
                                    // keeps a dialog from being shown on a closing activity.
                                    if (!iscanLearn && !isFinishing()) {
                                        iscanClick = true;
                                        MAlertDialog.Builder builder = new MAlertDialog.Builder(YKCodeAPIActivity.this)
                                                .setTitle(R.string.remind_msg).setMessage("抱歉，您的遥控中心不支持自定义")
                                                .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).setNegativeButton(R.string.btn_cancel, null);
                                        builder.create().show();
                                    }

                                }
                            }, 3000);
                        }
                    }

                } else {
                    MAlertDialog.Builder builder = new MAlertDialog.Builder(YKCodeAPIActivity.this)
                            .setTitle(R.string.remind_msg).setMessage(R.string.yk_tip)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }

            }
        });
    }

    /**
     * Runs on the main thread because it builds and shows a dialog. Only the
     * "com.BRIRARO.jishismartREFRESH_YK_LEARN" action is handled; all other actions are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage eventMessage) {
        String action = eventMessage.getAction();
        if (action.equals("com.BRIRARO.jishismartREFRESH_YK_LEARN")) {
            // Defaults to "" when the key is absent, so the comparison below simply fails instead
            // of throwing.
            final String code = (String) eventMessage.get("learn_code", "");//命令
            if ("IR_LEARN_START".equals(code)) {//以防误触发
                if (!iseditShow) {
                    iseditShow=false;
                    // Setting this before the three-second runnable fires makes that runnable skip
                    // the not-supported dialog.
                    iscanLearn = true;//真正学习成功
                    iscanClick = true;
                    MAlertDialog.Builder builder = new MAlertDialog.Builder(this);
                    builder.setTitle("为设备命名");
                    final LinearLayout views = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_yk_name, null);

                    builder.setContentView(views);
                    // A null room list is replaced by an empty array, so the adapter is never
                    // built on null and the spinner just shows no rooms.
                    String[] names = FamilyManager.getFamilyManager().getRoomNames();
                    if (names == null) {
                        names = new String[0];
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_item, names);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Spinner spDeviceRoom = (Spinner) views.findViewById(R.id.spDeviceRoom);
                    spDeviceRoom.setAdapter(adapter);
                    spDeviceRoom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            roomIndex = position;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    final EditText etYKName = (EditText) views.findViewById(R.id.etYKName);
                    // The default name is looked up from the tid of the last grid tap.
                    etYKName.setText(YKManager.getykManager().getTypeByTid(tid));
                    final Tools tools = new Tools();
                    tools.setEditTextInhibitInputSpeChat(this, etYKName);
                    builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog closes before validation. An empty name therefore only
                            // shows a toast, and the user has to start learning again.
                            dialog.dismiss();
                            String name = etYKName.getText().toString().trim();
                            if (!"".equals(name)) {

                                // When no network is available, the click does nothing further.
                                if (NetManager.getNetManager().isNetworkAvailable(YKCodeAPIActivity.this)) {
                                    tools.hideInput(YKCodeAPIActivity.this, etYKName);
                                    // 停止学习
                                    MqttManager.getMqttManager().YKStopLearn(YKManager.getykManager().getCurrentDevice());
                                    // Converts the spinner position into a room id of the current
                                    // family before the add request is sent.
                                    int roomId = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex);
                                    getRemoteControl(name, roomId);
                                }
                            } else {
                                showToast("请为遥控中心命名");
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling stops learning on the hub and adds nothing.
                            MqttManager.getMqttManager().YKStopLearn(YKManager.getykManager().getCurrentDevice());
                        }
                    });

                    MAlertDialog mAlertDialog=builder.create();
                    if(!mAlertDialog.isShowing()){
                        mAlertDialog.show();
                    }
                }

            }
        }

    }


    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The layout is re-evaluated on every resume. The spinner is shown when hubs exist,
        // otherwise the empty text is shown and the indicator is set to offline.
        if (YKManager.getykManager().gizWifiDevices.size() > 0) {
            devicesSpinner.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
            if (YKManager.getykManager().getCurrentDevice().getOnline()) {
                ivOnline.setImageResource(R.drawable.shape_online);
            } else {
                ivOnline.setImageResource(R.drawable.shape_offline);
            }
        } else {
            devicesSpinner.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
            ivOnline.setImageResource(R.drawable.shape_offline);
        }
    }

    public void getRemoteControl(String name, int roomId) {
        // The hub's uuid and tid, as a string, become the request's device id and type; both are
        // also written into the local IRInfo on success.
        new asAddYK(YKManager.getykManager().getCurrentDevice().getUuid(), name, tid + "",roomId).execute();
    }

    /**
     * 添加遥控中心的 异步任务
     */
    class asAddYK extends AsyncTask<String, String, String> {
        private String uuid;
        private String name;
        private String type;
        private int roomId;

        public asAddYK(String uuid, String name, String type, int roomId) {
            this.uuid = uuid;
            this.name = name;
            this.type = type;
            this.roomId = roomId;
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Blocking network call, made on the background thread. The result is raw response
            // text, null, or "SERVER_EXCEPTION", and each case is handled in onPostExecute. The
            // "4" passed here is also stored as the IRInfo version.
            String result = NetManager.getNetManager().addYK(uuid, "", name, type, "4", roomId);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The task can outlive the activity, so UI work and saving are skipped once it is
            // destroyed.
            if (!isDestroyed()) {
                hideLoading();
                if (result == null) {
                    showToast("添加失败");
                } else if (result.equals("SERVER_EXCEPTION")) {
                    showToast(getString(R.string.internet_exception));

                } else {
                    try {
                        // A reply is expected to carry a boolean "success", plus "id" on success
                        // or "info" on failure. A missing key throws JSONException, which is only
                        // printed, so the user then sees no toast.
                        JSONObject jsonObject = new JSONObject(result);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            showToast("添加成功");
                            String ir_id = jsonObject.getString("id");
                            // Looks up an existing record by the returned id. If one is found it
                            // is overwritten and saved again, so a repeated id does not create a
                            // second local entry.
                            IRInfo irInfo = DaoHelper.getHelper().queryIrinfofromIid(YKCodeAPIActivity.this, ir_id);
                            if (irInfo == null) {
                                irInfo = new IRInfo();
                            }
                            irInfo.setYid(uuid);
                            irInfo.setType(type);
                            irInfo.setName(name);
                            irInfo.setIid(ir_id);
                            irInfo.setCode("");
                            irInfo.setVersion("4");
                            DaoHelper.getHelper().save(YKCodeAPIActivity.this, irInfo, 4);
                            // 必须告知主页，遥控中心添加成功
                            EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_YK"));
                            // Closes the page only after a successful save. A failure leaves the
                            // user here to retry.
                            YKCodeAPIActivity.this.finish();
                        } else {
                            showToast(jsonObject.getString("info"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }



}
