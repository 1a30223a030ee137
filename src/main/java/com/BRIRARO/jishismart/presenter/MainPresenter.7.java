package com.BRIRARO.jishismart.presenter;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.RoomAdapter;
import com.BRIRARO.jishismart.contract.MainContract;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.manager.DeviceManager;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.Chatter;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import org.json.JSONObject;

public class MainPresenter extends BasePresenter implements MainContract.Presenter, Chatter {

    private RoomAdapter roomAdapter;

    private int roomId;

    /**
     * Position in the gateway spinner of the current dialog, -1 when none is selected.
     */
    private int selectGatewayIndex;
    /**
     * Room spinner positions for keys one to three of a multi-key switch; -1 means nothing
     * selected yet.
     */
    private  int  roomIndex=-1;
    private int  roomIndex2=-1;
    private  int  roomIndex3=-1;

    /**
     * Gate for the OK button of the add-device dialog. Every name watcher and room spinner
     * overwrites it with its latest duplicate check, so it holds the result of whichever check ran
     * last, not all three.
     */
    boolean doAdd=false;

    /**
     * Asks the server whether a scanned device (by MAC) is already registered. If it is not, this
     * opens the dialog that names the device, picks its room(s) and gateway, and sends the add
     * over MQTT.
     */
    private class CheckDeviceTask extends AsyncTask {

        private String mac;
        private String type;

        public CheckDeviceTask(String mac, String type) {
            this.mac = mac;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread; the raw result is interpreted only in onPostExecute.
            return NetManager.getNetManager().checkDevice(mac);
        }

