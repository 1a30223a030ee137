/*
 * Shows the recorded videos of one doorbell as a three-column grid of cover images, read from a
 * folder named after the device's id, and moves those videos between the device and local storage.
 * A swipe refresh asks the online device for its video names, and MyReceiver handles the broadcast
 * replies: a name list triggers thumbnail requests for names missing locally, a MediaFile reply
 * registers a download task whose progress comes from the bound DownloadService, and a
 * file-transfer event with lParam 12 reloads the grid. Tapping a cover plays its local .mp4 or
 * asks the device to send it, and a long press cancels that item's transfer. A selection mode
 * deletes the chosen covers and videos on a worker thread and then rebuilds the list on the main
 * thread. mVideoFiles is the same list the adapter draws, and the folder handle mFile is
 * reassigned by both updateData and isExits.
 */
package cn.garlefen.mysmartdemo.doorbell;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.support.v4.util.SparseArrayCompat;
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
import cn.garlefen.mysmartdemo.adapter.MediaVideoAdapter;
import cn.garlefen.mysmartdemo.bean.AnyChatTask;
import cn.garlefen.mysmartdemo.bean.DoorBellBean;
import cn.garlefen.mysmartdemo.bean.FileBean;
import cn.garlefen.mysmartdemo.control.DoorBellControlCenter;
import cn.garlefen.mysmartdemo.dialog.HintDialogFragmemt;
import cn.garlefen.mysmartdemo.fragment.BaseFragment;
import cn.garlefen.mysmartdemo.service.DownloadService;
import cn.garlefen.mysmartdemo.util.FileUtils;
import cn.garlefen.mysmartdemo.util.ToastUtil;
import cn.garlefen.mysmartdemo.widget.MyGridLayoutManager;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 录像
 * <p/>
 */

public class MediaVideoFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, MediaVideoAdapter.OnItemClickListener {

    /**
     * View references bound by id in init; every click handler below assumes init has already run.
     */
    SwipeRefreshLayout srl_refresh;
    RecyclerView rv_content;
    RelativeLayout rl_header1;
    RelativeLayout rl_header2;
    TextView tv_msg;
    CheckBox cb_choose_all;
    FrameLayout fl_delete_container;
    TextView tv_choose_more;
    TextView tv_completed;
    RelativeLayout rl_choose_all;
    ImageButton ibtn_delete;
    /**
     * Read from the "doorBell" argument; its anychat id names the local folder and addresses every
     * request sent to the device.
     */
    private DoorBellBean mDoorBellBean;
    /**
     * Handle to the device's video folder, reassigned on each updateData and isExits call; the
     * delete thread reads it to remove the folder once it is empty.
     */
    private File mFile;
    /**
     * Video source path plus separator plus the device id; it stays null when getMediaVideoSrc
     * returns null, and init then never calls updateData.
     */
    private String IMG_PATH;
    /**
     * This exact list instance is handed to the adapter, so it is cleared and refilled in place
     * rather than replaced; per-item selection lives on each FileBean.
     */
    public List<FileBean> mVideoFiles;
    private DoorBellControlCenter mControlCenter;
    private ProgressDialog mProgressDialog;
    private MediaVideoAdapter mAdapter;
    /**
     * Created in init, so tasks posted from the delete thread run on the thread that created it.
     */
    private Handler mHandler;
    private MyReceiver mReceiver;
    /**
     * Stays null until onServiceConnected runs, so each use checks it first and progress tracking
     * is skipped before the service binds.
     */
    private DownloadService.MyBinder mBinder;
    private ServiceConnection mConnection;

