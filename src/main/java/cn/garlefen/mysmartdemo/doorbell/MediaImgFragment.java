/*
 * Shows the images stored on the phone for one doorbell as a grid, lets the user multi-select and
 * delete them, and fetches images that are still missing from the device. init binds the views,
 * builds IMG_PATH from the media directory and the device id, and fills mImgFiles through
 * updateData; that same list is handed to the adapter and is cleared and refilled in place.
 * Pull-to-refresh asks the control center for the device's latest picture names. MyReceiver
 * answers with the names list, requests each file not found on disk, and reloads the grid when a
 * file-transfer event with lParam 10 arrives. Deletion runs on a worker thread and returns to the
 * main thread through mHandler to reset the headers and reload.
 */
package cn.garlefen.mysmartdemo.doorbell;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.adapter.MediaImgAdapter;
import cn.garlefen.mysmartdemo.bean.DoorBellBean;
import cn.garlefen.mysmartdemo.bean.FileBean;
import cn.garlefen.mysmartdemo.control.DoorBellControlCenter;
import cn.garlefen.mysmartdemo.dialog.HintDialogFragmemt;
import cn.garlefen.mysmartdemo.fragment.BaseFragment;
import cn.garlefen.mysmartdemo.util.FileUtils;
import cn.garlefen.mysmartdemo.util.ToastUtil;
import cn.garlefen.mysmartdemo.widget.MyGridLayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 图片记录
 */

