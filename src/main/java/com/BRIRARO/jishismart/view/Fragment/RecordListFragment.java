/*
 * Lists the recordings stored on a P2P camera's card and opens a playback screen for the one
 * tapped. The camera id and password come from the fragment arguments, and P2PHandler is asked for
 * record files in a date range. Replies arrive later as broadcasts, which mReceiver uses to
 * rebuild or extend a single Category shown through a ListAdapter. Pull-down repeats the full
 * query. Pull-up asks for files older than the last listed one, with isLoadMore and loadMoreTime
 * carrying that state from the refresh listener to the receiver. The receiver is registered in
 * onCreateView and unregistered in onDestroy.
 */
package com.BRIRARO.jishismart.view.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.adapter.ViewHolder;
import com.BRIRARO.jishismart.util.Category;
import com.BRIRARO.jishismart.view.Activity.PlayBackActivity;
import com.BRIRARO.jishismart.widget.MProgressDialog;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.PullableListView;
import com.BRIRARO.jishismart.widget.T;
import com.p2p.core.P2PHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecordListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ListAdapter listAdapter;                     //录像文件适配器
    private TextView tvEmpty;                            //录像为空返回
    private String camera_id;
    private String camera_pass;
    private View view;
    private Category<String> camera_vedio;              //摄像头的录像列表
    /**
     * Holds the one Category the adapter shows; cleared and refilled with a new Category on every
     * non-load-more reply.
     */
    private ArrayList<Category> VedioList = new ArrayList<>();
    private com.BRIRARO.jishismart.widget.MProgressDialog MProgressDialog;
    /**
     * Set by the refresh listener before each request; the receiver reads it to choose between
     * replacing and appending and to pick which pull animation to finish.
     */
    private boolean isLoadMore = false;
    /**
     * Name of the last listed file. The text before its first "_S" becomes the end date of the
     * next load-more query, and a returned entry equal to it is skipped.
     */
    private String loadMoreTime;
    public com.BRIRARO.jishismart.widget.PullableListView vedioList;
    private PullToRefreshLayout layoutRefresh;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_recordfile_list, container, false);
        // The fragment must be created with arguments; otherwise getArguments() returns null and
        // this line throws.
        camera_id = getArguments().getString("Camera_id");
        camera_pass = getArguments().getString("Camera_pass");
        // InitUI must run before getVedioList, which shows the dialog InitUI creates.
        InitUI();
        getVedioList();
        reFilter();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void getVedioList() {
        MProgressDialog.show();
        // Start is a fixed instant and end is the current time, so the first query covers every
        // file up to now.
        Date start_date = new Date(-260130L);
        Date end_date = new Date(System.currentTimeMillis());
        P2PHandler.getInstance().getRecordFiles(camera_id, camera_pass, start_date, end_date);
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every broadcast, error acknowledgements included, ends the pending refresh or
            // load-more animation before its content is checked.
            if (isLoadMore) {
                layoutRefresh.loadmoreFinish(0);
            } else {
                layoutRefresh.refreshFinish(0);
            }
            if (action.equals("com.BRIRARO.jishismart.ACK_RET_GET_PLAYBACK_FILES")) {
                int result = intent.getIntExtra("result", -1);
                // Each of these three result codes dismisses the dialog and shows its own toast;
                // any other result value takes no action.
                if (result == 9999) {
                    MProgressDialog.dismiss();
                    T.showLong(getActivity(), "设备密码错误");
                } else if (result == 9998) {
                    MProgressDialog.dismiss();
                    T.showLong(getActivity(), "网络异常");
                } else if (result == 9996) {
                    MProgressDialog.dismiss();
                    T.showLong(getActivity(), "访客权限不足");
                }
            } else if (action.equals("com.BRIRARO.jishismart.RET_GET_PLAYBACK_FILES")) {
                // Defaults to -1 so a missing extra matches neither option branch.
                byte option = -1;
                option = intent.getByteExtra("option1", option);
                if (option == 0) {
                    String[] src = intent.getStringArrayExtra("recordList");
                    if (src == null) {
                        MProgressDialog.dismiss();
                        return;
                    }
                    // a single already-known file means no newer records
                    if (src.length == 1 && camera_vedio != null) {
                        for (int i = 0; i < camera_vedio.mList.size(); i++) {
                            if (src[0] != null && src[0].equals(camera_vedio.mList.get(i)))
                                return;
                        }
                    }
                    // A fresh load starts a new Category and empties VedioList, while load more
                    // appends to the existing camera_vedio.
                    if (!isLoadMore) {
                        camera_vedio = new Category<String>("内存卡视屏");
                        camera_vedio.clearItem();
                        VedioList.clear();
                    }
                    for (int i = 0; i < src.length; i++) {
                        if (src[i] == null)
                            continue;
                        // Strips the "disc1/" prefix so that stored names, loadMoreTime and the
                        // displayed text all use the same form.
                        src[i] = src[i].replace("disc1/", "");
                        // On load more, the entry equal to the previous last name is skipped,
                        // since the overlapping range can return it again.
                        if (isLoadMore && src[i].equals(loadMoreTime))
                            continue;
                        camera_vedio.addItem(src[i]);
                    }
                    if (!isLoadMore)
                        VedioList.add(camera_vedio);
                    if (camera_vedio.getCount() > 1) {
                        tvEmpty.setVisibility(View.GONE);
                        if (!isLoadMore) {
                            // The adapter is built only on a fresh load; load more just notifies
                            // it because camera_vedio is already inside VedioList.
                            listAdapter = new ListAdapter(getActivity(), VedioList, R.layout.layout_item_vedio_list) {
                                @Override
                                public void convert(ViewHolder helper, Object item) {
                                    TextView tv_vedioname = helper.getView(R.id.vedio_name);
                                    String vedioName=(String)item;
                                    tv_vedioname.setText(vedioName);
                                }
                            };
                            vedioList.setAdapter(listAdapter);
                        } else
                            listAdapter.notifyDataSetChanged();
                        // The new last name becomes the anchor for the next pull-up.
                        loadMoreTime = camera_vedio.mList.get(camera_vedio.mList.size() - 1);
                        MProgressDialog.dismiss();
                    } else {
                        tvEmpty.setVisibility(View.VISIBLE);
                        MProgressDialog.dismiss();

                    }
                } else if (option == 82) {
                    MProgressDialog.dismiss();
                    T.showLong(getActivity(), "存储卡不存在");
                }
            }
        }
    };

    private void reFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.BRIRARO.jishismart.ACK_RET_GET_PLAYBACK_FILES");
        filter.addAction("com.BRIRARO.jishismart.RET_GET_PLAYBACK_FILES");
        getActivity().registerReceiver(mReceiver, filter);
    }

    private void InitUI() {
        MProgressDialog = new MProgressDialog(getActivity());
        tvEmpty = (TextView) view.findViewById(R.id.Empty_tv);
        vedioList = (com.BRIRARO.jishismart.widget.PullableListView) view.findViewById(R.id.lvPullable);
        vedioList.setPullDown(true);
        vedioList.setPullUp(true);
        layoutRefresh = (PullToRefreshLayout) view.findViewById(R.id.layoutRefresh);
        vedioList.setOnItemClickListener(this);
        layoutRefresh.setOnRefreshListener(mOnRefreshListener);
    }


    com.BRIRARO.jishismart.widget.PullToRefreshLayout.OnRefreshListener mOnRefreshListener = new com.BRIRARO.jishismart.widget.PullToRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(com.BRIRARO.jishismart.widget.PullToRefreshLayout pullToRefreshLayout) {
            // Switches back to replace mode and repeats the full-range query of getVedioList,
            // without showing the progress dialog.
            isLoadMore = false;
            Date start_date = new Date(-260130L);
            Date end_date = new Date(System.currentTimeMillis());
            P2PHandler.getInstance().getRecordFiles(camera_id, camera_pass, start_date, end_date);
        }

        @Override
        public void onLoadMore(com.BRIRARO.jishismart.widget.PullToRefreshLayout pullToRefreshLayout) {
            // Without an anchor nothing has been listed yet, so the pull is finished at once and
            // no request is sent.
            if (loadMoreTime == null) {
                layoutRefresh.loadmoreFinish(0);
                return;
            }
            isLoadMore = true;
            Date start_date = new Date(-260130L);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            try {
                // Only the text before the first "_S" is parsed, and it must match
                // yyyy-MM-dd_HH:mm:ss; on ParseException no request is sent.
                Date end_date = sdf.parse(loadMoreTime.split("_S")[0]);
                P2PHandler.getInstance().getRecordFiles(camera_id, camera_pass, start_date, end_date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the adapter's items, which are cast to String.
            String filename = (String) listAdapter.getItem(position);
            Bundle bundledata = new Bundle();
            bundledata.putString("filename", filename);
            bundledata.putInt("position", position);
            bundledata.putString("Camera_id", camera_id);
            bundledata.putString("Camera_pass",camera_pass);
            Intent intent = new Intent(getActivity(), PlayBackActivity.class);
            // The file name, position and camera credentials travel together in one Bundle under
            // the "playData" extra.
            intent.putExtra("playData", bundledata);
            startActivity(intent);
    }


    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in reFilter.
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
