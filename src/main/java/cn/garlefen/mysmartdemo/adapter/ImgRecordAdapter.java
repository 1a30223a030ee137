/*
 * Shows one header and one image grid per folder in a list of folders, with a nested
 * ImgRecordItemAdapter for each folder's images. loadData supplies the folders, and it must run
 * before the RecyclerView asks for getItemCount, since mFiles starts out null. On each bind, the
 * folder's entries are read and the header shows the date of the first entry. The .jpg and .png
 * entries become unselected FileBeans, which go to a fresh nested adapter in a three-column grid.
 * The selection-mode flag and the shared "select all" checkbox are passed down to that nested
 * adapter. Outside selection mode, tapping an image opens ImgRecordDescActivity with that folder's
 * images.
 */
package cn.garlefen.mysmartdemo.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.bean.FileBean;
import cn.garlefen.mysmartdemo.doorbell.ImgRecordDescActivity;
import cn.garlefen.mysmartdemo.widget.CustomGridLayoutManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImgRecordAdapter extends RecyclerView.Adapter<ImgRecordAdapter.MyViewHolder> {
    /**
     * The "select all" checkbox, handed unchanged to every nested adapter so that taps inside a
     * grid can tick or untick it.
     */
    private CheckBox choose_all;
    private Context mContext;
    private List<File> mFiles;
    /**
     * Selection-mode flag; it is forwarded to each nested grid only when that row is bound.
     */
    private boolean isVisiable = false;
    /**
     * Formats a timestamp as eight digits: year, then month, then day.
     */
    private SimpleDateFormat sdf;

    public interface OnItemClickListener {
        void onItemClick(View view, int position, List<String> paths);
    }

    public ImgRecordAdapter(Context context, CheckBox choose_all) {
        mContext = context;
        this.choose_all = choose_all;
        sdf = new SimpleDateFormat("yyyyMMdd");
    }


    /**
     * Keeps the caller's list reference rather than a copy and redraws every row.
     */
    public void loadData(List<File> flies) {
        mFiles = flies;
        notifyDataSetChanged();
    }

    /**
     * A full refresh is needed because nested adapters get the flag only in onBindViewHolder, so
     * every row must be bound again.
     */
    public void setCbVisiable(boolean isVisiable) {
        this.isVisiable = isVisiable;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.rv_img_record_item, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // The tag records which folder this row currently shows.
        holder.itemView.setTag(position);
        File fileDir = mFiles.get(position);
        // list() returns null for a path that is not a readable directory. Empty directories also
        // return here, after the holder's header and grid are cleared.
        if (fileDir.list() == null || fileDir.list().length == 0) {
            holder.tv_head.setText("");
            holder.rv_contents.setAdapter(null);
            return;
        }
        if (fileDir.isDirectory()) {
            final ArrayList<FileBean> fileBeenList = new ArrayList<>();
            // File.list() gives no fixed order, so "first entry" here means whatever the file
            // system returns first. The array is fetched again on each use in this loop.
            for (int i = 0; i < fileDir.list().length; i++) {
                // The header date comes from entry 0 even when that entry is not an image and is
                // left out of the grid.
                if (i == 0) {
                    File file = new File(fileDir.getAbsolutePath() + File.separator + fileDir.list()[i]);
                    String datetime = sdf.format(new Date(file.lastModified()));
                    holder.tv_head.setText(datetime + "");
                }
                String filePath = fileDir.getAbsolutePath() + File.separator + fileDir.list()[i];
                // The suffix test is case-sensitive, so a name ending in ".JPG" is not added.
                if (filePath.endsWith(".jpg") || filePath.endsWith(".png")) {
                    FileBean fileBean = new FileBean();
                    fileBean.setFilePath(filePath);
                    fileBean.setSelected(false);
                    fileBeenList.add(fileBean);
                }
            }
            // A new nested adapter is built on every bind, so selection flags in fileBeenList
            // start as false each time the row is shown.
            ImgRecordItemAdapter adapter = new ImgRecordItemAdapter(mContext, R.layout.rv_img_record_item_item, fileBeenList, choose_all);
            CustomGridLayoutManager customGridLayoutManager = new CustomGridLayoutManager(mContext, 3);
            customGridLayoutManager.setScrollEnable(false);
            holder.rv_contents.setLayoutManager(customGridLayoutManager);
            holder.rv_contents.setAdapter(adapter);
            // Applied after setAdapter. It triggers notifyDataSetChanged on the nested adapter so
            // its cells pick up the current mode.
            adapter.setCbVisiable(isVisiable);
            adapter.setOnItemClickListener(new ImgRecordItemAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(FileBean fileBean, int position) {
                    Intent intent  = new Intent(mContext,ImgRecordDescActivity.class);
                    intent.putExtra("file_path",fileBean.getFilePath());
                    // Only this folder's images are sent, and "index" is the position within that
                    // same list, so the detail screen can start at the tapped image.
                    intent.putParcelableArrayListExtra("fileBeenList",fileBeenList);
                    intent.putExtra("index",position);
                    mContext.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_head;
        RecyclerView rv_contents;

        MyViewHolder(View itemView) {
            super(itemView);
            tv_head = (TextView) itemView.findViewById(R.id.tv_head);
            rv_contents = (RecyclerView) itemView.findViewById(R.id.rv_contents);
        }
    }


}
