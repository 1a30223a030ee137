/*
 * Shows the current family's door-open records in a paged, pull-to-refresh list and lets the user
 * delete one record or all of them. initData builds the single record category and its adapter
 * once, joins the family's gateway uuids and starts getDoorTask, which fetches COUNT records from
 * currentIndex and appends them. The two delete tasks call the server, then update
 * familyDoorModel, the adapter and the empty view. All tasks share currentIndex, familyDoorModel
 * and lists, and each does its UI work on the main thread in onPostExecute.
 */
package com.BRIRARO.jishismart.presenter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.adapter.ViewHolder;
import com.BRIRARO.jishismart.contract.DoorContract;
import com.BRIRARO.jishismart.model.DoorModel;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.GatewayModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.Category;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.OpenDetailActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorPresenter extends BasePresenter implements DoorContract
        .Presenter {
    /**
     * Data behind the adapter; it only ever holds familyDoorModel.
     */
    private List<Category> lists = new ArrayList<>();
    private Category<DoorModel> familyDoorModel;
    /**
     * Page size for each fetch.
     */
    private final int COUNT = 10;
    /**
     * Offset of the next page: a refreshing task resets it to 0, and each response advances it by
     * the number of records it returns.
     */
    private int currentIndex = 0;
    private ListAdapter doorAdapter;

    @Override
    public OpenDetailActivity getView() {
        return (OpenDetailActivity) super.getView();
    }

    @Override
    public void initData(boolean isRefresh) {
        FamilyModel currentFamily = FamilyManager.getFamilyManager().getCurrentFamily();
        if (currentFamily != null) {
            if (familyDoorModel == null) {
                familyDoorModel = new Category<>(getView().getString(R.string.open_detial));
                lists.add(familyDoorModel);
            }
            if (doorAdapter == null) {
                doorAdapter = new ListAdapter(getView(), lists, R.layout.door_detail_item) {
                    @Override
                    public void convert(ViewHolder helper, Object item) {
                        TextView record = (TextView) helper.getView(R.id.record);
                        TextView recordTime = (TextView) helper.getView(R.id.doorInfoTime);
                        DoorModel doorModel = (DoorModel) item;
                        recordTime.setText(doorModel.getTime());
                        if (doorModel.getName() != null && doorModel.getMode() != null) {
                            if (doorModel.getName().contains("Network")) {
                                record.setText("\u0536\ufffd\u033f\ufffd\ufffd\ufffd" + doorModel.getLockName());
                            } else {
                                record.setText(doorModel.getName() + doorModel.getMode() +
                                        doorModel.getLockName());
                            }
                        } else {
                            record.setText("\u03b4\u05aa\ufffd\ufffd\ufffd\ufffd");
                        }

                    }
                };
                getView().setListAdapter(doorAdapter);
                getView().setOnItemClickListener(mOnItemClick);

            }
            // uids starts as null, so concatenation gives a leading "null": gateways "a1" and "b2"
            // yield "nulla1,b2,", and the substring below turns it into "a1,b2". With no gateways,
            // uids stays null and no fetch starts.
            String uids = null;
            for (GatewayModel gateWayModel : currentFamily.gateways) {
                uids = uids + gateWayModel.uuid + ",";
            }
            if (uids != null) {
                // Strip the leading "null" and the trailing comma
                uids = uids.substring(4, uids.length() - 1);
                new getDoorTask(uids, isRefresh).execute();
            }

        } else {
            getView().showEmpty();
        }
        // Runs at once, before the fetch returns, so it reflects only the records already held.
        notifyEmpty();
    }

    /**
     * Hides the empty view only while a family is selected and the category's getCount is above 1;
     * it relies on initData having created familyDoorModel for that family.
     */
    public void notifyEmpty() {
        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
        if (familyModel != null) {
            if (familyDoorModel.getCount() > 1) {
                getView().hideEmpty();
            } else {
                getView().showEmpty();
            }
        } else {
            getView().showEmpty();
        }
    }

    @Override
    public void initRefreshLayout() {
        // Pull-down reloads from offset 0; pull-up loads the next page after currentIndex.
        PullToRefreshLayout.OnRefreshListener onRefreshListener = new PullToRefreshLayout
                .OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {

                DoorPresenter.this.initData(true);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                DoorPresenter.this.initData(false);
            }
        };
        getView().setOnRefreshListener(onRefreshListener);
    }

    /**
     * Tapping a record opens a chooser with two buttons; each one closes the chooser and asks for
     * confirmation before starting its delete task. The record's openId goes through
     * Integer.parseInt, which throws if it is not a decimal integer.
     */
    private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long
                id) {

            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView());
            builder.setTitle(R.string.delete_message);
            final View viewinfo = getView().getLayoutInflater().inflate(R.layout
                    .layout_door_inifo_item, null);
            builder.setContentView(viewinfo);
            final Dialog dialog = builder.create();
            final DoorModel doorModel = (DoorModel) doorAdapter.getItem(position);
            Button deleteIndex = (Button) viewinfo.findViewById(R.id.doorindex);
            Button deleteAll = (Button) viewinfo.findViewById(R.id.doorall);
            deleteIndex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    new MAlertDialog.Builder(getView())
                            .setTitle(R.string.delete_message)
                            .setMessage(R.string.delete_index)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public void onClick
                                                                  (DialogInterface
                                                                           dialog, int which) {
                                                              dialog.dismiss();
                                                              new deleteOpenInfo(Integer.parseInt
                                                                      (doorModel.getOpenId()),
                                                                      doorModel).execute();

                                                          }
                                                      }

                            )
                            .setNegativeButton(R.string.btn_cancel, null).setCanceledOnTouchOutside(true).create().show();

                }
            });
            deleteAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    new MAlertDialog.Builder(getView())
                            .setTitle(R.string.remove_all)
                            .setMessage(R.string.deletealldoorinfo)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public void onClick
                                                                  (DialogInterface
                                                                           dialog, int which) {
                                                              dialog.dismiss();
                                                              FamilyModel familyModel =
                                                                      FamilyManager
                                                                              .getFamilyManager()
                                                                              .getCurrentFamily();
                                                              // Delete-all sends the tapped record's id together
                                                              // with true and the current family id.
                                                              new deleteAllOpenInfo(Integer
                                                                      .parseInt(doorModel
                                                                              .getOpenId()) , true ,
                                                                      familyModel.id).execute();

                                                          }
                                                      }

                            )
                            .setNegativeButton(R.string.btn_cancel, null).create().show();
                }
            });
            builder.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };
    /**
     * Fetches one page of records for the comma-separated gateway uuids. The constructor, not
     * doInBackground, resets currentIndex on refresh, so the reset is done before the background
     * request reads it.
     */
    private class getDoorTask extends AsyncTask {
        String gateUid;
        boolean isRefresh;

        public getDoorTask(String gateUid, boolean isRefresh) {
            this.gateUid = gateUid;
            this.isRefresh = isRefresh;
            if (isRefresh) {
                currentIndex = 0;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().getDoor(gateUid, currentIndex, COUNT);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Skips all UI work once the view is gone.
            if (getView() != null) {
                String result = o.toString();
                JSONObject res = null;
                // Parsed before the error check. If the result is not JSON, res stays null, and
                // getJSONArray below throws into the catch, which only ends the refresh.
                try {
                    res = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                    getView().refreshDone();
                } else {
                    try {
                        // On refresh the old records are cleared only after a non-error response
                        // arrives, so a failed refresh keeps the current list.
                        if (isRefresh) {
                            familyDoorModel.clearItem();
                        }
                        getView().hideEmpty();
                        JSONArray jsonArray = res.getJSONArray("door_info");
                        Tools tool = new Tools();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            jsonObject.getString("record");
                            DoorModel doorModel = tool.getDoorByRecord(jsonObject, getView());
                            // Records that getDoorByRecord cannot turn into a model are skipped
                            // but still counted in currentIndex below.
                            if (doorModel != null) {
                                familyDoorModel.addItem(doorModel);
                            }
                        }
                        if (jsonArray.length() == 0 && !isRefresh) {
                            getView().showToast(R.string.no_more_content);
                        }
                        // Paging example: a first load of 10 records moves the offset to 10; a
                        // load-more returning 3 moves it to 13; one returning 0 leaves it at 13
                        // and shows the no-more-content toast.
                        currentIndex = currentIndex + jsonArray.length();
                        notifyEmpty();
                        getView().refreshDone();
                        doorAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        getView().refreshDone();
                    }
                }
            }
        }
    }

    /**
     * Deletes one record by open id on the server, showing the loading view during the call; on
     * success the tapped model is removed locally, so no reload is needed.
     */
    private class deleteOpenInfo extends AsyncTask {
        private int id;
        private DoorModel doorModel;

        public deleteOpenInfo(int id, DoorModel doorModel) {
            this.id = id;
            this.doorModel = doorModel;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().deleteOpeninfo(id);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                String res = o.toString();
                if (res.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    try {
                        JSONObject info = new JSONObject(res);
                        // success == 1 means the record was deleted; any other value just shows
                        // the server's info text and leaves the list unchanged. A missing key
                        // throws JSONException, which is only printed.
                        if (info.getInt("success") == 1) {
                            getView().showToast(info.getString("info"));
                            // The item is the one that was clicked.
                            familyDoorModel.removeItem(doorModel);
                            doorAdapter.notifyDataSetChanged();
                            notifyEmpty();
                        } else {
                            getView().showToast(info.getString("info"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }


    /**
     * Deletes all records for the family on the server, with the same loading, error and success
     * handling as deleteOpenInfo.
     */
    private class deleteAllOpenInfo extends AsyncTask {
         private  int id;
         private boolean is_all;
         private int famliy_id;

        public deleteAllOpenInfo(int id , boolean is_all , int famliy_id){
            this.id = id;
            this.is_all = is_all;
            this.famliy_id = famliy_id;
        }
        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().deleteAllOpeninfo(id , is_all ,famliy_id);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                String res = o.toString();
                if (res.equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else {
                    try {
                        JSONObject info = new JSONObject(res);
                        if (info.getInt("success") == 1) {
                            getView().showToast(info.getString("info"));
                            // On success the category is emptied and lists is rebuilt to hold only
                            // it, so the adapter keeps its one section with no records.
                            if(familyDoorModel !=null) {
                            familyDoorModel.clearItem();
                        }
                            // Clears the adapter data and puts back the emptied category.
                            if(lists !=null){
                               lists.clear();
                               if (familyDoorModel != null) {
                                   lists.add(familyDoorModel);
                               }
                            }
                            doorAdapter.notifyDataSetChanged();
                            notifyEmpty();
                        } else {
                            getView().showToast(info.getString("info"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

    }

}
