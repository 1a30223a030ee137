/*
 * Binds the image cells of one folder's grid and handles taps in two modes. Each cell loads a
 * thumbnail about one third of the screen wide. The cell sets its margins from its grid column and
 * row, and shows a type marker when getFileType() is 1. In selection mode, a tap flips the
 * checkmark and writes the new state to the bean in mFiles and to the first bean with the same
 * path in the static DoorBellControlCenter.sFileBeanList. It then updates the shared "select all"
 * checkbox from that static list. Otherwise a tap is passed to the registered OnItemClickListener.
 * After every bind, the checkmark is redrawn from the static list, so that list, not mFiles, sets
 * what is shown.
 */
package cn.garlefen.mysmartdemo.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.adapter.base.CommonAdapter;
import cn.garlefen.mysmartdemo.adapter.base.ViewHolder;
import cn.garlefen.mysmartdemo.bean.FileBean;
import cn.garlefen.mysmartdemo.control.DoorBellControlCenter;
import cn.garlefen.mysmartdemo.util.ScreenUtil;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

public class ImgRecordItemAdapter extends CommonAdapter<FileBean> {
    /**
     * Same list object as the one given to the superclass; selection flags are written straight
     * into these beans.
     */
    private List<FileBean> mFiles;
    private OnItemClickListener mListener;
    private boolean isVisiable = false;
    private CheckBox choose_all;

    public interface OnItemClickListener {
        void onItemClick(FileBean fileBean,int position);
    }

    public ImgRecordItemAdapter(Context context, int layoutId, List<FileBean> datas, CheckBox choose_all) {
        super(context, layoutId, datas);
        mFiles = datas;
        this.choose_all = choose_all;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        mListener =listener;
    }

    /**
     * Switching modes rebinds all cells so each one swaps its click listener.
     */
    public void setCbVisiable(boolean isVisiable) {
        this.isVisiable = isVisiable;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(final ViewHolder holder, final FileBean file, int position) {

        // For example, on a 1080-pixel-wide screen where 8dp is 24px: 1080 / 3 − 24 = 336px wide,
        // with the height fixed at 151dp.
        int width = ScreenUtil.getSrceenWidth(mContext) / 3 - ScreenUtil.dip2px(mContext, 8);
        // Click handlers read the position from this tag when the tap happens, so a recycled
        // holder uses its latest position.
        holder.itemView.setTag(position);
        Glide.with(mContext)
                .load(new File(file.getFilePath()))
                .thumbnail(0.2f)
                .error(R.drawable.img_load_failure)
                .override(width,ScreenUtil.dip2px(mContext, 151))
                .into((ImageView) holder.getView(R.id.iv_item));
        holder.setVisible(R.id.iv_type, file.getFileType() == 1);
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) holder.getConvertView().getLayoutParams();
        // The first column (positions 0, 3, 6…) gets no leftMargin; the other columns get 4dp.
        if ((position + 1) % 3 == 1) {
            params.leftMargin = 0;
        } else {
            params.leftMargin = ScreenUtil.dip2px(mContext, 4);
        }
        // Rows after the first get a 4dp gap above; for the first row, topMargin is left as the
        // params already hold it.
        if (position >= 3) {
            params.topMargin = ScreenUtil.dip2px(mContext, 4);
        }

        // The cell's own grid layout params, now holding these margins, are set on the image
        // container.
        holder.getView(R.id.fl_img_container).setLayoutParams(params);

        // Clears any listener left from an earlier bind before the one for the current mode is
        // attached.
        holder.itemView.setOnClickListener(null);
        if (isVisiable) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkmark's visibility is the toggle state: visible means the cell is
                    // currently selected.
                    if (holder.getView(R.id.iv_checked).getVisibility() == View.VISIBLE) {
                        holder.getView(R.id.iv_checked).setVisibility(View.GONE);
                        mFiles.get((Integer) holder.itemView.getTag()).setSelected(false);
                        // Finds the shared entry by file path and stops at the first match. If no
                        // path matches, only mFiles changes.
                        for (int i = 0; i < DoorBellControlCenter.sFileBeanList.size(); i++) {
                            if (DoorBellControlCenter.sFileBeanList.get(i).getFilePath().equals(mFiles.get((Integer) holder.itemView.getTag()).getFilePath())) {
                                DoorBellControlCenter.sFileBeanList.get(i).setSelected(false);
                                // Deselecting any image always unticks "select all".
                                choose_all.setChecked(false);
                                break;
                            }
                        }
                    } else {
                        holder.getView(R.id.iv_checked).setVisibility(View.VISIBLE);
                        mFiles.get((Integer) holder.itemView.getTag()).setSelected(true);
                        for (int i = 0; i < DoorBellControlCenter.sFileBeanList.size(); i++) {
                            if (DoorBellControlCenter.sFileBeanList.get(i).getFilePath().equals(mFiles.get((Integer) holder.itemView.getTag()).getFilePath())) {
                                DoorBellControlCenter.sFileBeanList.get(i).setSelected(true);
                                break;
                            }
                        }
                        // flag turns true as soon as one shared entry is unselected, so "select
                        // all" is ticked only when every entry in sFileBeanList is selected.
                        boolean flag = false;
                        for (int i = 0; i < DoorBellControlCenter.sFileBeanList.size(); i++) {
                            if (!DoorBellControlCenter.sFileBeanList.get(i).isSelected()) {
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
                        // The position is the tag value read at tap time, the same index used to
                        // fetch the bean.
                        mListener.onItemClick(mFiles.get((Integer) holder.itemView.getTag()),(int)holder.itemView.getTag());
                    }
                }
            });
        }


        // The checkmark follows the first shared entry with the same path. When none matches, the
        // visibility from the holder's previous bind stays.
        for (int i = 0; i < DoorBellControlCenter.sFileBeanList.size(); i++) {
            if (DoorBellControlCenter.sFileBeanList.get(i).getFilePath().equals(mFiles.get((Integer) holder.itemView.getTag()).getFilePath())) {
                holder.getView(R.id.iv_checked).setVisibility(DoorBellControlCenter.sFileBeanList.get(i).isSelected() ? View.VISIBLE : View.GONE);
                break;
            }
        }


    }

}
