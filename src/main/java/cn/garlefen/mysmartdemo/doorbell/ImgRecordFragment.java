/*
 * Lists the image recordings stored under the base record directory, grouped by subfolder, and
 * lets the user multi-select and delete them. init binds the views, wires the header, select-all
 * and delete clicks, then calls initData, which scans the directory. For each subfolder holding
 * .jpg or .png files, initData adds a FileBean per image to the static
 * DoorBellControlCenter.sFileBeanList and adds the folder to mFiles for the adapter. Selection
 * state lives on those shared FileBeans, which select-all, hideCheckView and deletion all read or
 * reset. Deletion runs on a worker thread after confirmation and posts its UI reset back through
 * mHandler; onRefresh rescans and onDestroy empties the shared list.
 */
package cn.garlefen.mysmartdemo.doorbell;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.adapter.ImgRecordAdapter;
import cn.garlefen.mysmartdemo.bean.FileBean;
import cn.garlefen.mysmartdemo.control.DoorBellControlCenter;
import cn.garlefen.mysmartdemo.dialog.HintDialogFragmemt;
import cn.garlefen.mysmartdemo.fragment.BaseFragment;
import cn.garlefen.mysmartdemo.util.FileUtils;
import cn.garlefen.mysmartdemo.util.ToastUtil;
import cn.garlefen.mysmartdemo.widget.MyLinearLayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class ImgRecordFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    RecyclerView rv_content;
    RelativeLayout rl_header1;
    TextView tv_choose_more;
    RelativeLayout rl_header2;
    CheckBox cb_choose_all;
    TextView tv_completed;
    FrameLayout fl_delete_container;
    RelativeLayout rl_choose_all;
    ImageButton ibtn_delete;
    SwipeRefreshLayout srl_refresh;
    private File mFile;
    private List<File> mFiles;
    private ImgRecordAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    /**
     * Bound to the looper of the thread that constructs the fragment; the delete worker thread
     * posts its view updates through it.
     */
    private Handler mHandler = new Handler();

    /**
     * Arguments are attached only when a bundle is given, so passing null leaves getArguments()
     * unset.
     */
    public static ImgRecordFragment getImgRecordFragment(Bundle bundle) {
        ImgRecordFragment imgRecordFragment = new ImgRecordFragment();
        if (bundle != null) {
            imgRecordFragment.setArguments(bundle);
        }
        return imgRecordFragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_img_record;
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
        tv_choose_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enters multi-select mode: shows the delete bar, swaps the normal header for the
                // select-all header and turns on the adapter's checkboxes.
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
                // The click lands on the surrounding row, so the checkbox is toggled by hand and
                // its new state is then copied onto every FileBean so the selection matches it.
                if (cb_choose_all.isChecked()) {
                    cb_choose_all.setChecked(false);
                } else {
                    cb_choose_all.setChecked(true);
                }
                for (int i = 0; i < DoorBellControlCenter.sFileBeanList.size(); i++) {
                    DoorBellControlCenter.sFileBeanList.get(i).setSelected(cb_choose_all.isChecked());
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

        rv_content.setLayoutManager(new MyLinearLayoutManager(mActivity));
        mAdapter = new ImgRecordAdapter(mActivity, cb_choose_all);
        mFiles = new ArrayList<>();
        // The shared list is replaced before initData because initData only appends to it;
        // otherwise entries from an earlier scan would remain.
        DoorBellControlCenter.sFileBeanList = new ArrayList<>();
        initData();
        mAdapter.loadData(mFiles);
        rv_content.setAdapter(mAdapter);
        srl_refresh.setOnRefreshListener(this);
    }

    private void initData() {
        String path = FileUtils.getInstance().getBaseRecordFileSrc();
        // With no base path both lists stay empty and the header visibility is left as the layout
        // set it.
        if (path == null) {
            return;
        }
        mFile = new File(path);
        if (!mFile.exists()) {
            mFile.mkdirs();
        }
        // list() returns null when the path is not a readable directory; that case and an empty
        // directory both hide the header and show nothing.
        if (mFile.list() == null || mFile.list().length == 0) {
            rl_header1.setVisibility(View.GONE);
            return;
        }
        rl_header1.setVisibility(View.VISIBLE);
        //遍历存储路径下的文件夹
        for (int i = 0; i < mFile.list().length; i++) {
            File fileDir = new File(mFile.getAbsolutePath() + File.separator + mFile.list()[i]);
            // isDirectory is checked first, so list() is only called on directories; plain files
            // and empty folders at this level are removed from disk.
            if (!fileDir.isDirectory() || fileDir.list().length == 0) {//如果不是文件夹或子文件夹中没有文件，就删除
                fileDir.delete();
                continue;
            }
            boolean flag = false;//用于判断子文件是否为图片文件，若为true则代表其中至少存放了一张图片
            //遍历文件夹中的文件，将所有的图片文件生成FileBean对象并添加至sFileBeanList中
            for (int m = 0; m < fileDir.list().length; m++) {
                String filePath = fileDir.getAbsolutePath() + File.separator + fileDir.list()[m];
                // The extension match is case-sensitive, so a name ending in ".JPG" is neither
                // listed nor counted, and a folder holding only such files is skipped.
                if (filePath.endsWith(".jpg") || filePath.endsWith(".png")) {
                    FileBean fileBean = new FileBean();
                    fileBean.setFilePath(filePath);
                    fileBean.setSelected(false);
                    DoorBellControlCenter.sFileBeanList.add(fileBean);
                    flag = true;
                }
            }
            //只有存放了图片的子文件夹才加入列表
            if (flag) {
                mFiles.add(fileDir);
                // Re-sorted after each insertion, giving descending numeric order: folders named
                // 3, 12 and 7 end up as 12, 7, 3.
                Collections.sort(mFiles, new FileComparator());
            }
        }
    }

    //按文件夹名（数字）降序排列
    private class FileComparator implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            // Every folder name must parse as an int; a non-numeric folder that holds images makes
            // parseInt throw NumberFormatException during the scan.
            return Integer.parseInt(o1.getName()) < Integer.parseInt(o2.getName()) ? 1 : -1;
        }
    }

    @Override
    public void onRefresh() {
        // Both lists are emptied before rescanning so entries are not duplicated; initData then
        // sets the header visibility, and the rest leaves select mode.
        mFiles.clear();
        DoorBellControlCenter.sFileBeanList.clear();
        initData();
        fl_delete_container.setVisibility(View.GONE);
        rl_header2.setVisibility(View.GONE);
        cb_choose_all.setChecked(false);
        mAdapter.setCbVisiable(false);
        mAdapter.notifyDataSetChanged();
        srl_refresh.setRefreshing(false);
    }

    /**
     * 隐藏选择所有复选框点击事件及删除按钮相关内容
     */
    private void hideCheckView() {
        // Returns to normal mode and clears the selection on every FileBean, so a later delete
        // sees nothing selected.
        fl_delete_container.setVisibility(View.GONE);
        rl_header1.setVisibility(View.VISIBLE);
        rl_header2.setVisibility(View.GONE);
        cb_choose_all.setChecked(false);
        mAdapter.setCbVisiable(false);
        for (int i = 0; i < DoorBellControlCenter.sFileBeanList.size(); i++) {
            DoorBellControlCenter.sFileBeanList.get(i).setSelected(false);
        }
    }

    private void delete() {
        deleteChecked();
    }

    private void deleteChecked() {
        // Stops at the first selected bean; if none is selected, a toast is shown instead of the
        // confirm dialog.
        boolean isEnableDelete = false;
        for (int i = 0; i < DoorBellControlCenter.sFileBeanList.size(); i++) {
            FileBean fileBean = DoorBellControlCenter.sFileBeanList.get(i);
            if (fileBean.isSelected()) {
                isEnableDelete = true;
                break;
            }
        }
        if (isEnableDelete) {
            final HintDialogFragmemt hintDialog = new HintDialogFragmemt();
            hintDialog.setHintContent(getString(R.string.enture_cancel));
            hintDialog.setOnHintDialogListener(new HintDialogFragmemt.OnHintDialogListener() {
                @Override
                public void confirm(boolean isConfirm) {
                    hintDialog.dismiss();
                    if (isConfirm) {
                        // The progress dialog cannot be cancelled, which keeps the user from
                        // acting on the list while the worker thread deletes files.
                        mProgressDialog = new ProgressDialog(mActivity);
                        mProgressDialog.setMessage(getString(R.string.waiting));
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Removing through the iterator keeps the shared list in step
                                    // with the disk without a ConcurrentModificationException.
                                    for (Iterator<FileBean> iter = DoorBellControlCenter.sFileBeanList.iterator();
                                            iter.hasNext(); ) {
                                        FileBean fileBean = iter.next();
                                        if (fileBean.isSelected()) {
                                            Timber.i("------将删除：" + fileBean.getFilePath());
                                            File file = new File(fileBean.getFilePath());
                                            file.delete();
                                            iter.remove();
                                        }
                                    }
                                    //删除已经没有文件的文件夹
                                    for (Iterator<File> fileIter = mFiles.iterator();
                                            fileIter.hasNext(); ) {
                                        File file = fileIter.next();
                                        // A folder is removed from disk and from mFiles only when
                                        // nothing at all is left in it; a folder still holding
                                        // non-image files stays listed.
                                        if (file.list().length == 0) {
                                            file.delete();
                                            fileIter.remove();
                                        }
                                    }
                                } catch (Exception e) {
                                    // An exception ends the deletion loop early, but the UI reset
                                    // below is still posted, so the progress dialog is always
                                    // dismissed.
                                    e.printStackTrace();
                                }
                                // View changes must run on the main thread, so the reset is posted
                                // through mHandler rather than done here.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mAdapter.setCbVisiable(false);
                                        fl_delete_container.setVisibility(View.GONE);
                                        // The normal header comes back only if some image beans
                                        // remain; after deleting every image it stays hidden.
                                        if (DoorBellControlCenter.sFileBeanList.size() != 0) {
                                            rl_header1.setVisibility(View.VISIBLE);
                                        } else {
                                            rl_header1.setVisibility(View.GONE);
                                        }
                                        rl_header2.setVisibility(View.GONE);
                                        cb_choose_all.setChecked(false);
                                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                            mProgressDialog.dismiss();
                                        }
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
    public void onDestroy() {
        super.onDestroy();
        // The progress dialog is dismissed so it does not outlive the fragment, and the shared
        // static list is emptied so no FileBeans from this screen remain after it closes.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        DoorBellControlCenter.sFileBeanList.clear();
    }

}