    /**
     * A null bundle leaves the fragment without arguments, while init reads the "doorBell" entry
     * from getArguments(), so callers must pass a bundle holding it.
     */
    public static MediaVideoFragment getMediaVideoFragment(Bundle bundle) {
        MediaVideoFragment fragment = new MediaVideoFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void init(View view) {
        // Binds the views and wires the header buttons first, then reads state; the list, receiver
        // and service are set up only when a video source exists.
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
        // Enters selection mode by swapping the two headers, showing the delete bar and turning on
        // the item checkboxes.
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
        // The row flips the checkbox itself, then copies the new state onto every bean and
        // redraws, so checking selects all items and unchecking clears all of them.
        rl_choose_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_choose_all.isChecked()) {
                    cb_choose_all.setChecked(false);
                } else {
                    cb_choose_all.setChecked(true);
                }
                for (int i = 0; i < mVideoFiles.size(); i++) {
                    mVideoFiles.get(i).setSelected(cb_choose_all.isChecked());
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
        // Created before the receiver is registered, because MediaFile broadcasts write into it.
        mDoorBellBean = (DoorBellBean) getArguments().getSerializable("doorBell");
        mTasksSparse = new SparseArrayCompat<>();
        mHandler = new Handler();
        mVideoFiles = new ArrayList<>();
        mControlCenter = DoorBellControlCenter.getInstance(mActivity);

        // When no video source is available, the grid, progress dialog, receiver and download
        // service are all skipped.
        String videoSrc = FileUtils.getInstance().getMediaVideoSrc();
        if (videoSrc != null) {
            IMG_PATH = videoSrc + File.separator + mDoorBellBean.getDevice_anychat_id();
            rv_content.setLayoutManager(new MyGridLayoutManager(mActivity, 3));
            rv_content.setItemAnimator(null);
            mAdapter = new MediaVideoAdapter(mActivity, cb_choose_all, mVideoFiles);
            rv_content.setAdapter(mAdapter);
            mAdapter.setOnItemClickListener(this);
            srl_refresh.setOnRefreshListener(this);
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(getString(R.string.waiting));
            // Fills the grid from disk before the receiver starts delivering device events that
            // can trigger another reload.
            updateData();
            mReceiver = new MyReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.garlefen.eagleking.trans_data_event");
            mActivity.registerReceiver(mReceiver, filter);
            mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    mBinder = (DownloadService.MyBinder) service;
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };
            Intent intent = new Intent(mActivity, DownloadService.class);
            // Binding hands back the binder used for progress and cancel, and starting keeps the
            // service alive on its own; onDestroy undoes both.
            mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            mActivity.startService(intent);
        }

    }

    /**
     * Leaves selection mode; because the checkbox has just been unchecked, the loop clears the
     * selection flag on every bean.
     */
    private void hideCheckView() {
        fl_delete_container.setVisibility(View.GONE);
        rl_header1.setVisibility(View.VISIBLE);
        rl_header2.setVisibility(View.GONE);
        cb_choose_all.setChecked(false);
        mAdapter.setCbVisiable(false);
        for (int i = 0; i < mVideoFiles.size(); i++) {
            mVideoFiles.get(i).setSelected(cb_choose_all.isChecked());
        }
    }

