/*
 * Loads, shows and edits the current user's family invitations and removal notices on the message
 * screen. initMessage creates the lists and the adapter, then starts one invitation load and one
 * removal-notice load as AsyncTasks. Pull-to-refresh starts both loads again when a network is
 * reported. Each load clears its own list, fills it from the server's JSON and passes both lists
 * to the adapter. Tapping an item opens a dialog whose choice runs an accept, deny or delete task,
 * and successful changes post refresh events over EventBus.
 */
package com.BRIRARO.jishismart.presenter;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.BRIRARO.jishismart.BasePresenter;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.MessageAdapter;
import com.BRIRARO.jishismart.contract.MessageContract;
import com.BRIRARO.jishismart.model.BaseMessageModel;
import com.BRIRARO.jishismart.model.InviteMessageModel;
import com.BRIRARO.jishismart.model.RemoveMessageModel;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.ActivityManager;
import com.BRIRARO.jishismart.util.Manager.NetManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.view.Activity.MessageActivity;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagePresenter extends BasePresenter implements MessageContract.Presenter {

    /**
     * Built in initMessage over invitationList and removeMsgList; each task later passes those
     * same two lists back through setList.
     */
    private MessageAdapter msgAdapter;
    /**
     * Parse buffer holding every invitation from the last response in server order, before it is
     * split by status.
     */
    private List<InviteMessageModel> msgList;
    /**
     * Minute-precision formatter, used only by stampToDate; null until initMessage runs.
     */
    private SimpleDateFormat Simpleformat;
    /**
     * Invitations with status "0" (untreated). This list is rebuilt on every load and exists only
     * to be prepended to invitationList.
     */
    private List<InviteMessageModel> UntreatedMsgList;
    /**
     * The full invitation list the adapter shows: untreated entries first, then handled ones.
     */
    private List<InviteMessageModel> invitationList;
    /**
     * Removal notices from the last GetRemoveTask; cleared at the start of each result, including
     * on server error.
     */
    private List<RemoveMessageModel> removeMsgList;

    /**
     * Casts the base view, so the attached view must be a MessageActivity; the task result
     * handlers check it for null before using it.
     */
    @Override
    public MessageActivity getView() {
        return (MessageActivity) super.getView();
    }

    /**
     * Must run before any other method here, since every task and listener reads the lists and
     * adapter it creates.
     */
    @Override
    public void initMessage() {
        Simpleformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        msgList = new ArrayList<>();
        UntreatedMsgList = new ArrayList<>();
        invitationList = new ArrayList<>();
        removeMsgList = new ArrayList<>();
        msgAdapter = new MessageAdapter(getView(), invitationList, removeMsgList);
        getView().setAdapter(msgAdapter);

        // The uid is read here at creation time, so getCurrentUser() must return a user.
        new GetInviteTask(UserManager.getUserManager().getCurrentUser().uid).execute();
        new GetRemoveTask().execute();
    }

    @Override
    public void notifyEmpty() {
        // Both invitations and removal notices count here.
        if (invitationList.size() > 0 || removeMsgList.size() > 0) {
            getView().hideEmpty();
        } else {
            getView().showEmpty();
        }
    }

    /**
     * Treats s as Unix seconds. It is parsed as a long and multiplied by 1000 to get Date's
     * milliseconds, then formatted as yyyy-MM-dd HH:mm in the default time zone. For example, "60"
     * becomes 60000 ms, one minute after the epoch. A non-numeric s throws NumberFormatException.
     */
    public String stampToDate(String s) {
        String res;
        long lt = new Long(s);
        Date date = new Date(lt * 1000);
        res = Simpleformat.format(date);
        return res;
    }

    /**
     * Redraws the adapter from its current data when what is 0 and ignores other values; built
     * without a Looper argument, so it binds to the looper of the thread that constructs the
     * presenter.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    msgAdapter.notifyDataSetChanged();
                    break;
            }
        }

        ;
    };

    @Override
    public void initOnRefreshListener() {
        PullToRefreshLayout.OnRefreshListener onRefreshListener = new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Both reloads start only when a network is reported. Otherwise a toast is shown
                // and the refresh indicator is stopped.
                if (NetManager.getNetManager().isNetworkAvailable(getView())) {
                    new GetInviteTask(UserManager.getUserManager().getCurrentUser().uid).execute();
                    new GetRemoveTask().execute();
                } else {
                    getView().showToast(getView().getString(R.string.no_internet));
                    // On a successful reload, GetInviteTask's result stops the indicator; when no
                    // load starts, it has to be stopped here.
                    getView().refreshDone();
                }
            }

            // Loading more does nothing on this screen.
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

            }
        };
        getView().setOnRefreshListener(onRefreshListener);
    }

    @Override
    public void initOnItemClickListener() {
        AdapterView.OnItemClickListener itemclick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // For view type 0, position is used directly as an index into invitationList. This
                // relies on the adapter placing invitations before removal notices.
                if (msgAdapter.getItemViewType(position) == 0) {
                    // Status "0" marks an untreated invitation, which gets the accept/deny dialog;
                    // any other status offers deletion instead.
                    if ("0".equals(invitationList.get(position).getStatus())) {

                        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                .setTitle("收到一份邀请")
                                .setMessage(invitationList.get(position).getParent_name() + "邀请您加入家庭(" + invitationList.get(position).getFamily_name() + ")")
                                .setPositiveButton(R.string.btn_apply, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The id is looked up from the adapter by position when
                                        // the button is pressed; status 1 means accept.
                                        new SetInviteTask(msgAdapter.getItem(position).id, 1).execute();
                                    }
                                }).setNegativeButton(R.string.btn_deny, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Status -1 means deny; unlike accept, a successful deny
                                        // does not post the family refresh.
                                        new SetInviteTask(msgAdapter.getItem(position).id, -1).execute();
                                    }
                                });
                        // Tapping outside closes the dialog with neither button, so the invitation
                        // stays untreated.
                        builder.setCanceledOnTouchOutside(true);
                        builder.create().show();
                    } else {
                        MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                                .setTitle(R.string.delete_message)
                                .setMessage(R.string.ensure_delete_message)
                                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The item is fetched again by position when the user
                                        // confirms, so the id is whichever row sits at that
                                        // position then.
                                        BaseMessageModel baseMessageModel = msgAdapter.getItem(position);
                                        new DeleteInviteTask(baseMessageModel.id).execute();
                                    }
                                }).setNegativeButton(R.string.btn_cancel, null);

                        builder.create().show();
                    }
                } else if (msgAdapter.getItemViewType(position) == 1) {
                    MAlertDialog.Builder builder = new MAlertDialog.Builder(getView())
                            .setTitle(R.string.delete_message)
                            .setMessage(R.string.ensure_delete_message)
                            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    BaseMessageModel baseMessageModel = msgAdapter.getItem(position);
                                    new DeleteRemoveTask(baseMessageModel.id).execute();
                                }
                            }).setNegativeButton(R.string.btn_cancel, null);
                    builder.create().show();
                }
            }
        };

        getView().setOnItemClickListener(itemclick);
    }


    @Override
    public void refreshMain() {
        // Posted after every invitation load and every successful delete, carrying only this
        // action string on the default bus.
        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_MESSAGE"));
    }

    @Override
    public void refreshFamily() {
        EventBus.getDefault().post(new EventMessage("com.BRIRARO.jishismartREFRESH_FAMILY"));
    }


    /**
     * Deletes one removal notice on the server. Results are compared as strings:
     * "SERVER_EXCEPTION" shows a network toast, and "success" removes the notice from the adapter
     * by id and posts both refresh events. Any other text shows a generic failure toast.
     */
    private class DeleteRemoveTask extends AsyncTask {
        private int id;

        public DeleteRemoveTask(int id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().deleteRemoveMessage(id);
        }

        @Override
        protected void onPostExecute(Object o) {
            // If the view is gone by the time the request returns, the whole result is dropped,
            // including hiding the loading indicator.
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else if (result.equals("success")) {
                    msgAdapter.removeRemove(id);
                    getView().showToast(R.string.operate_success);
                    refreshMain();
                    refreshFamily();
                } else {
                    getView().showToast(R.string.fail);
                }
            }
        }
    }

    /**
     * Follows the same flow as DeleteRemoveTask for an invitation. On success the adapter drops it
     * by id with removeInvite, so the list is updated locally without a reload.
     */
    private class DeleteInviteTask extends AsyncTask {
        private int id;

        public DeleteInviteTask(int id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().deleteInvite(id);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else if (result.equals("success")) {
                    msgAdapter.removeInvite(id);
                    getView().showToast(R.string.operate_success);
                    refreshMain();
                    refreshFamily();
                } else {
                    getView().showToast(R.string.fail);
                }
            }
        }
    }

    /**
     * Sends accept (1) or deny (-1) for one invitation id. On "success" it reloads every
     * invitation instead of editing the list, so the new status and ordering come from the server.
     * Unlike the delete tasks, it shows "fail" and any other unexpected text as toasts on the
     * activity ActivityManager reports as current, the latter showing the raw server text.
     */
    private class SetInviteTask extends AsyncTask {

        private int id;
        private int status;

        public SetInviteTask(int id, int status) {
            this.id = id;
            this.status = status;
        }

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().setInviteStatus(id, status);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                if (result.equals("SERVER_EXCEPTION")) {
                    getView().showToast(R.string.internet_exception);
                } else if (result.equals("success")) {
                    // Only an accepted invitation posts the family refresh.
                    if (status == 1) {
                        refreshFamily();
                    }
                    // The reload's own result posts refreshMain, so it is not posted here.
                    new GetInviteTask(UserManager.getUserManager().getCurrentUser().uid).execute();
                } else if ("fail".equals(result)) {
                    Toast.makeText(ActivityManager.getActivityManager().getCurrentActivity(), R.string.fail, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ActivityManager.getActivityManager().getCurrentActivity(), result, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reloads the removal notices; the current user's uid is read on the background thread rather
     * than at creation.
     */
    private class GetRemoveTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            getView().showLoading();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().getRemoveMessage(UserManager.getUserManager().getCurrentUser().uid);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                String result = o.toString();
                // Clearing before any branch means a server error shows no removal notices rather
                // than stale ones.
                removeMsgList.clear();

                if (result.equals("SERVER_EXCEPTION")) {

                    // The adapter and the empty view are updated in every branch, so they match
                    // the cleared or partly filled list.
                    msgAdapter.setList(invitationList,removeMsgList);
                    notifyEmpty();
                    getView().showToast(R.string.internet_exception);

                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        // Requires a top-level "remove_family" array whose entries each have an
                        // int "id" and a "family_name". Any missing key stops parsing; the entries
                        // read so far are shown and a failure toast appears.
                        JSONArray jsonArray = json.getJSONArray("remove_family");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            // The entry id becomes the key that DeleteRemoveTask later sends and
                            // removeRemove matches.
                            RemoveMessageModel removeMessageModel = new RemoveMessageModel(obj.getInt("id"), obj.getString("family_name"));
                            removeMsgList.add(removeMessageModel);
                        }
                        msgAdapter.setList(invitationList,removeMsgList);
                        notifyEmpty();
                    } catch (Exception e) {
                        e.printStackTrace();
                        msgAdapter.setList(invitationList,removeMsgList);
                        notifyEmpty();
                        getView().showToast(R.string.fail);
                    }


                }
            }
        }

    }

    /**
     * Reloads every invitation for uid. showLoading is called from the constructor rather than
     * onPreExecute, so it runs as soon as the task is created, on the creating thread.
     */
    private class GetInviteTask extends AsyncTask {

        private int uid;

        public GetInviteTask(int uid) {
            getView().showLoading();
            this.uid = uid;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return NetManager.getNetManager().getInvite(uid);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (getView() != null) {
                getView().hideLoading();
                // All three lists are cleared, and the adapter, empty state, main refresh event
                // and refresh indicator are updated before the response is checked. An error
                // therefore leaves no invitations shown, while the removal notices stay.
                UntreatedMsgList.clear();
                invitationList.clear();
                msgList.clear();
                msgAdapter.setList(invitationList,removeMsgList);
                notifyEmpty();
                refreshMain();
                getView().refreshDone();

                if (o.toString().equals("SERVER_EXCEPTION")) {
                    getView().showToast(getView().getString(R.string.internet_exception));
                } else if ("fail".equals(o.toString())) {
                    getView().showToast(getView().getString(R.string.fail));
                } else {
                    try {
                        JSONObject json = new JSONObject(o.toString());
                        // Each entry must have every key read below; "time" is a long passed to
                        // Tools.getProbableTime, not stampToDate. A missing key throws
                        // JSONException: earlier entries stay in msgList, but invitationList stays
                        // empty because the split runs only after the whole array is read.
                        JSONArray array = json.getJSONArray("receive_family");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            InviteMessageModel msg = new InviteMessageModel();
                            msg.id = obj.getInt("id");
                            msg.setFamily_id(obj.getString("family_id"));
                            msg.setParent_head(obj.getString("parent_head"));
                            msg.setParent_name(obj.getString("parent_name"));
                            msg.setParent_number(obj.getString("parent_number"));
                            msg.setStatus(obj.getString("status"));
                            msg.setTime(new Tools().getProbableTime(obj.getLong("time")));
                            msg.setFamily_name(obj.getString("family_name"));
                            msgList.add(msg);
                        }
                        // Untreated invitations are listed before the handled ones
                        for (InviteMessageModel mm : msgList) {
                            if ("0".equals(mm.getStatus())) {
                                UntreatedMsgList.add(mm);
                            } else {
                                invitationList.add(mm);
                            }
                        }
                        // Example: statuses 1, 0, -1, 0 for A, B, C, D give invitationList [A, C],
                        // and after prepending [B, D, A, C]; each group keeps server order.
                        invitationList.addAll(0, UntreatedMsgList);
                        msgAdapter.setList(invitationList,removeMsgList);
                        notifyEmpty();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        getView().showToast(R.string.fail);
                    }
                }
            }
        }
    }
}