public class MediaImgFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, MediaImgAdapter.OnItemClickListener {
    /**
     * Per-device image directory: the media source path, a separator, then the device anychat id.
     * It stays null when getMediaImgSrc returns null, and in that case the adapter, refresh
     * listener and receiver are never created.
     */
    private String IMG_PATH;
    /**
     * Directory File last built by updateData; the delete worker reads it to remove the directory
     * once it is empty, so updateData must have run before any deletion.
     */
    private File mFile;
    TextView tv_msg;
    CheckBox cb_choose_all;
    FrameLayout fl_delete_container;
    TextView tv_choose_more;
    TextView tv_completed;
    RelativeLayout rl_choose_all;
    ImageButton ibtn_delete;
    RelativeLayout rl_header2;
    SwipeRefreshLayout srl_refresh;
    RecyclerView rv_content;
    RelativeLayout rl_header1;
    private MediaImgAdapter mAdapter;
    /**
     * One FileBean per directory entry; selection state lives on the beans themselves, and the
     * list is also passed to the adapter and to the detail activity.
     */
    public List<FileBean> mImgFiles;
    /**
     * Created in init, so runnables posted from the delete worker run on the thread that ran init,
     * where the views can be touched.
     */
    private Handler mHandler;
    private ProgressDialog mProgressDialog;
    private MyReceiver mReceiver;
    private DoorBellControlCenter mControlCenter;
    private DoorBellBean mDoorBellBean;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_img_record;
    }

    /**
     * The bundle is expected to carry a serializable DoorBellBean under "doorBell", which init
     * reads back with getArguments.
     */
    public static MediaImgFragment getMediaImgFragment(Bundle bundle) {
        MediaImgFragment mediaImgFragment = new MediaImgFragment();
        if (bundle != null)
            mediaImgFragment.setArguments(bundle);
        return mediaImgFragment;
    }

    @Override
    public void init(View view) {
        srl_refresh = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        rv_content = (RecyclerView) view.findViewById(R.id.rv_content);
        rl_header1 = (RelativeLayout) view.findViewById(R.id.rl_header1);
        rl_header2 = (RelativeLayout) view.findViewById(R.id.rl_header2);
        tv_msg = (TextView) view.findViewById(R.id.tv_msg);
        cb_choose_all = (CheckBox) view.findViewById(R.id.cb_choose_all);
        fl_delete_container = (FrameLayout) view.findViewById(R.id.fl_delete_container);
        tv_choose_more = (TextView) view.findViewById(R.id.tv_choose_more);
        tv_completed = (TextView) view.findViewById(R.id.tv_completed);
        rl_choose_all = (RelativeLayout) view.findViewById(R.id.rl_choose_all);
        ibtn_delete = (ImageButton) view.findViewById(R.id.ibtn_delete);
        // Enters selection mode: shows the delete bar, swaps header1 for header2 and asks the
        // adapter to show checkboxes.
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
                hideCheckView();
            }
        });
        rl_choose_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click lands on the surrounding row, so the checkbox is flipped by hand here,
                // and its new state is then copied to every bean before the grid is redrawn.
                if (cb_choose_all.isChecked())
                    cb_choose_all.setChecked(false);
                else
                    cb_choose_all.setChecked(true);
                for (int i = 0; i < mImgFiles.size(); i++) {
                    mImgFiles.get(i).setSelected(cb_choose_all.isChecked());
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        ibtn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
        // Every later device lookup (path, online state, requests) goes through this bean.
        mDoorBellBean = (DoorBellBean) getArguments().getSerializable("doorBell");
        mHandler = new Handler();
        mImgFiles = new ArrayList<>();
        mControlCenter = DoorBellControlCenter.getInstance(mActivity);
        String mediaImgSrc = FileUtils.getInstance().getMediaImgSrc();
        Timber.e("-----------mediaImgSrc:" + mediaImgSrc);
        // Everything below needs a media directory; without one, the list stays empty and no
        // adapter or receiver exists.
        if (mediaImgSrc != null) {
            IMG_PATH = mediaImgSrc + File.separator + mDoorBellBean.getDevice_anychat_id();
            rv_content.setLayoutManager(new MyGridLayoutManager(mActivity, 3));
            mAdapter = new MediaImgAdapter(mActivity, cb_choose_all, mImgFiles);
            mAdapter.setOnItemClickListener(this);
            rv_content.setAdapter(mAdapter);
            updateData();
            srl_refresh.setOnRefreshListener(this);
            mReceiver = new MyReceiver();
            // Registered on the host activity; onDestroy unregisters it only when it was created
            // here.
            mActivity.registerReceiver(mReceiver, new IntentFilter("cn.garlefen.eagleking.trans_data_event"));
        }
    }

    /**
     * Leaves selection mode and clears every selection flag together with the select-all box.
     */
    private void hideCheckView() {
        fl_delete_container.setVisibility(View.GONE);
        rl_header1.setVisibility(View.VISIBLE);
        rl_header2.setVisibility(View.GONE);
        cb_choose_all.setChecked(false);
        mAdapter.setCbVisiable(false);
        for (int i = 0; i < mImgFiles.size(); i++) {
            mImgFiles.get(i).setSelected(false);
        }
    }

    private void delete() {
        // The confirmation dialog appears only when at least one bean is selected; otherwise a
        // toast says nothing was chosen.
        boolean flag = false;
        for (int i = 0; i < mImgFiles.size(); i++) {
            if (mImgFiles.get(i).isSelected()) {
                flag = true;
                break;
            }
        }
        if (flag) {
            final HintDialogFragmemt hintDialog = new HintDialogFragmemt();
            hintDialog.setHintContent(getString(R.string.enture_cancel));
            hintDialog.setOnHintDialogListener(new HintDialogFragmemt.OnHintDialogListener() {
                @Override
                public void confirm(boolean isConfirm) {
                    hintDialog.dismiss();
                    if (isConfirm) {
                        mProgressDialog = new ProgressDialog(mActivity);
                        mProgressDialog.setMessage(getString(R.string.waiting));
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();
                        // The worker iterates and removes from this snapshot, not from mImgFiles,
                        // so the list the adapter shows is never changed off the main thread; the
                        // real list is rebuilt from disk afterwards.
                        final List<FileBean> toDelete = new ArrayList<>(mImgFiles);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Iterator<FileBean> iter = toDelete.iterator();
                                    while (iter.hasNext()) {
                                        FileBean fileBean = iter.next();
                                        if (fileBean.isSelected()) {
                                            Timber.i("------将删除：" + fileBean.getFilePath());
                                            File file = new File(fileBean.getFilePath());
                                            // The boolean result is not checked, but updateData
                                            // re-reads the directory, so any file that survived
                                            // the delete shows up again.
                                            file.delete();
                                            iter.remove();//移除在如集合中的fileBeen
                                        }
                                    }
                                    // Removes the device directory once no entries remain; a null
                                    // listing is treated as empty. The catch lets the UI reset
                                    // below still be posted when anything here throws.
                                    if (mFile.list() == null || mFile.list().length == 0)
                                        mFile.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // View changes and updateData must run on the main thread, so they
                                // are posted through mHandler; updateData also hides the
                                // checkboxes again.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        fl_delete_container.setVisibility(View.GONE);
                                        rl_header1.setVisibility(View.VISIBLE);
                                        rl_header2.setVisibility(View.GONE);
                                        cb_choose_all.setChecked(false);
                                        if (mProgressDialog != null && mProgressDialog.isShowing())
                                            mProgressDialog.dismiss();
                                        updateData();
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
            hintDialog.show(getFragmentManager(), "HintDialogFragmemt");
        } else {
            ToastUtil.showToast(mActivity, getString(R.string.no_choose));
        }

    }

    @Override
    public void onRefresh() {
        // An online value of 0 counts as offline, so the spinner is stopped at once and nothing is
        // requested.
        if (mDoorBellBean.getIsOnLine() == 0) {
            ToastUtil.showToast(mActivity, R.string.device_offline);
            srl_refresh.setRefreshing(false);
        } else {
            // The reply arrives later as a broadcast; the 5000 ms timer stops the spinner in case
            // no completed-file event comes back in time.
            mControlCenter.requestLastedPicsNames(mDoorBellBean.getDevice_anychat_id());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (srl_refresh != null && srl_refresh.isRefreshing())
                        srl_refresh.setRefreshing(false);
                }
            }, 5000);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        // the receiver is only registered when a media directory is available
        if (mReceiver != null)
            mActivity.unregisterReceiver(mReceiver);
    }

    /**
     * Rebuilds mImgFiles from the directory listing, with each entry unselected and its path
     * joined onto IMG_PATH. For example, a folder holding a.jpg and b.jpg gives two beans with
     * paths IMG_PATH/a.jpg and IMG_PATH/b.jpg. A missing or empty folder hides the header and
     * shows tv_msg instead. Each call to list() reads the directory again.
     */
    private void updateData() {
        mFile = new File(IMG_PATH);
        mImgFiles.clear();
        if (mFile.exists() && mFile.list() != null && mFile.list().length != 0) {
            if (mFile.list() != null && mFile.list().length != 0) {
                Timber.i("----" + mFile.list().length);
                for (int i = 0; i < mFile.list().length; i++) {
                    FileBean fileBean = new FileBean();
                    fileBean.setSelected(false);
                    fileBean.setFilePath(IMG_PATH + File.separator + mFile.list()[i]);
                    mImgFiles.add(fileBean);
                }
            }
            rl_header1.setVisibility(View.VISIBLE);
            tv_msg.setVisibility(View.GONE);
        } else {
            rl_header1.setVisibility(View.GONE);
            tv_msg.setVisibility(View.VISIBLE);
        }
        mAdapter.setCbVisiable(false);
    }

    @Override
    public void onItemClick(FileBean fileBean, Integer index) {
        Intent intent = new Intent(mActivity, ImgRecordDescActivity.class);
        intent.putExtra("file_path", fileBean.getFilePath());
        // The raw cast holds because init creates mImgFiles as an ArrayList; the whole list and
        // the tapped index are passed so the detail screen can page through the images.
        intent.putParcelableArrayListExtra("fileBeenList", (ArrayList) mImgFiles);
        intent.putExtra("index", index);
        startActivity(intent);
    }

    /**
     * 判断当前文件是否已在手机存在
     *
     * @param fileName 文件名称
     */
    private boolean isExistsImg(String fileName) {
        // Creates the device directory if it is missing, then reports a match when any stored name
        // equals fileName or contains it. For example, "12.jpg" also matches a stored "a12.jpg".
        // It returns false when there is no media source.
        boolean result = false;
        String mediaImgSrc = FileUtils.getInstance().getMediaImgSrc();
        if (mediaImgSrc != null) {
            File file = new File(mediaImgSrc + File.separator + mDoorBellBean.getDevice_anychat_id());
            if (!file.exists()) {
                file.mkdirs();
            }
            if (file.list() != null && file.list().length != 0) {
                for (int i = 0; i < file.list().length; i++) {
                    String fileNameInDir = file.list()[i];
                    if (fileName.equals(fileNameInDir) || fileNameInDir.contains(fileName))
                        return true;
                }
            }
        }
        return result;
    }

    /**
     * Handles the activity-wide trans_data_event broadcasts while this fragment is registered; its
     * callbacks run on the main thread, so they can update views directly.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cn.garlefen.eagleking.trans_data_event".equals(intent.getAction())) {
                String type = intent.getStringExtra("type");
                if ("type_anychat_trans_file".equals(type)) {
                    // Only events whose lParam is 10 stop the spinner and reload the grid; a
                    // missing extra yields -1 and is ignored.
                    if (intent.getIntExtra("lParam", -1) == 10) {
                        Timber.e("-----path:" + intent.getStringExtra("targetPath"));
                        if (srl_refresh != null && srl_refresh.isRefreshing())
                            srl_refresh.setRefreshing(false);
                        updateData();
                    }
                } else if ("type_anychat_trans_buffer".equals(type)) {
                    String type2 = intent.getStringExtra("type2");
                    String result = intent.getStringExtra("result");
                    if (!TextUtils.isEmpty(type2) && "LastedPicsNames".equals(type2)) {
                        try {
                            // Expects a result shaped like {"command":{"names":[...]}}. A parse
                            // error is logged and ends the loop, so names read before the error
                            // have already been requested.
                            JSONArray jsonArray_names = new JSONObject(result).getJSONObject("command").getJSONArray("names");
                            for (int i = 0; i < jsonArray_names.length(); i++) {
                                String fileName = jsonArray_names.getString(i);
                                // Each name not found locally is requested on its own; its arrival
                                // is reported later through a type_anychat_trans_file event.
                                if (!isExistsImg(fileName)) {
                                    mControlCenter.requestMediaFile(mDoorBellBean.getDevice_anychat_id(), fileName);
                                    Timber.i("-------request_img");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
