/*
 * Presents the infrared remote list screen. It groups each remote model (YKModel) under its center
 * model from YKManager's gizWifiDevices, feeds those groups to a ListAdapter shown by IrActivity,
 * and opens a move, rename or delete menu when an item is clicked and the current family is the
 * user's own. A move updates local state at once and sends its server requests on plain threads.
 * Rename and delete run as AsyncTasks and touch local models, database rows and the list only
 * after the server answers. Refreshing is done through events: refreshIR posts an action, and the
 * list is rebuilt when a GET_YK_COMPLETE event arrives, so registerEventBus must have been called
 * and initIR must have created the adapter first.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.adapter.ViewHolder;
import com.BRIRARO.jishismart.contract.IrContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.model.IRInfo;
import com.BRIRARO.jishismart.greendao.model.RoomInfo;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.model.YKCenterModel;
import com.BRIRARO.jishismart.model.YKModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.Category;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.IrActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the grouped list and its adapter; every menu path reads the clicked item back through
 * listAdapter by position, so the adapter must already exist when clicks and events arrive.
 */
public class IrPresenter extends BasePresenter implements IrContract.Presenter {
    /**
     * Backing data for the adapter, one Category per center model; refresh and DeleteIr clear and
     * refill this same list object and then notify the adapter, instead of replacing it.
     */
    private List<Category> listIRs = new ArrayList<>();
    /**
     * Stays null until initIR runs; the click handler, both tasks, refresh and notifyEmpty all
     * call it or depend on the list it shows.
     */
    private ListAdapter listAdapter;

    @Override
    public IrActivity getView() {
        // Narrows the base view to IrActivity so activity-specific calls such as setListAdapter
        // and refreshDone are available; a base view of another type would throw
        // ClassCastException here.
        return (IrActivity) super.getView();
    }

    @Override
    public void initIR() {

        // initYKData
        for (YKCenterModel ycm : YKManager.getykManager().gizWifiDevices) {
            Category<YKModel> IRMine = new Category<>(ycm.getName());
            for (YKModel ykModel : ycm.getYkModelList()) {
                IRMine.addItem(ykModel);
            }
            listIRs.add(IRMine);
        }

        // convert casts every item it receives to YKModel, so the adapter must only pass YKModel
        // children here, never group headers.
        listAdapter = new ListAdapter(getView(), listIRs, R.layout.lv_device_item) {
            @Override
            public void convert(ViewHolder helper, Object item) {
                YKModel ykModel = (YKModel) item;
                TextView tvName = (TextView) helper.getView(R.id.tvItem);
                tvName.setText(ykModel.name);
                ImageView DeviceImg = (ImageView) helper.getView(R.id.ivImg);
                // The remote's type field selects both the icon here and the type label below
                // through YKManager lookups.
                DeviceImg.setImageResource(YKManager.getykManager().getYKPicByType(ykModel.type));

                TextView tvInfo = (TextView) helper.getView(R.id.tvItemInfo); //红外设备种类信息
                tvInfo.setText(YKManager.getykManager().getTypeByTid(ykModel.type));

                TextView tvRoom = (TextView) helper.getView(R.id.tvItemSub);

                // A remote with no room shows an empty room line instead of throwing on room.name.
                tvRoom.setText(ykModel.room != null ? ykModel.room.name : "");
            }
        };
        getView().setListAdapter(listAdapter);
        // Decides the empty view once the adapter is attached, so a first load with no remotes
        // shows the empty state right away.
        notifyEmpty();
    }

    @Override
    public void refreshIR() {
        // Only posts the REFRESH_YK action; the list itself is rebuilt later, when the
        // GET_YK_COMPLETE event reaches onEventMainThread.
        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_YK"));
    }

