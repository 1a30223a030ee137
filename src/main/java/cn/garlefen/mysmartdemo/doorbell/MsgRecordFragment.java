/*
 * Shows the saved account's doorbell message records in a swipe-to-refresh list, with a selection
 * mode for deleting many records at once. loadData fetches the records and refills a single list
 * owned by the fragment, and pull-to-refresh just calls loadData again. Tapping tv_choose_more
 * swaps rl_header1 for rl_header2 and shows the delete container and the row checkboxes.
 * tv_completed reverses that and clears every check. A single record is deleted through a confirm
 * popup and a server call. Checked records are deleted by the adapter, which reports back through
 * completed().
 */
package cn.garlefen.mysmartdemo.doorbell;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.adapter.MsgRecordAdapter;
import cn.garlefen.mysmartdemo.bean.MsgRecord;
import cn.garlefen.mysmartdemo.fragment.BaseFragment;
import cn.garlefen.mysmartdemo.http.action.DoorBellAction;
import cn.garlefen.mysmartdemo.http.interfaces.HttpCallBackListener;
import cn.garlefen.mysmartdemo.util.PopupWindowUtil;
import cn.garlefen.mysmartdemo.util.SharePreUtil;
import cn.garlefen.mysmartdemo.util.ToastUtil;
import cn.garlefen.mysmartdemo.widget.MyLinearLayoutManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

//消息记录界面