        @Override
        protected void onPostExecute(final Object response) {


            // The activity may be gone by the time the network call returns, so nothing touches
            // the view unless it is still attached.
            if (getView() != null) {
                getView().hideLoading();

                String result = response.toString();
                // "SERVER_EXCEPTION" is the string checkDevice's result carries when the request
                // failed. Anything else is parsed as JSON.
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // getBoolean throws if "exist" is missing or not a boolean. That lands in
                        // the catch below and shows the generic exception toast.
                        boolean isExist = jsonObject.getBoolean("exist");
                        if (isExist) {
                            new MAlertDialog.Builder(getView()).setTitle("无法添加")
                                    .setMessage("这个设备已经被人添加过了，换一台设备试试")
                                    .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.btn_cancel, null)
                                    .create().show();


                        } else {

                            final FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
                            if (familyModel != null) {
                                // Adding a device needs a gateway to send it through, so the name
                                // dialog is never built when the family has none.
                                if (familyModel.gateways.size() <= 0) {
                                    getView().showLongToast("添加设备前请先添加一个网关");
                                    return;
                                }
                                // Reset for each new dialog so a verdict from an earlier dialog
                                // cannot let OK through. Until a name is typed or a room is
                                // picked, OK returns without doing anything.
                                doAdd=false;

                                View dialogView = getView().getLayoutInflater().inflate(R.layout.layout_add_device, null);

                                Tools tools = new Tools();
                                final  EditText etDeviceName = (EditText) dialogView.findViewById(R.id.etDeviceName);
                                etDeviceName.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                       // Each keystroke re-checks this name against the room
                                       // picked in the first room spinner.
                                       doAdd= !FamilyManager.getFamilyManager().haveSameDeviceInRoom(getView(),s.toString(),roomIndex,etDeviceName);

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                    }
                                });
                               tools.setEditTextInhibitInputSpeChat(getView(), etDeviceName);
                                final  EditText etDeviceName2 = (EditText) dialogView.findViewById(R.id.etDeviceName2);
                                etDeviceName2.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        // Checked against the second key's room, which only its
                                        // own spinner sets. That spinner is wired only for two-
                                        // and three-key switches.
                                        doAdd= !FamilyManager.getFamilyManager().haveSameDeviceInRoom(getView(),s.toString(),roomIndex2,etDeviceName2);

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                    }
                                });
                                tools.setEditTextInhibitInputSpeChat(getView(), etDeviceName2);
                                final  EditText etDeviceName3 = (EditText) dialogView.findViewById(R.id.etDeviceName3);
                                etDeviceName3.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                        doAdd= !FamilyManager.getFamilyManager().haveSameDeviceInRoom(getView(),s.toString(),roomIndex3,etDeviceName3);


                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                    }
                                });
                                tools.setEditTextInhibitInputSpeChat(getView(), etDeviceName3);
                                 String[]roomNames=FamilyManager.getFamilyManager().getRoomNames();
                                // An empty array keeps the ArrayAdapter from getting null; the
                                // spinner then just shows no rooms.
                                if(roomNames==null){
                                    roomNames=new String[0];
                                }
                                ArrayAdapter<String> roomAdapter=new ArrayAdapter<String>(getView(),android.R.layout.simple_spinner_item,roomNames);
                                roomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                Spinner spDeviceRoom= (Spinner) dialogView.findViewById(R.id.spDeviceRoom);
                                spDeviceRoom.setAdapter(roomAdapter);
                                // Spinner fires onItemSelected for its initial item once laid out,
                                // so with at least one room this becomes 0 and runs the first
                                // duplicate check. With no rooms it stays -1.
                                roomIndex=-1;

                                spDeviceRoom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        roomIndex=position;
                                        doAdd= !FamilyManager.getFamilyManager().haveSameDeviceInRoom(getView(),etDeviceName.getText().toString(),roomIndex,etDeviceName);


                                    }
                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                                // Two- and three-key switches reveal extra name rows, and each key
                                // gets its own room spinner. light_sw_3 falls through to show both
                                // the second and the third row.
                                if(type.equals("light_sw_2")||type.equals("light_sw_3")){
                                    etDeviceName.setHint("一位开关名称");
                                    View layoutDeviceName2=  dialogView.findViewById(R.id.layoutDeviceName2);
                                    layoutDeviceName2.setVisibility(View.VISIBLE);
                                    tools.setEditTextInhibitInputSpeChat(getView(), etDeviceName2);

                                    ArrayAdapter<String> roomAdapter2=new ArrayAdapter<String>(getView(),android.R.layout.simple_spinner_item,roomNames);
                                    roomAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    Spinner spDeviceRoom2= (Spinner) dialogView.findViewById(R.id.spDeviceRoom2);
                                    spDeviceRoom2.setAdapter(roomAdapter2);
                                    spDeviceRoom2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            roomIndex2=position;
                                            doAdd= !FamilyManager.getFamilyManager().haveSameDeviceInRoom(getView(),etDeviceName2.getText().toString(),roomIndex2,etDeviceName2);


                                        }
                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {

                                        }
                                    });
                                    if(type.equals("light_sw_3")) {
                                        View layoutDeviceName3 = dialogView.findViewById(R.id.layoutDeviceName3);
                                        layoutDeviceName3.setVisibility(View.VISIBLE);
                                        tools.setEditTextInhibitInputSpeChat(getView(), etDeviceName3);

                                        ArrayAdapter<String> roomAdapter3=new ArrayAdapter<String>(getView(),android.R.layout.simple_spinner_item,roomNames);
                                        roomAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        Spinner spDeviceRoom3= (Spinner) dialogView.findViewById(R.id.spDeviceRoom3);
                                        spDeviceRoom3.setAdapter(roomAdapter3);
                                        spDeviceRoom3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                roomIndex3=position;
                                                doAdd= !FamilyManager.getFamilyManager().haveSameDeviceInRoom(getView(),etDeviceName3.getText().toString(),roomIndex3,etDeviceName3);
                                            }
                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {

                                            }
                                        });
                                    }
                                }
                                Spinner spGateway = (Spinner) dialogView.findViewById(R.id.spGateway);

                                String []gatewayNames=FamilyManager.getFamilyManager().getGatewayNames();
                                // Same null-to-empty guard as the room names.
                                if(gatewayNames==null){
                                    gatewayNames=new String[0];
                                }
                                ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(getView(),android.R.layout.simple_spinner_item,gatewayNames);
                                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                spGateway.setAdapter(arrayAdapter);
                                // -1 means no gateway chosen; the OK handler refuses to add while
                                // it is -1. onNothingSelected puts it back to -1 if the selection
                                // is cleared.
                                selectGatewayIndex = -1;
                                spGateway.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        selectGatewayIndex = position;

                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                        selectGatewayIndex = -1;
                                    }
                                });
                                ImageView ivDevice= (ImageView) dialogView.findViewById(R.id.ivDevice);
                                ivDevice.setImageResource(DeviceManager.getDeviceManager().getDevPicture(type,0,0));
                                TextView tvDeviceType= (TextView) dialogView.findViewById(R.id.tvDeviceType);
                                tvDeviceType.setText( DeviceManager.getDeviceManager().getDevTypeName(type));

                                new MAlertDialog.Builder(getView())
                                        .setTitle("给设备起个名字吧")
                                        .setContentView(dialogView)
                                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Silent return. The field that ran the check is
                                                // passed into haveSameDeviceInRoom, so any message
                                                // about the failed check comes from there.
                                                if (doAdd == false) {

                                                    return;
                                                }


                                                String name = etDeviceName.getText().toString().trim();
                                                String name2 = etDeviceName2.getText().toString().trim();
                                                String name3 = etDeviceName3.getText().toString().trim();
                                                // Names are trimmed first, so a name of only spaces
                                                // counts as empty and gets the device_null error.
                                                if (!"".equals(name)) {
                                                    // Every visible key name must be filled. A two-key
                                                    // switch needs name2, and a three-key switch needs
                                                    // name2 and name3. The first missing one gets the
                                                    // error and the dialog stays open.
                                                    if (type.equals("light_sw_3") || type.equals("light_sw_2")) {
                                                        if (type.equals("light_sw_2") && "".equals(name2)) {
                                                            etDeviceName2.setError("二位开关名称不能为空");
                                                            return;
                                                        }
                                                        if (type.equals("light_sw_3")) {
                                                            if ("".equals(name2)) {
                                                                etDeviceName2.setError("二位开关名称不能为空");
                                                                return;
                                                            }
                                                            if ("".equals(name3)) {
                                                                etDeviceName3.setError("三位开关名称不能为空");
                                                                return;
                                                            }
                                                        }
                                                    }
                                                    if (selectGatewayIndex != -1) {

                                                        // Indexes the family's gateway list by spinner
                                                        // position, so getGatewayNames must list gateways in
                                                        // the same order as gateways. The guard at the
                                                        // empty-gateway check keeps the list non-empty here.
                                                        GatewayModel gatewayModel = FamilyManager.getFamilyManager().getCurrentFamily().gateways.get(selectGatewayIndex);
                                                        // Only a gateway reporting online == 1 accepts the
                                                        // add. Any other value shows the offline toast and
                                                        // keeps the dialog open for another gateway choice.
                                                        if (gatewayModel.online == 1) {

                                                            // single-key devices use roomIdTem, multi-key switches one id per key
                                                            Integer roomIdTem = null;
                                                            Integer roomIdTem1 = null;
                                                            Integer roomIdTem2 = null;
                                                            Integer roomIdTem3 = null;

                                                            if (type.equals("light_sw_2")) {
                                                                // Multi-key switches send one comma-joined name with
                                                                // one part per key. For example, "Hall" and "Porch"
                                                                // become "Hall,Porch", with key one first.
                                                                name = name + "," + name2;
                                                                roomIdTem1 = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex);
                                                                roomIdTem2 = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex2);
                                                            } else if (type.equals("light_sw_3")) {
                                                                name = name + "," + name2 + "," + name3;
                                                                roomIdTem1 = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex);
                                                                roomIdTem2 = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex2);
                                                                roomIdTem3 = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex3);
                                                            } else {
                                                                roomIdTem = FamilyManager.getFamilyManager().getCurrentFamily().getRoomIdByIndex(roomIndex);

                                                            }

                                                            // Only the room ids for this device's shape are set;
                                                            // the rest stay null. A single-key device sends
                                                            // roomIdTem, a two-key switch sends roomIdTem1 and
                                                            // roomIdTem2, and a three-key switch sends all three
                                                            // numbered ids.
                                                            MqttManager.getMqttManager().addDev(gatewayModel.uuid, mac, name, roomIdTem, roomIdTem1, roomIdTem2, roomIdTem3, type);

                                                            // The key4 caution is shown after the add request
                                                            // has already gone to the gateway, so cancelling it
                                                            // does not undo the add.
                                                            if ("key4".equals(type)) {
                                                                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                                                                builder.setTitle(R.string.caution)
                                                                        .setMessage(R.string.before_add_key_4)
                                                                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                dialog.dismiss();
                                                                            }
                                                                        })
                                                                        .setNegativeButton(R.string.btn_cancel, null);

                                                                builder.create().show();
                                                            }
                                                            getView().showToast(R.string.adding_dev);
                                                            // Dismissed only on this success path, so every
                                                            // validation failure above leaves the user's input
                                                            // in place.
                                                            dialog.dismiss();
                                                        } else {
                                                            getView().showLongToast(R.string.gateway_offline);
                                                        }
                                                    } else {
                                                        getView().showToast(R.string.have_not_gateway_yet);
                                                    }
                                                } else {
                                                    etDeviceName.setError(getView().getString(R.string.device_null));
                                                }


                                            }
                                        })
                                        .setNegativeButton(R.string.btn_cancel, null)
                                        .create().show();
                            }

                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        getView().showToast(R.string.exception);
                    }
                }
            }
        }

    }


}
