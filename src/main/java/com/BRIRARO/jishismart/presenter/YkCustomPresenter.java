/*
 * Drives a screen of user-defined infrared remote keys for one remote-center device. It loads the
 * key list from the server and shows it in a grid with a trailing placeholder tile, and it lets
 * the user send, add, rename or delete keys. Taps and long-presses open dialogs whose checked
 * input passes a network check and then goes to one of four AsyncTasks; their results update the
 * shared list and refresh the adapter. Learning a code starts over MQTT and ends when an EventBus
 * message arrives. initYKCustom must run before any item is clicked, because the click handlers
 * read the adapter it creates.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.YKCustomGridAdapter;
import com.BRIRARO.jishismart.contract.YkCustomContract;
import com.BRIRARO.jishismart.model.YKCenterModel;
import com.BRIRARO.jishismart.model.YKCustomModel;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.MqttManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.YKCenter.IDeviceControllerListener;
import com.BRIRARO.jishismart.view.Activity.YkCustomActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class YkCustomPresenter extends BasePresenter implements YkCustomContract.Presenter {
    /**
     * Backing list for the grid adapter, which is built on this same list. Changes made here
     * appear after notifyDataSetChanged. Real keys come first and the placeholder is kept last.
     */
    private List<YKCustomModel> list = new ArrayList<YKCustomModel>();
    /**
     * True from confirming the learn reminder until a timeout or code event arrives. The event
     * handler drops learn messages while it is false.
     */
    private boolean islearn=false;
    /**
     * Most recently created add or edit dialog. The learn event handler only fills in a code while
     * this dialog is showing.
     */
    private MAlertDialog dialog;
    private boolean online;
    /**
     * keyName, keyCode and learn are rebound to the views of whichever add or edit dialog was
     * opened last. The event handler and the OK-button checks therefore act on that dialog.
     */
    private EditText keyName;
    private EditText keyCode;
    private Button learn;
    private YKCustomGridAdapter adapter;
    // placeholder grid item (id "-1") that opens the add-key dialog
    private YKCustomModel  addykCustomModel;

    @Override
    public YkCustomActivity getView() {
        return (YkCustomActivity) super.getView();
    }

    @Override
    public void initYKCustom(int ir_id) {
        // The placeholder is created once and reused, so addCustomTask removes and re-appends this
        // same instance.
        addykCustomModel=new YKCustomModel();addykCustomModel.setId("-1");
        // The adapter is attached before loading starts, so the grid exists while the request
        // runs. Results arrive later through notifyDataSetChanged.
        adapter=new YKCustomGridAdapter(getView(), list);
        getView().setGridAdapter(adapter);
        getCustom(ir_id);
    }


    @Override
    public void refreshYKOnline() {
        // Re-checks online state whenever the MQTT manager reports a device update. The callback
        // does not look at which device changed; it re-reads this screen's device.
        MqttManager.getMqttManager().setOnDeviceControllerListener(new IDeviceControllerListener() {
            @Override
            public void updateDeviceState(YKCenterModel ykCenterModel) {
                getStatu();
            }
        });
        // Also checks once now, so the screen shows a state before the first MQTT update.
        getStatu();
    }

    public void getStatu() {
        // The null check skips the update when no view is attached, which can happen when the
        // listener fires late.
        if(getView()!=null) {
            // Online means the manager returns a non-null entry for the view's device id; null
            // means offline.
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
        // Must be registered for learn results to reach onEventMainThread; unregisterEventBus
        // undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode is needed because the handler changes views inside the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventMessage event) {
        if (event.getAction().equals("com.BRIRARO.jishismartREFRESH_YK_LEARN")) {
            // Learn results apply only while a key dialog is open and a learn was started from it;
            // otherwise the message is dropped.
            if (dialog != null&&dialog.isShowing()) {
                if(islearn) {
                    String code = (String) event.get("learn_code", "");
                    // A timeout ends learning and re-enables the learn button without touching the
                    // code field. IR_LEARN_START is a progress notice and leaves the button
                    // disabled. Any other value is taken as the learned code.
                    if ("IR_LEARN_TIMEOUT".equals(code)) {
                        islearn=false;
                        learn.setEnabled(true);
                        learn.setText("学习");
                    } else if (!"IR_LEARN_START".equals(code)) {
                        islearn=false;
                        learn.setEnabled(true);
                        learn.setText("学习");
                        keyCode.setText(code);
                    }
                }
            }
        }
    }

    @Override
    public void initOnItemClickListener() {
          // The device is looked up once when the listener is installed, and every click reuses it
          // both for sending and for learning.
          final  YKCenterModel ykCenterModel= YKManager.getykManager().getDevicebyID(getView().id);
        AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final YKCustomModel ykCustomModel=(YKCustomModel)adapter.getItem(position);
                // A real key sends its stored code to the device; the placeholder opens the add
                // dialog instead.
                if(!"-1".equals(ykCustomModel.getId())) {
                    MqttManager.getMqttManager().operate(ykCenterModel,ykCustomModel.getCode());
                }else if("-1".equals(ykCustomModel.getId())){
                    View v = LayoutInflater.from(getView()).inflate(R.layout.custom_alert, null);
                    // Rebinding the shared fields here makes the learn event and the OK checks
                    // target this new dialog.
                    keyName = (EditText) v.findViewById(R.id.custom_key_name);
                    keyCode = (EditText) v.findViewById(R.id.custom_key_code);
                    learn= (Button) v.findViewById(R.id.learn_btn);
                    MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                            .setTitle("添加按键")
                            .setContentView(v)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Checks run in this order: empty name, duplicate name, empty
                                    // code. dismiss is called and the add request is sent only
                                    // when all three pass.
                                    if("".equals(keyName.getText().toString())){
                                        getView().showToast("请输入按键名");
                                    }else if(isSameKeyName(keyName.getText().toString())){
                                        getView().showToast("按键名不能重复");
                                    }
                                    else if("".equals(keyCode.getText().toString())){
                                        getView().showToast("您还没学习红外码呢，先学习吧");
                                    }
                                    else{
                                        dialog.dismiss();
                                        // The new key is created under the screen's device id,
                                        // which must parse as a decimal integer or parseInt
                                        // throws.
                                        addCustom(Integer.parseInt(getView().id),keyName.getText().toString(),keyCode.getText().toString());
                                    }

                                }
                            }).setNegativeButton(R.string.btn_cancel, null);
                    // Learning needs a confirmation first. Only its positive button sets islearn,
                    // disables learn and sends the MQTT learn command, and the reply comes back
                    // through onEventMainThread.
                    learn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MAlertDialog.Builder builder=new MAlertDialog.Builder(getView())
                                    .setTitle(R.string.remind_msg)
                                    .setMessage("在遥控中心指示灯快速闪动后，用遥控器对着红外中心按想要学习的功能键")
                                    .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            islearn=true;
                                            learn.setText("正在学习..");
                                            learn.setEnabled(false);
                                            MqttManager.getMqttManager().YKLearn(ykCenterModel);
                                        }
                                    })
                                    .setNegativeButton(R.string.btn_cancel, null);
                            builder.create().show();
                        }
                    });
                    // Kept in the field so the event handler can check isShowing.
                    dialog = builder.create();
                    dialog.show();
                }
            }
        };
        getView().setOnItemClickListener(onItemClickListener);
    }

    /**
     * Exact, case-sensitive match of the candidate name against every item in the list.
     */
    public boolean isSameKeyName(String KeyName){
        for(YKCustomModel ym:list){
            if(KeyName.equals(ym.getKeyName())){
                return true;
            }
        }
        return false;
    }

    /**
     * Like isSameKeyName but skips the key being edited, so a key may keep its own name. Example:
     * the list holds id 3 "TV" and id 4 "Fan"; renaming id 3 to "TV" returns false and renaming it
     * to "Fan" returns true.
     */
    public boolean isSameEditKeyName(String KeyName,String id){
        for(YKCustomModel ym:list){
            if(KeyName.equals(ym.getKeyName())&&(!id.equals(ym.getId()))){
                return true;
            }
        }
        return false;
    }

    @Override
    public void initOnItemLongClickListener() {
        // Same one-time device lookup as the click listener. Here it is used only when learning a
        // replacement code.
        final  YKCenterModel ykCenterModel= YKManager.getykManager().getDevicebyID(getView().id);
        AdapterView.OnItemLongClickListener onItemLongClickListener=new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final YKCustomModel ykCustomModel=(YKCustomModel)adapter.getItem(position);
               // A long-press on the placeholder shows nothing but still returns true, so the
               // event counts as handled.
               if(!"-1".equals(ykCustomModel.getId())) {
                   View v = LayoutInflater.from(getView()).inflate(R.layout.layout_edit_custom, null);
                   // First-level menu dialog: one button leads to editing, the other to deleting,
                   // and each dismisses this menu before opening the next dialog.
                   final MAlertDialog.Builder builder = new MAlertDialog.Builder(getView()).setContentView(v).setCanceledOnTouchOutside(true);
                   final MAlertDialog alertDialog = builder.create();
                   Button btnAddDeviceTimer = (Button) v.findViewById(R.id.btnAddDeviceTimer);
                   btnAddDeviceTimer.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           alertDialog.dismiss();
                           View v1 = LayoutInflater.from(getView()).inflate(R.layout.custom_alert, null);
                           keyName = (EditText) v1.findViewById(R.id.custom_key_name);
                           keyCode = (EditText) v1.findViewById(R.id.custom_key_code);
                           learn = (Button) v1.findViewById(R.id.learn_btn);
                           // The fields are prefilled, so saving without relearning keeps the old
                           // code.
                           keyName.setText(ykCustomModel.getKeyName());
                           keyCode.setText(ykCustomModel.getCode());
                           MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                   .setTitle("修改按键")
                                   .setContentView(v1)
                                   .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           if ("".equals(keyName.getText().toString())) {
                                               getView().showToast("请输入按键名");
                                           } else if (isSameEditKeyName(keyName.getText().toString(), ykCustomModel.getId())) {
                                               getView().showToast("按键名不能重复");
                                           } else if ("".equals(keyCode.getText().toString())) {
                                               getView().showToast("您还没学习红外码呢，先学习吧");
                                           } else {
                                               dialog.dismiss();
                                               // The edit targets the key's own server id rather
                                               // than the device id, and that id must parse as an
                                               // integer.
                                               editCustom(Integer.parseInt(ykCustomModel.getId()),keyName.getText().toString(),keyCode.getText().toString());
                                           }
                                       }
                                   }).setNegativeButton(R.string.btn_cancel, null);

                           learn.setOnClickListener(new View.OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                           .setTitle(R.string.remind_msg)
                                           .setMessage("在遥控中心指示灯快速闪动后，用遥控器对着红外中心按想要学习的功能键")
                                           .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int which) {
                                                   dialog.dismiss();
                                                   // Same learn flow as in the add dialog; the learned
                                                   // code overwrites the prefilled code field.
                                                   islearn = true;
                                                   learn.setText("正在学习..");
                                                   learn.setEnabled(false);
                                                   MqttManager.getMqttManager().YKLearn(ykCenterModel);
                                               }
                                           })
                                           .setNegativeButton(R.string.btn_cancel, null);
                                   builder.create().show();
                               }
                           });
                           // Assigned to the field so learn events reach this edit dialog.
                           dialog = builder.create();
                           dialog.show();
                       }
                   });
                   Button btnAddSceneTimer = (Button) v.findViewById(R.id.btnAddSceneTimer);
                   btnAddSceneTimer.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           alertDialog.dismiss();
                           MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                   .setTitle(R.string.remind_msg)
                                   .setMessage("您确定要删除该按键吗？")
                                   .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           dialog.dismiss();
                                           // The delete request is sent only after this second
                                           // confirmation.
                                           deleteCustom(Integer.parseInt(ykCustomModel.getId()));
                                       }
                                   }).setNegativeButton(R.string.btn_cancel, null);
                           builder.create().show();
                       }
                   });
                   alertDialog.show();
               }
              return true;
            }
        };

        getView().setOnItemLongClickListerer(onItemLongClickListener);
    }



    /**
     * Each of the four request helpers checks connectivity first. When offline it only shows a
     * toast and no task runs, so the list stays unchanged.
     */
    private void getCustom(int ir_id) {
        if (NetManager.getNetManager().isNetworkAvailable(getView())) {
            new getCustomTask(ir_id).execute();
        } else {
            getView().showToast("网络异常");
        }
    }

    private void addCustom(int ir_id,String name,String code) {
        if (NetManager.getNetManager().isNetworkAvailable(getView())) {
            new addCustomTask(ir_id,name,code).execute();
        } else {
            getView().showToast("网络异常");
        }
    }

    private void editCustom(int id,String name,String code) {
        if (NetManager.getNetManager().isNetworkAvailable(getView())) {
            new editCustomTask(id,name,code).execute();
        } else {
            getView().showToast("网络异常");
        }
    }

    private void deleteCustom(int id) {
        if (NetManager.getNetManager().isNetworkAvailable(getView())) {
            new deleteCustomTask(id).execute();
        } else {
            getView().showToast("网络异常");
        }
    }

    /**
     * All four tasks follow one pattern. Loading is shown first and the server call runs on a
     * background thread. Back on the main thread, the result is either the SERVER_EXCEPTION marker
     * or a JSON object with success and info, and any parse or cast failure shows a generic error
     * toast.
     */
    private class deleteCustomTask extends AsyncTask {
        private int id;

        public deleteCustomTask(int id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread; the returned object is turned into a string in
            // onPostExecute.
            return NetManager.getNetManager().deleteCustomIr(id);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Skips all UI work when the view is gone by the time the request finishes.
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    try {
                        JSONObject customJSON = new JSONObject(result);
                        boolean success = customJSON.getBoolean("success");
                        if (success) {
                            // Removes the first item with a matching id. The break is required
                            // because continuing a for-each after removing from the list would
                            // throw ConcurrentModificationException.
                            for(YKCustomModel ym:list){
                                if(ym.getId().equals(""+id)){
                                    list.remove(ym);
                                    break;
                                }
                            }
                            adapter.notifyDataSetChanged();
                            getView().showToast(customJSON.getString("info"));
                            // the list always holds the add-key placeholder
                            if (list.size()>1) {
                                getView().hideEmpty();
                            } else {
                                getView().showEmpty();
                            }
                        } else {
                            getView().showToast(customJSON.getString("info"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        getView().showToast(getView().getString(R.string.exception));
                    }
                }
            }
        }
    }


    private class editCustomTask extends AsyncTask {
        private int id;
        private String name;
        private String code;

        public editCustomTask(int id,String name,String code) {
            this.id=id;
            this.name=name;
            this.code=code;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().editCustomIr(id,name,code);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                // Loading is hidden before parsing, so every outcome clears it.
                getView().hideLoading();
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    try {
                        JSONObject customJSON = new JSONObject(result);
                        boolean success = customJSON.getBoolean("success");
                        if (success) {
                            // Updates the matching item in place; the loop has no break and checks
                            // every item.
                            for(YKCustomModel ym:list){
                                if(ym.getId().equals(""+id)){
                                    ym.setKeyName(name);
                                    ym.setCode(code);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            getView().showToast(customJSON.getString("info"));

                        } else {
                            getView().showToast(customJSON.getString("info"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        getView().showToast(getView().getString(R.string.exception));
                    }
                }
            }
        }
    }


    private class addCustomTask extends AsyncTask {
        private int ir_id;
        private String name;
        private String code;

        public addCustomTask(int ir_id,String name,String code) {
           this.ir_id=ir_id;
            this.name=name;
            this.code=code;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Sends the device id, name and code; the server answers with the new key's id.
            return NetManager.getNetManager().addCustomIr(ir_id,name,code);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    try {
                        JSONObject customJSON = new JSONObject(result);
                        boolean success = customJSON.getBoolean("success");
                        if (success) {
                            // The server assigns the new key's id and returns it in the id field.
                            String id=customJSON.getString("id");
                            // The placeholder is taken out and put back after the new key so it
                            // stays last. Example: [A, B, placeholder] becomes [A, B, new,
                            // placeholder].
                            list.remove(addykCustomModel);
                            YKCustomModel ykCustomModel=new YKCustomModel();
                            ykCustomModel.setId(id);
                            ykCustomModel.setKeyName(name);
                            ykCustomModel.setCode(code);
                            list.add(ykCustomModel);
                            list.add(addykCustomModel);
                            adapter.notifyDataSetChanged();
                            getView().showToast(customJSON.getString("info"));
                            if (list.size() > 0) {
                                getView().hideEmpty();
                            } else {
                                getView().showEmpty();
                            }
                        } else {
                            getView().showToast(customJSON.getString("info"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        getView().showToast(getView().getString(R.string.exception));
                    }
                }
            }
        }
    }



    private class getCustomTask extends AsyncTask {
        private int ir_id;

        public getCustomTask(int ir_id) {
            this.ir_id=ir_id;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Fetches the saved keys for this device id on the background thread.
            return NetManager.getNetManager().getCustomIr(ir_id);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    try {
                        JSONObject customJSON = new JSONObject(result);
                        boolean success = customJSON.getBoolean("success");
                        if (success) {
                            // Each code_list entry needs id, code and name. A missing field throws
                            // and jumps to the generic error toast, and entries parsed before it
                            // stay in the list.
                            JSONArray jsonArray=customJSON.getJSONArray("code_list");
                            for(int i=0;i<jsonArray.length();i++){
                                JSONObject jsonObject=jsonArray.getJSONObject(i);
                                YKCustomModel ykCustomModel=new YKCustomModel();
                                ykCustomModel.setId(jsonObject.getString("id"));
                                ykCustomModel.setCode(jsonObject.getString("code"));
                                ykCustomModel.setKeyName(jsonObject.getString("name"));
                                list.add(ykCustomModel);
                            }

                            // This check runs before the placeholder is appended, so it counts
                            // only server keys. Zero keys shows the empty state while the grid
                            // still gets the placeholder.
                            if (list.size() > 0) {
                                getView().hideEmpty();
                            } else {
                                getView().showEmpty();
                            }
                            // Appended last, giving the add tile its trailing position.
                            list.add(addykCustomModel);
                            adapter.notifyDataSetChanged();
                        } else {
                            getView().showToast(customJSON.getString("info"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        getView().showToast(getView().getString(R.string.exception));
                    }
                }
            }
        }
    }

}