public class MsgRecordFragment extends BaseFragment implements MsgRecordAdapter.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    RecyclerView rv_content;
    RelativeLayout rl_header1;
    RelativeLayout rl_header2;
    CheckBox cb_choose_all;
    FrameLayout fl_delete_container;
    SwipeRefreshLayout srl_refresh;
    TextView tv_choose_more;
    TextView tv_completed;
    RelativeLayout rl_choose_all;
    ImageButton ibtn_delete;
    private MsgRecordAdapter mAdapter;
    private List<MsgRecord> mMsgRecords;
    private boolean mIsCheckAll = false;
    private Gson mGson;

    /**
     * Attaches args only when they are non-null, so getArguments() stays null when none are given.
     */
    public static MsgRecordFragment getMsgRecordFragment(Bundle args) {
        MsgRecordFragment msgRecordFragment = new MsgRecordFragment();
        if (args != null) {
            msgRecordFragment.setArguments(args);
        }
        return msgRecordFragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_msg_record;
    }

    @Override
    public void init(View view) {
        rv_content = (RecyclerView) view.findViewById(R.id.rv_content);
        rl_header1 = (RelativeLayout) view.findViewById(R.id.rl_header1);
        rl_header2 = (RelativeLayout) view.findViewById(R.id.rl_header2);
        cb_choose_all = (CheckBox) view.findViewById(R.id.cb_choose_all);
        fl_delete_container = (FrameLayout) view.findViewById(R.id.fl_delete_container);
        srl_refresh = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        tv_choose_more = (TextView) view.findViewById(R.id.tv_choose_more);
        tv_completed = (TextView) view.findViewById(R.id.tv_completed);
        rl_choose_all = (RelativeLayout) view.findViewById(R.id.rl_choose_all);
        ibtn_delete = (ImageButton) view.findViewById(R.id.ibtn_delete);
        // These listeners read mAdapter only when tapped, not when registered. This works because
        // mAdapter is assigned further down in this method, before any tap can be delivered.
        tv_choose_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fl_delete_container.setVisibility(View.VISIBLE);
                rl_header1.setVisibility(View.GONE);
                rl_header2.setVisibility(View.VISIBLE);
                mAdapter.setCbVisiable(true);
            }
        });
        tv_completed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fl_delete_container.setVisibility(View.GONE);
                rl_header1.setVisibility(View.VISIBLE);
                rl_header2.setVisibility(View.GONE);
                mAdapter.setCbVisiable(false);
                // Both the header checkbox and the adapter are cleared, so entering selection mode
                // again starts with nothing checked.
                cb_choose_all.setChecked(false);
                mAdapter.setCheckAll(false);
            }
        });
        rl_choose_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The select-all flag is read from the header checkbox, which the rows also set,
                // and pushed to both the checkbox and the adapter so the two stay in step.
                mIsCheckAll = !cb_choose_all.isChecked();
                cb_choose_all.setChecked(mIsCheckAll);
                mAdapter.setCheckAll(mIsCheckAll);
            }
        });
        ibtn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
        // Used only to serialise the list of records sent with a single-record delete.
        mGson = new Gson();
        RecyclerView.LayoutManager linearLayoutManager = new MyLinearLayoutManager(mActivity);
        rv_content.setLayoutManager(linearLayoutManager);
        // Created once and afterwards only cleared, refilled or shrunk in place. The reference
        // handed to the adapter constructor therefore stays the same object for the fragment's
        // life.
        mMsgRecords = new ArrayList<>();
        srl_refresh.setOnRefreshListener(this);
        mAdapter = new MsgRecordAdapter(mActivity, cb_choose_all, mMsgRecords);
        rv_content.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);
    }

    @Override
    public void loadData() {
        //获取消息记录
        String user = SharePreUtil.getInstance(mActivity).getString("account", "");
        DoorBellAction.getInstance(mActivity).getDoorbellMsgRecords(user, new HttpCallBackListener<List<MsgRecord>>() {

            @Override
            public void onSuccess(List<MsgRecord> data) {
                // The response can arrive after the fragment has left its activity. In that case
                // nothing is touched, not even the refresh spinner.
                if (mActivity == null || !isAdded() || getFragmentManager() == null) {
                    return;
                }
                if (srl_refresh != null && srl_refresh.isRefreshing()) {
                    srl_refresh.setRefreshing(false);
                }
                // Contents are replaced, not appended, so repeated refreshes never duplicate
                // records. data must be non-null, since addAll is called on it directly.
                mMsgRecords.clear();
                mMsgRecords.addAll(data);
                // A non-empty result resets the screen to normal mode: it leaves selection mode
                // and clears all checks. An empty result only hides rl_header1 and leaves the
                // other views as they were.
                if (mMsgRecords.size() != 0) {
                    rl_header1.setVisibility(View.VISIBLE);
                    fl_delete_container.setVisibility(View.GONE);
                    rl_header1.setVisibility(View.VISIBLE);
                    rl_header2.setVisibility(View.GONE);
                    mAdapter.setCbVisiable(false);
                    cb_choose_all.setChecked(false);
                    mAdapter.setCheckAll(false);
                } else {
                    rl_header1.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String errorCode) {
                if (mActivity == null || !isAdded() || getFragmentManager() == null) {
                    return;
                }
                if (srl_refresh != null && srl_refresh.isRefreshing()) {
                    srl_refresh.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    @Override
    public void onDeleteClick(View view, final int pos, final MsgRecord item) {
        // Nothing is sent to the server until the user confirms in the popup.
        PopupWindowUtil.getInstance().showDeleteWindow(mActivity, new PopupWindowUtil.OnDeleteListener() {
            @Override
            public void onDelete() {
                Timber.i("点击删除：" + item + "---pos:" + pos);
                // The delete call takes a JSON array even for one record, so the single item is
                // wrapped in a list before Gson serialises it, giving a one-element array.
                final List<MsgRecord> msgRecords = new ArrayList<MsgRecord>();
                msgRecords.add(item);
                DoorBellAction.getInstance(mActivity).deleteDoorbellMsgRecords(mGson.toJson(msgRecords), new HttpCallBackListener<Boolean>() {

                    @Override
                    public void onSuccess(Boolean data) {
                        // Removes the clicked record itself, then redraws the whole list.
                        mMsgRecords.remove(item);
                        mAdapter.closeOtherItem(null);
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(String errorCode) {
                        // On failure the record stays in the list and only a toast is shown.
                        ToastUtil.showToast(mActivity, R.string.delete_error);
                    }
                });
            }
        });
    }

    /**
     * The adapter does all the work of deleting the checked rows. The fragment only restores
     * rl_header1, hides the delete container and hides the checkboxes once completed() is called.
     */
    private void delete() {
        mAdapter.deleteChecked(new MsgRecordAdapter.DeleteCheckedListener() {

            @Override
            public void completed() {
                Timber.i("删除完成");
                fl_delete_container.setVisibility(View.GONE);
                rl_header1.setVisibility(View.VISIBLE);
                rl_header2.setVisibility(View.GONE);
                mAdapter.setCbVisiable(false);
            }
        });
    }
}