    @Override
    public void initRefreshLayout() {
        // A pull-down calls refreshIR, and load-more does nothing; the pull state is ended by
        // refreshDone in the event handler, not here.
        PullToRefreshLayout.OnRefreshListener onRefreshListener = new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                refreshIR();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            }
        };
        getView().setOnRefreshListener(onRefreshListener);
        // The item click menu is attached here, so list items do not react to clicks until
        // initRefreshLayout has run.
        getView().setOnItemClickListener(mItemClick);
    }

    /**
     * Spinner index chosen in the move dialog, shared between the spinner callback and the OK
     * handler; it starts at 0 and keeps its last value from one move dialog to the next.
     */
    private int roomPosition = 0;
    /**
     * Request bodies are kept in fields that the background threads read when they run, and each
     * one is rebuilt just before its thread starts.
     */
    private JSONObject jsonRemove;
    private JSONObject jsonSave;
    private AdapterView.OnItemClickListener mItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            //判断是否是共享用户家庭
            if(FamilyManager.getFamilyManager().getCurrentFamily() != null && FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
                // The clicked YKModel is captured once here and reused by the move handler; rename
                // and delete read the item again from the same position.
                final YKModel ykModel = (YKModel) listAdapter.getItem(position);
                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                final View IrMenu = getView().getLayoutInflater().inflate(R.layout.layout_ir_menu, null);
                Button btnMoveRoom = (Button) IrMenu.findViewById(R.id.btnMoveRoom);
                Button btn_Rename = (Button) IrMenu.findViewById(R.id.btn_updateIR);
                Button btn_Delete = (Button) IrMenu.findViewById(R.id.btn_deleteIR);
                builder.setContentView(IrMenu);
                builder.setCanceledOnTouchOutside(true);
                builder.setTitle(R.string.menu_plus_add_yk);
                // The menu is shown before the button listeners are set; this is harmless because
                // taps are only handled later on the UI thread.
                final MAlertDialog dialog = builder.create();
                dialog.show();
                btnMoveRoom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.dismiss();
                        View view1 = LayoutInflater.from(getView()).inflate(R.layout.fragment_select_family, null);
                        Spinner spinner = (Spinner) view1.findViewById(R.id.spinnerFamily);
                        String[] roomNames = FamilyManager.getFamilyManager().getRoomNames();
                        // A null room-name array becomes an empty spinner instead of a null
                        // adapter source.
                        if (roomNames == null) {
                            roomNames = new String[0];
                        }
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getView(), android.R.layout.simple_spinner_item, roomNames);
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(arrayAdapter);
                        // Preselects the device's current room; a device without a room keeps the
                        // spinner's default selection.
                        if (ykModel.room != null) {
                            int position = FamilyManager.getFamilyManager().getRoomPositionById(ykModel.room.id);
                            spinner.setSelection(position);
                        }

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Only records the index; nothing is applied until OK is pressed.
                                roomPosition = position;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                        MAlertDialog.Builder builderMove = new MAlertDialog.Builder(getView())
                                .setTitle(R.string.select_room)
                                .setContentView(view1)
                                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Guards the rooms.get call below; for example, with no
                                        // rooms the spinner is empty, roomPosition stays 0, and 0
                                        // >= 0 returns without doing anything.
                                        if (roomPosition >= FamilyManager.getFamilyManager().getCurrentFamily().rooms.size()) {
                                            return;
                                        }

                                        // The source room is read before targetRoom.addYK is
                                        // called, so the removal request and the database update
                                        // use the room the device was in.
                                        final RoomModel sourceRoom = ykModel.room;
                                        // A move is skipped only when the device already has a
                                        // room at the selected index; for example, a device in the
                                        // room at index 2 with index 2 selected does nothing and
                                        // shows no toast. A device with no room always moves.
                                        boolean doMove = true;
                                        if (ykModel.room != null) {
                                            if (roomPosition == FamilyManager.getFamilyManager().getRoomPositionById(ykModel.room.id)) {
                                                doMove = false;
                                            } else {
                                                doMove = true;
                                            }
                                        }
                                        if (doMove) {
                                            final RoomModel targetRoom = FamilyManager.getFamilyManager().getCurrentFamily().rooms.get(roomPosition);
                                            // The requests are sent only when the target room
                                            // accepts the device; otherwise a same-name toast is
                                            // shown.
                                            boolean doAdded = targetRoom.addYK(ykModel);
                                            // The removal request is sent only if the device had a
                                            // source room; a first-time placement sends only the
                                            // save request.
                                            if (doAdded && sourceRoom != null) {
                                                //从原房间移出红外设备
                                                try {
                                                    // Builds a body of the shape
                                                    // {"ir":[{"room_id":sourceId,"ir_id":[deviceId]}]},
                                                    // a list of room entries each listing remote ids.
                                                    jsonRemove = new JSONObject();
                                                    JSONArray ir = new JSONArray();
                                                    jsonRemove.put("ir", ir);
                                                    JSONObject room = new JSONObject();
                                                    room.put("room_id", sourceRoom.id);
                                                    JSONArray irId = new JSONArray();
                                                    room.put("ir_id", irId);
                                                    irId.put(ykModel.id);
                                                    ir.put(room);

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // The network call runs off the UI thread, and any
                                                // exception is only printed, so a failed removal
                                                // leaves no trace in the UI.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            NetManager.getNetManager().removeRoomIr(jsonRemove);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }).start();
                                            }

                                            //把红外设备加入目标房间
                                            if (doAdded) {
                                                try {
                                                    // Builds a body of the shape
                                                    // {"room_id":targetId,"ir_id":[deviceId]}, which is
                                                    // flatter than the removal body.
                                                    jsonSave = new JSONObject();
                                                    jsonSave.put("room_id", targetRoom.id);
                                                    JSONArray irId = new JSONArray();
                                                    jsonSave.put("ir_id", irId);
                                                    irId.put(ykModel.id);

                                                } catch (Exception e) {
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
                                                // Neither network request is awaited or checked. The
                                                // local room, preferences, database and list are
                                                // updated right after both threads start.
                                                SPManager.getSPManager().setYKRoomId(getView(), ykModel.id, targetRoom.id);
                                                // Tells other subscribers that a device changed
                                                // rooms so they can reload their own views.
                                                EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartADD_DEV_COMPLETE"));
                                                // Passing -1 when there was no source room makes
                                                // setDBAfterMoveRoom skip the removal step and only
                                                // append to the target room's row.
                                                setDBAfterMoveRoom(sourceRoom != null ? sourceRoom.id : -1, targetRoom.id, String.valueOf(ykModel.id));
                                                listAdapter.notifyDataSetChanged();
                                            } else {
                                                getView().showToast(getView().getString(R.string.same_name_device_already));
                                            }
                                        }
                                    }
                                }).setNegativeButton(R.string.btn_cancel, null);
                        builderMove.create().show();
                    }
                });
                btn_Rename.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Reads the item again at the clicked position instead of reusing the one
                        // captured when the menu opened.
                        final YKModel ykModel = (YKModel) listAdapter.getItem(position);
                        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                        // 获取包装了XML的 View
                        View RenameView = getView().getLayoutInflater().inflate(R.layout.layout_editir_menu, null);
                        final EditText IrName = (EditText) RenameView.findViewById(R.id.btn_editeirname);
                        Tools tools = new Tools();
                        // Applies Tools' input restriction to the name field before it is filled
                        // in.
                        tools.setEditTextInhibitInputSpeChat(getView(),IrName);
                        IrName.setText(ykModel.name);
                        // Puts the cursor at the end of the current name so the user can edit it
                        // from there.
                        IrName.setSelection(ykModel.name.length());
                        builder.setContentView(RenameView);
                        builder.setTitle(getView().getString(R.string.update_name));
                        builder.setPositiveButton(getView().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Rejects only a fully empty string, so a name of spaces is still
                                // sent; dismiss is called only on the accepted path.
                                if(!"".equals(IrName.getText().toString())){

                                    dialog.dismiss();
                                    // The constructor order is name, id, position, which differs
                                    // from DeleteIr's id-first order.
                                    new RenameIr(IrName.getText().toString(), ykModel.id, position).execute();
                                }else{
                                    getView().showToast(getView().getString(R.string.ir_name_empty));
                                }
                            }
                        });
                        builder.setNegativeButton(getView().getString(R.string.btn_cancel), null);
                        builder.create().show();
                    }
                });
                btn_Delete.setOnClickListener(new View.OnClickListener() {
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
                                        // The device is looked up again at confirm time, and its
                                        // center model is found by the remote's id so the center's
                                        // uuid can go with the delete request.
                                        YKModel ykModel = (YKModel) listAdapter.getItem(position);
                                        YKCenterModel ykCenterModel = YKManager.getykManager().getDevicebyID(String.valueOf(ykModel.id));
                                        new DeleteIr(ykModel.id, position, ykCenterModel.getUuid()).execute();
                                    }
                                }).setNegativeButton(R.string.btn_cancel, null);
                        builderName.create().show();
                    }
                });
            }else {
                //无主家庭用户菜单
                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                        .setTitle(R.string.no_permission)
                        .setMessage(R.string.cant_edit_family)
                        .setPositiveButton(R.string.btn_i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.btn_cancel, null);
                builder.create().show();
            }
        }
    };
    /**
     * Deletes one remote on the server, then removes it from the in-memory centers, the rebuilt
     * list and the database. The local state changes only when the server result is not
     * SERVER_EXCEPTION.
     */
    private class DeleteIr extends AsyncTask {
        private int id;
        private int position;
        private String uuid;

        private DeleteIr(int id, int position, String uuid) {
            this.id = id;
            this.uuid = uuid;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The view may be gone by the time the task runs, so loading and result handling are
            // skipped when getView returns null.
            if (getView() != null) {
                getView().showLoading();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread; its result is handed unchanged to onPostExecute.
            return NetManager.getNetManager().deleteIr(id, uuid);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                String result = o.toString();
                getView().hideLoading();
                // Success is decided by the result's toString: the string SERVER_EXCEPTION means
                // failure, and any other value counts as success.
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    // Storing -1 as the room id clears the deleted remote's room mapping in
                    // preferences.
                    SPManager.getSPManager().setYKRoomId(getView(), id, -1);
                    YKModel ym = null;
                    // Scans every center for the deleted id; if more than one model matches, the
                    // last one found is the one that gets removed.
                    for (YKCenterModel ycm : YKManager.getykManager().gizWifiDevices) {
                        for (YKModel m : ycm.getYkModelList()) {
                            if (m.id == id) {
                                ym = m;
                            }
                        }
                    }

                    // Removes the model from each center whose list contains it before the groups
                    // are rebuilt, so the rebuilt list no longer shows it.
                    for (YKCenterModel ycm : YKManager.getykManager().gizWifiDevices) {
                        if (ycm.getYkModelList().contains(ym)) {
                            ycm.getYkModelList().remove(ym);
                        }
                    }

                    // Same rebuild as refresh, but notifyEmpty is not called here; the REFRESH_YK
                    // event posted below leads to a later refresh that calls it.
                    listIRs.clear();
                    // initYKData
                    for (YKCenterModel ycm : YKManager.getykManager().gizWifiDevices) {
                        Category<YKModel> IRMine = new Category<>(ycm.getName());
                        for (YKModel ykModel : ycm.getYkModelList()) {
                            IRMine.addItem(ykModel);
                        }
                        listIRs.add(IRMine);
                    }
                    // The database row is looked up by the id as a string and deleted with the
                    // same type argument 4 that RenameIr uses when saving.
                    IRInfo irInfo = DaoHelper.getHelper().queryIrinfofromIid(getView(), ""+id);
                    DaoHelper.getHelper().delete(getView(), irInfo, 4);
                    getView().showToast(getView().getString(R.string.tv_delete_yk_ok));
                    listAdapter.notifyDataSetChanged();
                    // Asks for a fresh remote list from elsewhere, so the server's view replaces
                    // the local edit once GET_YK_COMPLETE comes back.
                    EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_YK"));
                }
            }
        }
    }

    /**
     * Renames one remote on the server and, after a result other than SERVER_EXCEPTION, writes the
     * new name to its database row and to every in-memory model with that id.
     */
    private class RenameIr extends AsyncTask {
        private int ykid;
        private String name;
        private int position;

        private RenameIr(String name, int ykid, int position) {
            this.name = name;
            this.ykid = ykid;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            // Unlike DeleteIr, this does not check getView for null before showing the loading
            // indicator.
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().editIrName(ykid, name);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                String result = o.toString();
                getView().hideLoading();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    getView().showToast(getView().getString(R.string.edit_success));
                    //把这个新名字保存到数据库
                    IRInfo irInfo = DaoHelper.getHelper().queryIrinfofromIid(getView(), ""+ykid);
                    irInfo.setName(name);
                    DaoHelper.getHelper().save(getView(),irInfo,4);
                    //本地模组的名字更换
                    for(YKCenterModel ykm: YKManager.getykManager().gizWifiDevices){
                        for(YKModel ym : ykm.getYkModelList()){
                            if(ym.id  == ykid){
                                ym.name = name;
                            }
                        }
                    }
                    listAdapter.notifyDataSetChanged();
                    // Posts ADD_IR_COMPLETE so other subscribers pick up the new name.
                    EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartADD_IR_COMPLETE"));
                }
            }
        }
    }
    @Override
    public void registerEventBus() {
        // Must be called before any refresh can finish, because the list is only rebuilt by the
        // GET_YK_COMPLETE subscriber; pair it with unregisterEventBus.
        EventBus.getDefault().register(this);
    }

    /**
     * With no threadMode given, EventBus delivers this on the posting thread, so the thread it
     * runs on depends on who posts the event, not on the method name.
     */
    @Subscribe
    public void onEventMainThread(EventMessage eventMessage) {
        // Only GET_YK_COMPLETE is handled; it ends the pull-to-refresh state and then rebuilds the
        // list. All other actions are ignored.
        if (eventMessage.getAction().equals("com.BRIRARO.jishismartGET_YK_COMPLETE")) {
            getView().refreshDone();
            refresh();
        }
    }

    /**
     * Rebuilds listIRs from the current gizWifiDevices in place, then notifies the adapter and
     * re-evaluates the empty view.
     */
    private void refresh() {
        listIRs.clear();
        // initYKData
        for (YKCenterModel ycm : YKManager.getykManager().gizWifiDevices) {
            Category<YKModel> IRMine = new Category<>(ycm.getName());
            for (YKModel ykModel : ycm.getYkModelList()) {
                IRMine.addItem(ykModel);
            }
            listIRs.add(IRMine);
        }

        listAdapter.notifyDataSetChanged();
        notifyEmpty();
    }

    @Override
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows the empty view when there are no centers; otherwise each group adds getCount() minus
     * one. For example, groups with counts 4 and 1 give 3 + 0 = 3, which hides the empty view,
     * while groups that all count 1 give 0 and show it.
     */
    @Override
    public void notifyEmpty() {
        int count = 0;
        if (YKManager.getykManager().gizWifiDevices.size() <= 0) {
            getView().showEmpty();
        } else {
            for (Category category : listIRs) {
                count += category.getCount() - 1;
            }
            if (count > 0) {
                getView().hideEmpty();
            } else {
                getView().showEmpty();
            }
        }
    }
    /**
     * Keeps the RoomInfo ir_id column, a comma-separated list of remote ids with a trailing comma,
     * in step with a move by removing the id from the source row and appending it to the target
     * row.
     */
    private void setDBAfterMoveRoom(int sourceRoomId, int targetRoomId, String irId) {
        //先删除原库内irid
        if (sourceRoomId != -1) {
            RoomInfo sourceRoomInfo = DaoHelper.getHelper().queryRoomfromRid(getView(), String.valueOf(sourceRoomId));
            // split drops trailing empty strings, so "5,7,9," gives 5, 7, 9; removing "7" rebuilds
            // the value as "5,9,", which keeps the trailing comma form.
            String[] irIds = sourceRoomInfo.getIr_id().split(",");
            String newIrIds = "";
            for (String s : irIds) {
                if (!s.equals(irId)) {
                    newIrIds += s + ",";
                }
            }
            sourceRoomInfo.setIr_id(newIrIds);
            DaoHelper.getHelper().save(getView(),sourceRoomInfo, 1);
        }
        //加入新的表内irid
        RoomInfo targetRoomInfo = DaoHelper.getHelper().queryRoomfromRid(getView(), String.valueOf(targetRoomId));
        // Appends "id," to the target value without checking for duplicates; for example, "3,"
        // with id 7 becomes "3,7,".
        String targetCameraIds = targetRoomInfo.getIr_id() + irId + ",";
        targetRoomInfo.setIr_id(targetCameraIds);
        DaoHelper.getHelper().save(getView(), targetRoomInfo, 1);
    }

}
