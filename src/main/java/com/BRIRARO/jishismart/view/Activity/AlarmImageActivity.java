/*
 * Shows the jpg images in the camera download directory as a list that grows page by page when the
 * user pulls up, and offers a menu for each image to view it, delete it or delete the whole
 * directory. initImage snapshots the directory entries into list, and getImage scans that snapshot
 * from currentIndex, adding jpgs to the adapter. Deletes keep list, currentIndex and the adapter
 * in step, so later pages neither skip nor repeat entries. If the directory is missing or cannot
 * be listed, the screen shows a toast and closes.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.adapter.ListAdapter;
import com.BRIRARO.jishismart.adapter.ViewHolder;
import com.BRIRARO.jishismart.contract.AlarmImageContract;
import com.BRIRARO.jishismart.model.manager.CameraManager;
import com.BRIRARO.jishismart.presenter.AlarmImagePresenter;
import com.BRIRARO.jishismart.util.Manager.SPManager;
import com.BRIRARO.jishismart.util.Tools;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.BRIRARO.jishismart.widget.PullToRefreshLayout;
import com.BRIRARO.jishismart.widget.PullableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlarmImageActivity extends BaseActivity implements AlarmImageContract.View,View.OnClickListener{

    private ListAdapter listAdapter;
    private TextView tvEmpty;
    private PullableListView lvImage;
    private PullToRefreshLayout layoutRefresh;
    /**
     * Index in list of the next entry to scan; entries before it have already been shown or
     * skipped.
     */
    private int currentIndex = 0;
    /**
     * Entries scanned per page, not images shown.
     */
    private final int COUNT = 20;
    /**
     * Snapshot of the directory taken once in initImage; files added to the directory afterwards
     * do not appear while this screen stays open.
     */
    private List<File> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new AlarmImagePresenter());
        setContentView(R.layout.activity_alarm_image);
        initUI();
        initImage();
    }

    private void initUI(){
        layoutRefresh = (PullToRefreshLayout) findViewById(R.id.layoutRefresh);
        // Pull-down does nothing here; only pull-up loads the next page.
        layoutRefresh.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                getImage();
            }
        });
        lvImage = (PullableListView) findViewById(R.id.lvPullable);
        lvImage.setPullUp(true);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivBack:
                finish();
                break;
        }
    }

    @Override
    public void initImage() {
        String dir = CameraManager.getCameraManager().getDownloadDir();
        File file = new File(dir);
        // listFiles returns null when the path is not a readable directory, so both checks guard
        // the snapshot taken below.
        if(file.exists() && file.listFiles()!=null){
            listAdapter = new ListAdapter<File>(new ArrayList<File>(), R.layout.gv_image_item, this) {
                @Override
                public void convert(ViewHolder helper, File item) {
                    ImageView iv = (ImageView) helper.getView(R.id.ivImage);
                    File file = item;
                    iv.setImageURI(Uri.fromFile(file));
                }
            };
            lvImage.setAdapter(listAdapter);
            lvImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    final File file = (File) parent.getItemAtPosition(position);
                    // The entry may have been deleted from disk since it was listed; in that case
                    // only a toast is shown.
                    if(file!=null && file.exists()) {
                        View v= LayoutInflater.from(AlarmImageActivity.this).inflate(R.layout.layout_alarm_image_menu,null);
                        final MAlertDialog.Builder builder=new MAlertDialog.Builder(AlarmImageActivity.this)
                                .setContentView(v)
                                .setCanceledOnTouchOutside(true);
                        final MAlertDialog dialog = builder.create();
                        Button btnCheck=(Button)v.findViewById(R.id.btnCheckAlarm);
                        btnCheck.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                Intent intent = new Intent(AlarmImageActivity.this, ImageActivity.class);
                                intent.putExtra("fileName", file.getAbsolutePath());
                                // The id stored in SPManager under this file's absolute path is
                                // passed along with the path.
                                String id = SPManager.getSPManager().getCameraImage(AlarmImageActivity.this,file.getAbsolutePath());
                                intent.putExtra("id",id);
                                startActivity(intent);
                            }
                        });

                        Button btnDelete=(Button)v.findViewById(R.id.btnDeleteAlarm);
                        btnDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // The file is removed from both list and adapter only after the
                                // delete on disk succeeds.
                                if(file.delete()){
                                    // A shown file sits before currentIndex, so removing it shifts
                                    // every unscanned entry down by one, and the decrement keeps
                                    // the next page aligned. With currentIndex 20, deleting a
                                    // shown file moves entry 20 to 19, and currentIndex becomes
                                    // 19.
                                    if(list.remove(file)){
                                        currentIndex--;
                                    }
                                    listAdapter.removeItem(position);
                                    listAdapter.notifyDataSetChanged();
                                    notifyEmpty();
                                    showToast(R.string.delete_success);
                                }
                            }
                        });

                        Button btnClear=(Button)v.findViewById(R.id.btnClearAlarm);
                        btnClear.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Deletes every file in the download directory, then empties list
                                // and resets currentIndex so that further pull-ups report no more
                                // content.
                                String dir = CameraManager.getCameraManager().getDownloadDir();
                                File file = new File(dir);
                                new Tools().deleteAllFiles(file);
                                list.clear();
                                currentIndex = 0;
                                listAdapter.setList(new ArrayList<File>());
                                notifyEmpty();
                                showToast(R.string.delete_success);
                            }
                        });

                        dialog.show();


                    }else{
                        showToast("文件不存在");
                    }
                }
            });
            // The snapshot is filled after the listeners are set but before getImage, which needs
            // it for the first page.
            list=new ArrayList<File>(Arrays.asList(file.listFiles()));

            getImage();
        }else{
            showToast(R.string.no_alarm_image);
            finish();
        }
    }

    /**
     * A page scans COUNT entries, so it adds fewer than COUNT images when the directory holds
     * non-jpg files. With 45 entries, pages read entries 0–19, 20–39 and 40–44. The next call sees
     * 45 >= 45 and reports no more. An empty directory reports no more on the first call.
     */
    private void getImage() {
        if(currentIndex>=list.size()){
            showToast(R.string.no_more_content);
            // 1: loading finished without new content
            layoutRefresh.refreshFinish(1);
        }else{

            for (int i = 0; i < COUNT; i++) {
                if(currentIndex<list.size()) {
                    File subFile = list.get(currentIndex);
                    // The suffix check is case-sensitive, and skipped entries still advance
                    // currentIndex and count toward the page.
                    if (subFile.getName().endsWith("jpg")) {
                        listAdapter.addItem(subFile);
                    }
                    currentIndex++;
                }else{
                    break;
                }
            }
            listAdapter.notifyDataSetChanged();
            notifyEmpty();
            // 0: loading finished successfully
            layoutRefresh.refreshFinish(0);
        }
    }

    /**
     * Shows the empty label whenever the adapter holds no rows, which can happen after a page of
     * only non-jpg entries or after deletes.
     */
    private void notifyEmpty(){
        if (listAdapter.getCount() <= 0) {
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }
}
