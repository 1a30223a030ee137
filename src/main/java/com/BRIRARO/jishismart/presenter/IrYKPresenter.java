/*
 * Shows the current family's smart remotes, taken from YKManager's device list, as one list, and
 * lets a user whose family has isMyFamily set rename or delete them. initIR must run first,
 * because it creates the single Category IRMine and the ListAdapter that every later step reads. A
 * pull-to-refresh posts a REFRESH_YK request on EventBus. When a GET_YK_COMPLETE message comes
 * back, the category is refilled from the manager's list. Rename and delete each run an AsyncTask
 * that calls the server in the background, and on success update the local database, the in-memory
 * models and the adapter.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.adapter.ViewHolder;
import com.BRIRARO.jishismart.contract.IrYKContract;
import com.BRIRARO.jishismart.greendao.DaoHelper;
import com.BRIRARO.jishismart.greendao.model.YKInfo;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.YKCenterModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.model.manager.YKManager;
import com.BRIRARO.jishismart.util.Category;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.IrYKActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class IrYKPresenter extends BasePresenter implements IrYKContract.Presenter {

    /**
     * The only category shown; it holds the YKCenterModel entries that the rows are built from,
     * and refresh refills it in place so the adapter keeps the same object.
     */
    private Category<YKCenterModel> IRMine;
    /**
     * Backing list handed to the adapter; initIR adds IRMine to it once.
     */
    private ArrayList<Category> listIRs = new ArrayList<Category>();
    private ListAdapter listAdapter;

    @Override
    public IrYKActivity getView() {
        return (IrYKActivity) super.getView();
    }

    @Override
    public void initIR() {
        // The category title starts as the "all" string and is replaced by the family name when a
        // current family exists.
        IRMine = new Category<>(getView().getString(R.string.all));

        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if (familyModel != null) {
            IRMine.name = familyModel.name;
        }

        for (YKCenterModel ykModel : YKManager.getykManager().gizWifiDevices) {
            IRMine.addItem(ykModel);
        }

        // This loop runs a single time, so listIRs receives IRMine once.
        for (int i = 0; i < 1; i++) {
            listIRs.add(IRMine);
        }

        listAdapter = new ListAdapter(getView(), listIRs, R.layout.lv_item) {
            @Override
            public void convert(ViewHolder helper, Object item) {
                // Every row item is cast to YKCenterModel; each row shows the remote's name and
                // the same off icon whatever the device state.
                YKCenterModel ykModel = (YKCenterModel) item;
                //主体
                TextView tvName = (TextView) helper.getView(R.id.tvItem);
                tvName.setText(ykModel.getName());
                ImageView ivImg = (ImageView) helper.getView(R.id.ivImg);
                ivImg.setImageResource(R.mipmap.ir_remote_off);
            }
        };
        getView().setListAdapter(listAdapter);
        // Sets the empty view from the devices just loaded.
        notifyEmpty();
    }

    @Override
    public void refreshIR() {
        //请求所有智能遥控
        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_YK"));
    }

    @Override
    public void initRefreshLayout() {
        //下拉刷新
        PullToRefreshLayout.OnRefreshListener onRefreshListener = new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                refreshIR();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            }
        };
        // Pulling down calls refreshIR; onLoadMore is empty, so loading more does nothing.
        getView().setOnRefreshListener(onRefreshListener);
        getView().setOnItemClickListener(mItemClick);
    }

    @Override
    public void registerEventBus() {
        // Must be paired with unregisterEventBus, or EventBus keeps a reference to this presenter
        // and keeps delivering events to it.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEventMainThread(EventMessage eventMessage) {
        // Other actions are ignored; the refresh indicator is stopped before the list is rebuilt.
        if (eventMessage.getAction().equals("com.BRIRARO.jishismartGET_YK_COMPLETE")) {
            getView().refreshDone();
            refresh();
        }
    }

    /**
     * Clears and refills the same IRMine object so the existing adapter still points at it; IRMine
     * and listAdapter are null until initIR has run.
     */
    private void refresh() {
        IRMine.clearItem();
        for (YKCenterModel ykModel : YKManager.getykManager().gizWifiDevices) {
            IRMine.addItem(ykModel);
        }
        listAdapter.notifyDataSetChanged();
        notifyEmpty();
    }

    @Override
    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    private AdapterView.OnItemClickListener mItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            FamilyModel currentFamily = FamilyManager.getFamilyManager().getCurrentFamily();
            // Editing is offered only when a current family exists and its isMyFamily flag is
            // true; otherwise a no-permission notice with only dismiss actions is shown.
            if (currentFamily != null && currentFamily.isMyFamily) {
                MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                View IrMenu = getView().getLayoutInflater().inflate(R.layout.layout_ir_menu, null);
                //隐藏转移红外按钮
                Button btnMoveRoom = (Button) IrMenu.findViewById(R.id.btnMoveRoom);
                btnMoveRoom.setVisibility(View.GONE);
                Button btn_Rename = (Button) IrMenu.findViewById(R.id.btn_updateIR);
                Button btn_Delete = (Button) IrMenu.findViewById(R.id.btn_deleteIR);

                builder.setContentView(IrMenu);
                builder.setCanceledOnTouchOutside(true);
                builder.setTitle(getView().getString(R.string.btn_manage_ir));

                final MAlertDialog dialog = builder.create();

                dialog.show();

                btn_Rename.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // position is the row clicked when the menu opened; the item is read from
                        // the adapter at that position when Rename is pressed.
                        final YKCenterModel ykModel = (YKCenterModel) listAdapter.getItem(position);
                        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
                        View RenameView = getView().getLayoutInflater().inflate(R.layout.layout_editir_menu, null);
                        final EditText IrName = (EditText) RenameView.findViewById(R.id.btn_editeirname);
                        Tools tools = new Tools();
                        tools.setEditTextInhibitInputSpeChat(getView(), IrName);//不能输入特殊符号
                        IrName.setText(ykModel.getName());
                        // Places the cursor after the existing name.
                        IrName.setSelection(ykModel.getName().length());
                        builder.setContentView(RenameView);
                        builder.setTitle(getView().getString(R.string.update_name));
                        builder.setPositiveButton(getView().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An empty name, or one equal to the current name, gets the same
                                // toast, and this branch does not dismiss the dialog or start a
                                // task.
                                if ("".equals(IrName.getText().toString()) || IrName.getText().toString().equals(ykModel.getName())) {
                                    getView().showToast(getView().getString(R.string.ir_name_empty));
                                } else {
                                    dialog.dismiss();
                                    // The device id is held as a string and parsed here;
                                    // Integer.parseInt throws NumberFormatException if it is not a
                                    // decimal integer. The uuid is passed so the database record
                                    // can be found after the server accepts the rename.
                                    new RenameykIr(IrName.getText().toString(), Integer.parseInt(ykModel.getId()), position, ykModel.getUuid()).execute();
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
                        // Deletion needs a second confirmation dialog before the task starts.
                        MAlertDialog.Builder builderName = new MAlertDialog.Builder(getView())
                                .setTitle(R.string.btn_delete_device)
                                .setMessage(R.string.ensure_delete_device)
                                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        YKCenterModel ykModel = (YKCenterModel) listAdapter.getItem(position);
                                        new DeleteYKIr(Integer.parseInt(ykModel.getId()), position).execute();
                                    }
                                })
                                .setNegativeButton(R.string.btn_cancel, null);
                        builderName.create().show();
                    }
                });

            } else {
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

    //重命名智能遥控
    private class RenameykIr extends AsyncTask {
        private String name;
        private int ykid;
        private int position;
        private String uuid;

        private RenameykIr(String name, int ykid, int position, String uuid) {
            this.name = name;
            this.ykid = ykid;
            this.position = position;
            this.uuid = uuid;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread. onPostExecute compares the string form of this result with
            // "SERVER_EXCEPTION" and "success"; any other value is treated as failure.
            return NetManager.getNetManager().editYKIRName(ykid, name);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The activity may be gone when the request finishes; the result is then dropped
            // without touching the UI.
            if (getView() == null) return;
            String result = o.toString();
            getView().hideLoading();
            if (result.equals("SERVER_EXCEPTION")) {
                getView().showToast(getView().getString(R.string.internet_exception));
            } else if (result.equals("success")) {
                getView().showToast(getView().getString(R.string.edit_success));

                //更新数据库
                YKInfo ykInfo = DaoHelper.getHelper().queryYKfromUUid(getView(), uuid);
                ykInfo.setName(name);

                //保存到数据
                DaoHelper.getHelper().save(getView(), ykInfo, 3);

                //修改一个对象名字
                YKCenterModel ykModel = (YKCenterModel) listAdapter.getItem(position);
                ykModel.setName(name);
                //更新显示
                listAdapter.notifyDataSetChanged();
            } else {
                getView().showToast(getView().getString(R.string.fail));
            }
        }


    }

    //删除智能遥控
    private class DeleteYKIr extends AsyncTask {
        private int id;
        private int position;

        private DeleteYKIr(int id, int position) {
            this.id = id;
            this.position = position;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getView() != null) getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // Sends the current family's id with the remote's id; the family is read when the
            // background step runs.
            return NetManager.getNetManager().deleteYKIR(FamilyManager.getFamilyManager().getCurrentFamily().id, id);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() == null) return;
            String result = o.toString();
            getView().hideLoading();
            if (result.equals("SERVER_EXCEPTION")) {
                getView().showToast(getView().getString(R.string.internet_exception));
            } else if (result.equals("success")) {
                // On success the model is removed from both the category and YKManager's shared
                // list, so refresh will not rebuild it from memory.
                YKCenterModel ykModel = (YKCenterModel) listAdapter.getItem(position);
                IRMine.mList.remove(ykModel);
                YKManager.getykManager().gizWifiDevices.remove(ykModel);

                YKInfo ykInfo = DaoHelper.getHelper().queryYKfromUUid(getView(), ykModel.getUuid() + "");
                DaoHelper.getHelper().delete(getView(), ykInfo, 3);

                listAdapter.notifyDataSetChanged();
                getView().showToast(getView().getString(R.string.tv_delete_ir_ok));
                // Even after local cleanup, a fresh device list is requested.
                EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_YK"));
            } else {
                getView().showToast(getView().getString(R.string.fail));
            }
        }
    }

    @Override
    public void notifyEmpty() {
        // The empty view shows while the count is 1 or less. A count of 1 gives 0, which fails the
        // ">= 1" test. A count of 2 gives 1 and hides it.
        int count = IRMine.getCount();
        if ((count - 1) >= 1) getView().hideEmpty();
        else getView().showEmpty();
    }
}
