/*
 * Shows video thumbnails in a three-column grid, with each cell marking whether its video is not
 * downloaded, downloading with a percentage, or downloaded. onBindViewHolder draws a cell and
 * attaches click handlers that depend on isVisiable: in selection mode a tap toggles the file's
 * selected flag and keeps the external choose_all checkbox in step; otherwise taps are forwarded
 * to OnItemClickListener. updateProgress matches a download task to a file by name, sets that
 * file's download state and rebinds its row. When a download reaches 100 it moves the finished
 * video next to the thumbnail. setCbVisiable switches modes and rebinds every row, so the new
 * click handlers take effect.
 */
package cn.garlefen.mysmartdemo.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.bean.AnyChatTask;
import cn.garlefen.mysmartdemo.bean.FileBean;
import cn.garlefen.mysmartdemo.util.FileUtils;
import cn.garlefen.mysmartdemo.util.ScreenUtil;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MediaVideoAdapter extends RecyclerView.Adapter<MediaVideoAdapter.MyViewHolder> {
    private Context mContext;
    private List<FileBean> mFiles;
    private OnItemClickListener mListener;
    /**
     * Selection mode flag; when true, taps toggle selection instead of reaching mListener.
     */
    private boolean isVisiable;
    private CheckBox choose_all;
    private List<Integer> mProgresses;
    private int mProgress;

    public MediaVideoAdapter(Context context, CheckBox choose_all, List<FileBean> files) {
        mContext = context;
        this.choose_all = choose_all;
        mFiles = files;
        // Holds one zero entry per file, so its size matches the file list as it was at
        // construction.
        mProgresses = new ArrayList<>();
        for (int i = 0; i < mFiles.size(); i++) {
            mProgresses.add(0);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.rv_media_record_item, parent, false));
    }

    /**
     * Long presses reach mListener only while this flag is true.
     */
    private boolean isDownloading;

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Click handlers read the position back from this tag when the click happens, so a
        // recycled holder reports its current position rather than the one it had when the handler
        // was created.
        holder.itemView.setTag(position);
        // One third of the screen width, less 8dp converted to pixels; for a 1080-pixel screen
        // where 8dp converts to 24 pixels, the width is 360 - 24 = 336.
        int width = ScreenUtil.getSrceenWidth(mContext) / 3 - ScreenUtil.dip2px(mContext, 8);
        holder.itemView.setTag(position);
        Glide.with(mContext).load(new File(mFiles.get(position).getFilePath()))
                .thumbnail(0.2f)
                .error(R.drawable.img_load_failure)
                .override(width, ScreenUtil.dip2px(mContext, 151))
                .into(holder.iv_item);
        // The cast requires the RecyclerView to lay out its rows with a GridLayoutManager; any
        // other layout manager gives a ClassCastException here.
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        // (position + 1) % 3 equals 1 only for positions 0, 3, 6 and so on, which are the first
        // cells of each row; for example, positions 1 and 2 get the 4dp left margin and position 3
        // gets none.
        if ((position + 1) % 3 != 1) {
            params.leftMargin = ScreenUtil.dip2px(mContext, 4);
        } else {
            params.leftMargin = 0;
        }
        // Positions 0 to 2 form the top row and get a 28dp top margin; every later row gets 4dp.
        if (position >= 3) {
            params.topMargin = ScreenUtil.dip2px(mContext, 4);
        } else {
            params.topMargin = ScreenUtil.dip2px(mContext, 28);
        }
        // The params object taken from itemView is assigned to fl_img_container.
        holder.fl_img_container.setLayoutParams(params);
        // Clears the previous click handler, because a recycled holder would otherwise keep it
        // until a new one is set below.
        holder.itemView.setOnClickListener(null);
        if (isVisiable) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkmark's visibility is the toggle state, so the tap inverts whatever
                    // the cell currently shows.
                    if (holder.iv_checked.getVisibility() == View.VISIBLE) {
                        holder.iv_checked.setVisibility(View.GONE);
                        mFiles.get((Integer) holder.itemView.getTag()).setSelected(false);
                        // Clears the first entry whose path matches the tapped file; any
                        // deselection also unchecks choose_all.
                        for (int i = 0; i < mFiles.size(); i++) {
                            if (mFiles.get(i).getFilePath().equals(mFiles.get((Integer) holder.itemView.getTag()).getFilePath())) {
                                mFiles.get(i).setSelected(false);
                                choose_all.setChecked(false);
                                break;
                            }
                        }
                    } else {
                        holder.iv_checked.setVisibility(View.VISIBLE);
                        mFiles.get((Integer) holder.itemView.getTag()).setSelected(true);
                        for (int i = 0; i < mFiles.size(); i++) {
                            if (mFiles.get(i).getFilePath().equals(mFiles.get((Integer) holder.itemView.getTag()).getFilePath())) {
                                mFiles.get(i).setSelected(true);
                                break;
                            }
                        }
                        // flag becomes true as soon as one file is unselected, so choose_all is
                        // checked only when every file is selected.
                        boolean flag = false;
                        for (int i = 0; i < mFiles.size(); i++) {
                            if (!mFiles.get(i).isSelected()) {
                                flag = true;
                                break;
                            }
                        }
                        if (!flag) {
                            choose_all.setChecked(true);
                        }
                    }
                }
            });
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Download state 1 means a download is in progress, and a tap on that cell
                        // goes to onItemLongClick instead of onItemClick.
                        if (mFiles.get((Integer) holder.itemView.getTag()).getDownloadState() == 1) {
                            mListener.onItemLongClick(mFiles.get((Integer) holder.itemView.getTag()));

                        } else {
                            mListener.onItemClick(mFiles.get((Integer) holder.itemView.getTag()));
                        }
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mListener != null && isDownloading) {
                        mListener.onItemLongClick(mFiles.get((Integer) holder.itemView.getTag()));
                    }
                    // Returning true consumes the long press even when nothing is forwarded.
                    return true;
                }
            });
        }
        // Finds the entry whose path matches the bound position and draws its checkmark and
        // download overlay from that entry's flags.
        for (int i = 0; i < mFiles.size(); i++) {
            FileBean fileBean = mFiles.get(i);
            if (fileBean.getFilePath().equals(mFiles.get((Integer) holder.itemView.getTag()).getFilePath())) {
                if (fileBean.isSelected()) {
                    holder.iv_checked.setVisibility(View.VISIBLE);
                } else {
                    holder.iv_checked.setVisibility(View.GONE);
                }
                // State 0 shows the not-downloaded overlay, state 1 shows the percentage, and any
                // other state, such as 2 for finished, hides both.
                if (fileBean.getDownloadState() == 0) {
                    holder.fl_no_download.setVisibility(View.VISIBLE);
                    holder.tv_progress.setVisibility(View.GONE);
                } else if (fileBean.getDownloadState() == 1) {
                    holder.tv_progress.setVisibility(View.VISIBLE);
                    // Shows mProgress, the value passed to the most recent updateProgress call.
                    holder.tv_progress.setText(mProgress + "%");
                    holder.fl_no_download.setVisibility(View.GONE);
                } else {
                    holder.tv_progress.setVisibility(View.GONE);
                    holder.fl_no_download.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    /**
     * Looks up the row's child views once per inflated layout, so binding does not repeat
     * findViewById.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_item;
        FrameLayout fl_img_container;
        ImageView iv_checked;
        TextView tv_progress;
        FrameLayout fl_no_download;

        MyViewHolder(View itemView) {
            super(itemView);
            iv_item = (ImageView) itemView.findViewById(R.id.iv_item);
            fl_img_container = (FrameLayout) itemView.findViewById(R.id.fl_img_container);
            iv_checked = (ImageView) itemView.findViewById(R.id.iv_checked);
            tv_progress = (TextView) itemView.findViewById(R.id.tv_progress);
            fl_no_download = (FrameLayout) itemView.findViewById(R.id.fl_no_download);
        }
    }

    /**
     * onItemClick receives taps on files that are not downloading; onItemLongClick receives taps
     * on downloading files and long presses.
     */
    public interface OnItemClickListener {
        public void onItemClick(FileBean filePath);

        public void onItemLongClick(FileBean filePath);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setCbVisiable(boolean isVisiable) {
        this.isVisiable = isVisiable;
        // Rebinds every row so that each cell installs the click handler for the new mode.
        notifyDataSetChanged();
    }

    /**
     * Records progress and updates the first file whose thumbnail name, with ".jpg" replaced by
     * ".mp4", equals the task name; for example, a file "a.jpg" matches a task named "a.mp4".
     */
    public void updateProgress(AnyChatTask anyChatTask, int progress) {
        mProgress = progress;
        for (int i = 0; i < mFiles.size(); i++) {
            FileBean fileBean = mFiles.get(i);
            File file = new File(fileBean.getFilePath());
            String name = file.getName().replace(".jpg", ".mp4");
            if (name.equals(anyChatTask.getName())) {
                fileBean.setTaskId(anyChatTask.getTastId());
                // A progress of -1 resets the file to not downloaded; a value below 100 marks it
                // as downloading (1), and 100 marks it as finished (2).
                if (progress == -1) {
                    fileBean.setDownloadState(0);
                } else {
                    fileBean.setDownloadState(progress != 100 ? 1 : 2);
                    if (fileBean.getDownloadState() == 2) {
                        FileUtils utils = FileUtils.getInstance();
                        String sDCardPath = utils.getSDCardPath();
                        // The move is skipped when no SD card path is available, so the file stays
                        // in the temp folder.
                        if (sDCardPath != null)
                            utils.moveFile(sDCardPath + "temp" + File.separator + name, file.getParent() + File.separator + name);
                        Timber.i("---" + sDCardPath + "temp" + File.separator + name + "---" + file.getAbsolutePath() + File.separator + name);
                    }
                }
                // Rebinds only the matching row, and break stops after the first match.
                notifyItemChanged(i);
                break;
            }
        }
    }
}