    /**
     * Scans for at least one selected item first; with none it shows a toast and never opens the
     * confirm dialog.
     */
    private void delete() {
        boolean isSelected = false;
        for (int i = 0; i < mVideoFiles.size(); i++) {
            if (mVideoFiles.get(i).isSelected()) {
                isSelected = true;
                break;
            }
        }
        if (isSelected) {
            final HintDialogFragmemt hintDailog = new HintDialogFragmemt();
            hintDailog.setHintContent(getString(R.string.enture_cancel));
            hintDailog.setOnHintDialogListener(new HintDialogFragmemt.OnHintDialogListener() {
                @Override
                public void confirm(boolean confirm) {
                    hintDailog.dismiss();
                    if (!confirm) {
                        return;
                    }
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                    // The worker iterates and removes from this copy only, so the list the adapter
                    // draws is not changed off the main thread; updateData rebuilds it afterwards.
                    final List<FileBean> snapshot = new ArrayList<>(mVideoFiles);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //删除视频与图片
                                Iterator<FileBean> iter = snapshot.iterator();
                                FileBean next;
                                while (iter.hasNext()) {
                                    next = iter.next();
                                    if (next.isSelected()) {
                                        Timber.i("------将删除：" + next.getFilePath());
                                        // Each item's path points at its cover, e.g. /dir/a.jpg,
                                        // and the matching video is /dir/a.mp4, found by replacing
                                        // ".jpg" with ".mp4"; the video is deleted only if it
                                        // exists.
                                        File headIconFile = new File(next.getFilePath());//封面图片
                                        headIconFile.delete();
                                        File videoFile = new File(next.getFilePath().replace(".jpg", ".mp4"));
                                        if (videoFile.exists()) {
                                            videoFile.delete();
                                        }
                                        iter.remove();
                                    }
                                }
                                // When the last file is gone the folder itself is removed, so the
                                // following updateData finds no folder and shows the empty
                                // message.
                                if (mFile.list() == null || mFile.list().length == 0) {
                                    mFile.delete();//删除整个视频目录
                                }
                            } catch (Exception e) {
                                // Errors are only logged, so the posted UI reset below still runs
                                // and the blocking progress dialog is always dismissed.
                                e.printStackTrace();
                            }

                            // View changes and the reload must happen on the main thread, so they
                            // are posted through mHandler after the file work ends.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    fl_delete_container.setVisibility(View.GONE);
                                    rl_header1.setVisibility(View.VISIBLE);
                                    rl_header2.setVisibility(View.GONE);
                                    cb_choose_all.setChecked(false);
                                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }
                                    updateData();
                                }
                            });
                        }
                    }).start();
                }
            });
            hintDailog.show(getFragmentManager(), "HintDialogFragmemt");
        } else {
            ToastUtil.showToast(mActivity, getString(R.string.no_choose));
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_img_record;
    }

    @Override
    public void onRefresh() {
        // An offline device (isOnLine 0) gets only a toast; otherwise the names are requested, the
        // real update arrives later as a broadcast, and the spinner is forced off after 5000 ms if
        // no reply has stopped it.
        if (mDoorBellBean.getIsOnLine() == 0) {
            ToastUtil.showToast(mActivity, R.string.device_offline);
            srl_refresh.setRefreshing(false);
        } else {
            mControlCenter.requestVideoNames(mDoorBellBean.getDevice_anychat_id());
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
        // The receiver, service connection and service are released here, and the shared list is
        // emptied.
        super.onDestroy();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // receiver and service are only set up when the video directory is available
        if (mReceiver != null) {
            mActivity.unregisterReceiver(mReceiver);
        }
        if (mConnection != null) {
            mActivity.unbindService(mConnection);
        }
        mActivity.stopService(new Intent(mActivity, DownloadService.class));
        mVideoFiles.clear();
    }

    /**
     * Rebuilds mVideoFiles from the folder, keeping only .jpg entries, each unselected, with
     * download state 2 when a matching .mp4 is present and 0 otherwise. For example, a.jpg, a.mp4
     * and b.jpg give two items: a with state 2 and b with state 0. A missing or empty folder hides
     * the first header and shows the empty message instead.
     */
    private void updateData() {
        Timber.e("--------------updateData:" + IMG_PATH);
        mFile = new File(IMG_PATH);
        mVideoFiles.clear();
        if (!mFile.exists() || mFile.list() == null || mFile.list().length == 0) {
            rl_header1.setVisibility(View.GONE);
            tv_msg.setVisibility(View.VISIBLE);
        } else {
            if (mFile.list() != null && mFile.list().length != 0) {
                Timber.i("----" + mFile.list().length);
                String name;
                for (int i = 0; i < mFile.list().length; i++) {
                    name = mFile.list()[i];
                    if (name.endsWith(".jpg")) {
                        FileBean bean = new FileBean();
                        bean.setSelected(false);
                        bean.setFilePath(IMG_PATH + File.separator + name);
                        // isExits scans the same folder again for every cover, so the work grows
                        // with the square of the folder size.
                        bean.setDownloadState(isExits(bean) ? 2 : 0);
                        mVideoFiles.add(bean);
                    }
                }
            }
            rl_header1.setVisibility(View.VISIBLE);
            tv_msg.setVisibility(View.GONE);
        }
        // Ends by turning the item checkboxes off, so any reload also leaves selection mode in the
        // adapter.
        mAdapter.setCbVisiable(false);
    }

    @Override
    public void onItemClick(final FileBean bean) {

        if (isExits(bean)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(bean.getFilePath().replace("jpg", "mp4"));
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(mActivity, "cn.garlefen.mysmartdemo.fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "video/*");
            startActivity(intent);
        } else {
            final HintDialogFragmemt hintDialog = new HintDialogFragmemt();
            hintDialog.setHintContent(getString(R.string.is_download));
            hintDialog.setOnHintDialogListener(new HintDialogFragmemt.OnHintDialogListener() {
                @Override
                public void confirm(boolean confirm) {
                    if (confirm) {
                        mProgressDialog.show();
                        mProgressDialog.setCancelable(false);
                        //请求下载该视频
                        String name = new File(bean.getFilePath()).getName().replace(".jpg", ".mp4");
                        mControlCenter.requestMediaFile(mDoorBellBean.getDevice_anychat_id(), name);
                    }
                    hintDialog.dismiss();
                }
            });
            hintDialog.show(getFragmentManager(), "HintDialogFragmemt");
        }
    }

    /**
     * Cancels on the device, drops the task from the tracking map, cancels in the service when it
     * is bound, then passes the adapter a task holding only the .mp4 name with progress -1 for
     * that item.
     */
    private void cancelDownload(FileBean bean) {
        mControlCenter.cancelTransTask(mDoorBellBean.getDevice_anychat_id(), bean.getTaskId());
        mTasksSparse.remove(bean.getTaskId());
        Timber.e("-----------cancelDownload:" + bean.getTaskId());
        if (mBinder != null)
            mBinder.cancelDownload(bean.getTaskId());
        File file = new File(bean.getFilePath());
        AnyChatTask task = new AnyChatTask();
        task.setName(file.getName().replace(".jpg", ".mp4"));
        mAdapter.updateProgress(task, -1);
    }

    @Override
    public void onItemLongClick(final FileBean bean) {
        final HintDialogFragmemt hintDialog = new HintDialogFragmemt();
        hintDialog.setHintContent(getString(R.string.is_cancel_download));
        hintDialog.setOnHintDialogListener(new HintDialogFragmemt.OnHintDialogListener() {
            @Override
            public void confirm(boolean confirm) {
                if (confirm) {
                    cancelDownload(bean);
                }
                hintDialog.dismiss();
            }
        });
        hintDialog.show(getFragmentManager(), "HintDialogFragmemt");
    }

    /**
     * Returns true when any folder entry equals the cover's name with jpg replaced by mp4. It
     * reassigns mFile as a side effect. It expects the folder to exist, because list() is used
     * without a null check; updateData calls it only after a non-empty listing.
     */
    public boolean isExits(FileBean fileBean) {
        mFile = new File(IMG_PATH);
        File file = new File(fileBean.getFilePath());
        String tempName;
        for (int i = 0; i < mFile.list().length; i++) {
            tempName = mFile.list()[i];
            if (tempName.equals(file.getName().replace("jpg", "mp4"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keyed by task id, it holds the .mp4 transfers announced by MediaFile replies; an entry is
     * dropped at progress 100 or when the transfer is cancelled.
     */
    private SparseArrayCompat<AnyChatTask> mTasksSparse;

    /**
     * Returns true when any folder entry equals the name or contains it, so "a" matches both a.jpg
     * and a.mp4. It creates the device folder when missing and returns false when there is no
     * video source.
     */
    private boolean isExistsVideo(String name) {
        String videoSrc = FileUtils.getInstance().getMediaVideoSrc();
        if (videoSrc == null) return false;
        File file = new File(videoSrc + File.separator + mDoorBellBean.getDevice_anychat_id());
        if (!file.exists()) {
            file.mkdirs();
        }
        if (file.list() == null || file.list().length == 0)
            return false;
        String str;
        for (int i = 0; i < file.list().length; i++) {
            str = file.list()[i];
            if (name.equals(str) || str.contains(name))
                return true;
        }
        return false;
    }

    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast dismisses the progress dialog before its type is checked, which is
            // what closes the dialog opened by a download request.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            String action = intent.getAction();
            if ("cn.garlefen.eagleking.trans_data_event".equals(action)) {
                String type = intent.getStringExtra("type");
                if ("type_anychat_trans_file".equals(type)) {//文件传输事件
                    // Defaults to -1 when the extra is absent; only 12 (stop the spinner and
                    // reload from disk) and 11 (log only) are acted on.
                    int lParam1 = intent.getIntExtra("lParam", -1);
                    Timber.e("---------lParam:" + lParam1);
                    if (lParam1 == 12) {
                        if (srl_refresh != null && srl_refresh.isRefreshing())
                            srl_refresh.setRefreshing(false);
                        updateData();
                    } else if (lParam1 == 11) {
                        Timber.e("----------表示视频获取");
                    }
                } else if ("type_anychat_trans_buffer".equals(type)) {//透明通道数据传输事件
                    String type2 = intent.getStringExtra("type2");
                    String Result = intent.getStringExtra("result");
                    try {
                        // A missing "command" object or "names" array throws a JSONException,
                        // which is logged and ends handling of that broadcast.
                        JSONObject jsonObject = new JSONObject(Result);
                        JSONObject jsonObject_command = jsonObject.getJSONObject("command");
                        if (!TextUtils.isEmpty(type2)) {
                            switch (type2) {
                                case "VideoNames"://视频文件名获取
                                    JSONArray jsonArray_names = jsonObject_command.getJSONArray("names");
                                    String name;
                                    for (int i = 0; i < jsonArray_names.length(); i++) {

                                        name = jsonArray_names.getString(i);
                                        // Names that already match a local file are skipped, so
                                        // thumbnails are requested only for recordings not yet on
                                        // disk.
                                        if (isExistsVideo(name)) continue;
                                        mControlCenter.requestVideoThumbnail(mDoorBellBean.getDevice_anychat_id(), name);
                                        Timber.i("-------request_video");
                                    }
                                    break;
                                case "VideoThumbnail":

                                    break;
                                case "MediaFile"://有录像传输

                                    // Gson maps the command object onto AnyChatTask; only .mp4
                                    // transfers are tracked, so other media names are ignored.
                                    AnyChatTask mediaFile = new Gson().fromJson(jsonObject_command.toString(), AnyChatTask.class);
                                    if (mediaFile.getName().endsWith(".mp4")) {
                                        mTasksSparse.put(mediaFile.getTastId(), mediaFile);
                                        if (mBinder != null) {
                                            mBinder.getProgress(mDoorBellBean.getDevice_anychat_id(), mediaFile, new DownloadService.OnProgressUpdateListener() {
                                                @Override
                                                public void updateProgress(final AnyChatTask task, final int progress) {
                                                    // The service's callback may arrive off the main
                                                    // thread, so the map and the adapter are touched
                                                    // only inside runOnUiThread.
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (progress == 100) {
                                                                mTasksSparse.remove(task.getTastId());
                                                            }
                                                            mAdapter.updateProgress(task, progress);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                    break;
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
