/*
 * Runs the alert list screen: it fetches the current family's alerts from the server ten at a
 * time, stores them in that family's alerts list, and shows them through an AlertAdapter in the
 * chosen sort order. Pull-to-refresh resets the page offset and replaces the list, while load-more
 * appends the next page. Three background tasks fetch, delete one, or clear all alerts; on success
 * each changes the family's list first and then calls sortListByType with currentSort, so the
 * adapter shows the new data in the same order. Tapping an item opens a menu for details, delete
 * or clear, and delete and clear are hidden for families that are not the user's. initAlert must
 * run before sorting or clicks, since those read alertAdapter.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.AlertAdapter;
import com.BRIRARO.jishismart.contract.AlertContract;
import com.BRIRARO.jishismart.model.AlertModel;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.manager.FamilyManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.view.Activity.AlertActivity;
import com.BRIRARO.jishismart.view.Activity.AlertInfoActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlertPresenter extends BasePresenter implements AlertContract.Presenter {

  /**
   * Created in initAlert, and each later sort replaces its contents through setList, so it is null
   * until initAlert has run.
   */
  public AlertAdapter alertAdapter;

  /**
   * Sort codes for sortListByType: each key has an ascending and a descending code, and SORT_ALL
   * shows the family's list in its stored order without sorting.
   */
  public final int SORT_ALL = 0;
  public final int TYPE_ASC = 1;
  public final int TYPE_DESC = 2;
  public final int ROOM_ASC = 3;
  public final int ROOM_DESC = 4;
  public final int TIME_ASC = 5;
  public final int TIME_DESC = 6;

  /**
   * The code last applied; the fetch, delete and clear tasks pass it back to sortListByType so the
   * list keeps the user's chosen order.
   */
  public int currentSort = SORT_ALL;

  /**
   * Last direction chosen for each key; they start at 0 and SORT_ALL leaves them unchanged.
   */
  public int lastType;
  public int lastRoom;
  public int lastTime;

  /**
   * Page size sent to the server on each fetch.
   */
  private final int COUNT = 10;
  /**
   * Offset of the next page: set to 0 when a refresh task is built and advanced by the number of
   * alerts each parsed reply holds, e.g. 0, then 10 after a full page, then 17 if the next page
   * holds 7.
   */
  private int currentIndex = 0;

  @Override
  public AlertActivity getView() {
    return (AlertActivity) super.getView();
  }

  @Override
  public void initAlert() {
    if (FamilyManager.getFamilyManager().getCurrentFamily() != null) {
      alertAdapter = new AlertAdapter(getView(), FamilyManager.getFamilyManager().getCurrentFamily().alerts);

    } else {
      // With no current family the adapter gets an empty list, so the screen can still show its
      // empty state.
      alertAdapter = new AlertAdapter(getView(), new ArrayList<AlertModel>());
    }

    getView().setAdapter(alertAdapter);

    getAlert(true);
    // The fetch is asynchronous, so this reflects the alerts held before it; GetAlertTask calls
    // notifyEmpty again once the page is parsed.
    notifyEmpty();
  }

  @Override
  public void getAlert(boolean isRefresh) {
    FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
    // Without a current family nothing is requested.
    if (familyModel != null) {
      new GetAlertTask(familyModel.id, isRefresh).execute();
    }
  }

  @Override
  public void sortListByType(int sort) {

    // SORT_ALL hands the family's own list to the adapter, while the other codes sort a copy and
    // leave the stored order untouched.
    if (sort == SORT_ALL) {
      alertAdapter.setList(FamilyManager.getFamilyManager().getCurrentFamily().alerts);
    } else {

      if (FamilyManager.getFamilyManager().getCurrentFamily().alerts != null) {

        ArrayList<AlertModel> listAlertByType = new ArrayList<>();
        listAlertByType.addAll(FamilyManager.getFamilyManager().getCurrentFamily().alerts);
        // 对列表按该属性排序
        for (int i = listAlertByType.size() - 1; i > 0; i--) {
          for (int j = 0; j < i; j++) {
            if (compareItemByType(listAlertByType.get(j), listAlertByType.get(j + 1), sort)) {
              AlertModel tempModel = listAlertByType.get(j);
              AlertModel nextModel = listAlertByType.get(j + 1);
              listAlertByType.remove(j);
              listAlertByType.add(j, nextModel);
              listAlertByType.remove(j + 1);
              listAlertByType.add(j + 1, tempModel);
            }
          }
        }

        // Ascending codes reverse the descending result, so 3,2,1 becomes 1,2,3; equal keys were
        // never swapped, so after the reverse they end up opposite to their stored order.
        if (sort == TYPE_ASC || sort == ROOM_ASC || sort == TIME_ASC) {
          Collections.reverse(listAlertByType);
        }

        alertAdapter.setList(listAlertByType);
      }
    }

    // Only the key that was sorted has its remembered direction updated.
    if (sort == TYPE_DESC || sort == TYPE_ASC) {
      lastType = sort;

    } else if (sort == ROOM_DESC || sort == ROOM_ASC) {
      lastRoom = sort;

    } else if (sort == TIME_DESC || sort == TIME_ASC) {
      lastTime = sort;

    }

    currentSort = sort;

  }

  /**
   * True when alertModel1 must move after alertModel2 in a descending sort: smaller device type,
   * smaller room name, or earlier time.
   */
  private boolean compareItemByType(AlertModel alertModel1, AlertModel alertModel2, int type) {
    boolean result = false;
    if (type == TYPE_ASC || type == TYPE_DESC) {
      if (alertModel1.deviceType.compareTo(alertModel2.deviceType) < 0) {
        result = true;
      }

    } else if (type == ROOM_DESC || type == ROOM_ASC) {

      // If either alert lacks a device or a room, the pair is not swapped, so such alerts move
      // only when a neighbouring swap shifts them.
      if (alertModel1.deviceModel != null && alertModel2.deviceModel != null
              && alertModel1.deviceModel.room != null && alertModel2.deviceModel.room != null
              && alertModel1.deviceModel.room.name.compareTo(alertModel2.deviceModel.room.name) < 0) {
        result = true;
      }
    } else if (type == TIME_DESC || type == TIME_ASC) {
      // Times are compared as numbers, taken from the reply's "time" field as a long.
      if (alertModel1.time < alertModel2.time) {
        result = true;
      }

    }

    return result;
  }

  @Override
  public void initOnRefreshListener() {
    PullToRefreshLayout.OnRefreshListener onRefreshListener = new PullToRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Refresh and load-more fetch only when the network is available.
        if (NetManager.getNetManager().isNetworkAvailable(getView())) {
          getAlert(true);
        }
      }

      @Override
      public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        if (NetManager.getNetManager().isNetworkAvailable(getView())) {
          // Passing false keeps currentIndex, so the request starts after the alerts already
          // loaded.
          getAlert(false);
        }
      }
    };

    getView().setOnRefreshListener(onRefreshListener);
  }

  @Override
  public void initOnItemClickListener() {
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The model and position are final so the nested dialog callbacks can use them after this
        // method returns.
        final AlertModel alertModel = alertAdapter.getItem(position);
        View v = LayoutInflater.from(getView()).inflate(R.layout.layout_alert_menu, null);
        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                .setTitle(R.string.tv_alert_menu)
                .setContentView(v)
                .setCanceledOnTouchOutside(true);
        final MAlertDialog dialog = builder.create();
        dialog.show();

        Button btnAlertInfo = (Button) v.findViewById(R.id.btnAlertInfo);
        Button btnDeleteAlert = (Button) v.findViewById(R.id.btnDeleteAlert);
        Button btnClearAlert = (Button) v.findViewById(R.id.btnClearAlert);

        // 非我家庭,不能删除或清空告警
        if (!FamilyManager.getFamilyManager().getCurrentFamily().isMyFamily) {
          v.findViewById(R.id.layoutDeleteAlert).setVisibility(View.GONE);
          v.findViewById(R.id.layoutClearAlert).setVisibility(View.GONE);
        }

        // 跳转到详情界面
        btnAlertInfo.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
            Intent intent = new Intent(getView(), AlertInfoActivity.class);
            intent.putExtra("id", alertModel.id);
            // Sends the alert's id under the "id" extra with request code 1, so the activity's
            // result handler sees the return from the detail screen.
            getView().startActivityForResult(intent, 1);
          }
        });

        // 删除告警
        btnDeleteAlert.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
            // Deleting needs a second confirmation, and the server call runs only from its OK
            // button.
            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                    .setTitle(R.string.btn_delete_alert)
                    .setMessage(R.string.ensure_delete_alert)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 从服务器删除告警的网络请求
                        new DeleteAlertTask(alertModel.id, position).execute();
                      }
                    })
                    .setNegativeButton(R.string.btn_cancel, null);
            builder.create().show();
          }
        });

        // 清空告警
        btnClearAlert.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
            MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                    .setTitle(R.string.btn_clear_alert)
                    .setMessage(R.string.ensure_clear_alert)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The family is looked up when OK is pressed, not when the menu was
                        // opened.
                        FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
                        if (familyModel != null) {
                          // 向服务器传递清空告警的指令
                          new ClearAlertTask(familyModel.id).execute();
                        }
                      }
                    })
                    .setNegativeButton(R.string.btn_cancel, null);
            builder.create().show();
          }
        });
      }
    };

    getView().setOnItemClickListener(onItemClickListener);
  }

  @Override
  public void notifyEmpty() {
    // The empty view appears when there is no current family or its alerts list is empty.
    FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
    if (familyModel != null) {
      if (familyModel.alerts.size() > 0) {
        getView().hideEmpty();
      } else {
        getView().showEmpty();
      }
    } else {
      getView().showEmpty();
    }
  }

  @Override
  public void refreshMain() {
    // Posts this action string on the default EventBus; its subscribers decide what gets
    // refreshed.
    EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_ALERT"));
  }

  /**
   * Sends the clear command for one family; on "success" it empties the family's list and shows
   * the empty view, on "SERVER_EXCEPTION" a network error toast, and any other reply a failure
   * toast.
   */
  private class ClearAlertTask extends AsyncTask {
    private int familyId;

    public ClearAlertTask(int familyId) {
      this.familyId = familyId;
    }

    @Override
    protected void onPreExecute() {
      getView().showLoading();
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return NetManager.getNetManager().clearAlert(familyId);
    }

    @Override
    protected void onPostExecute(Object o) {
      // When getView() returns null the reply is dropped.
      if (getView() != null) {
        getView().hideLoading();

        String result = o.toString();
        if (result.equals("SERVER_EXCEPTION")) {
          getView().showToast(getView().getString(R.string.internet_exception));
        } else if (result.equals("success")) {
          FamilyManager.getFamilyManager().getCurrentFamily().alerts.clear();
          // Re-sorting with currentSort gives the adapter the now empty list in the current mode.
          sortListByType(currentSort);
          getView().showEmpty();
        } else {
          getView().showToast(getView().getString(R.string.fail));
        }
      }
    }
  }

  /**
   * Deletes one alert by id on the server and, on "success", removes it from the family's list;
   * replies are handled as in ClearAlertTask.
   */
  private class DeleteAlertTask extends AsyncTask {
    private int alertId;
    private int position;

    public DeleteAlertTask(int alertId, int position) {
      this.alertId = alertId;
      this.position = position;
    }

    @Override
    protected void onPreExecute() {
      getView().showLoading();
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return NetManager.getNetManager().deleteAlert(alertId);
    }

    @Override
    protected void onPostExecute(Object o) {
      if (getView() != null) {
        getView().hideLoading();

        String result = o.toString();
        if (result.equals("SERVER_EXCEPTION")) {
          getView().showToast(getView().getString(R.string.internet_exception));
        } else if (result.equals("success")) {
          FamilyModel familyModel = FamilyManager.getFamilyManager().getCurrentFamily();
          // Removes only the first alert whose id matches, then re-sorts so the adapter drops it
          // without changing the order.
          for (int i = 0; i < familyModel.alerts.size(); i++) {
            if (familyModel.alerts.get(i).id == alertId) {
              familyModel.alerts.remove(i);
              break;
            }
          }
          sortListByType(currentSort);
          // Shows the empty view if that was the last alert.
          notifyEmpty();
        } else {
          getView().showToast(getView().getString(R.string.fail));
        }
      }
    }
  }

  /**
   * Fetches one page of alerts and merges it into the family's list: a refresh replaces the list,
   * a load-more appends to it.
   */
  private class GetAlertTask extends AsyncTask {
    private int familyId;
    private boolean isRefresh;

    public GetAlertTask(int id, boolean refresh) {
      familyId = id;
      isRefresh = refresh;
      // The reset happens in the constructor, so currentIndex is already 0 when doInBackground
      // reads it.
      if (refresh) {
        currentIndex = 0;
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      // Asks for COUNT alerts starting at currentIndex for this family.
      return NetManager.getNetManager().getAlert(familyId, currentIndex, COUNT);
    }

    @Override
    protected void onPostExecute(Object o) {
      if (getView() != null) {
        // Ends the matching pull gesture before the reply is checked, so the indicator stops on
        // errors too.
        if (isRefresh) {
          getView().refreshDone();
        } else {
          getView().loadDone();
        }

        String result = o.toString();
        if (result.equals("SERVER_EXCEPTION")) {
          getView().showToast(getView().getString(R.string.internet_exception));
        } else if ("fail".equals(result)) {
          getView().showToast(getView().getString(R.string.fail));
        } else {
          // The list is emptied only after a reply that is neither "SERVER_EXCEPTION" nor "fail",
          // so a failed refresh keeps the old alerts.
          if (isRefresh) {
            FamilyManager.getFamilyManager().getCurrentFamily().alerts.clear();
          }

          try {
            // The reply must be a JSON object with an "alert_list" array whose entries carry id,
            // uuid, mac, time and dev_type.
            JSONObject jsonObject = new JSONObject(result);
            JSONArray alert_list = jsonObject.getJSONArray("alert_list");
            for (int i = 0; i < alert_list.length(); i++) {
              JSONObject alert_info = alert_list.getJSONObject(i);
              AlertModel alertModel = new AlertModel(
                      alert_info.getInt("id"),
                      alert_info.getString("uuid"),
                      alert_info.getString("mac"),
                      alert_info.getLong("time"),
                      alert_info.getString("dev_type")
              );
              FamilyManager.getFamilyManager().getCurrentFamily().alerts.add(alertModel);
            }

            sortListByType(currentSort);

            notifyEmpty();

            // An empty page on load-more means there is nothing further; an empty refresh just
            // shows the empty view through notifyEmpty.
            if (alert_list.length() == 0 && !isRefresh) {
              getView().showToast(R.string.no_more_content);
            }
            // Advancing by the actual count keeps the offset right when a page is short.
            currentIndex += alert_list.length();

          } catch (Exception e) {
            // On a parse error, alerts added before it stay in the family's list and currentIndex
            // is not advanced.
            e.printStackTrace();

            getView().showToast(getView().getString(R.string.exception));

          }
        }
      }
    }
  }

}
