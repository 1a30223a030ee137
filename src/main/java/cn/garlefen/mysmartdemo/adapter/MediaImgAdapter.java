/*
 * Shows a flat three-column grid of image FileBeans with a selectable mode, keeping all selection
 * state in the list passed to the constructor. Each bind loads a sized thumbnail and sets the
 * cell's margins. It attaches either a selection toggle or a forwarding click listener, depending
 * on the flag set through setCbVisiable. In selection mode, taps write selected flags into the
 * caller's beans and tick or untick the shared "select all" checkbox. The checkmark is then
 * redrawn from those same beans, so a full refresh always shows what the list holds.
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

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.bean.FileBean;
import cn.garlefen.mysmartdemo.util.ScreenUtil;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

public class MediaImgAdapter extends RecyclerView.Adapter<MediaImgAdapter.MyViewHolder> {
    private List<FileBean> mFiles;
    private Context mContext;
    private OnItemClickListener mListener;
    /**
     * Defaults to false, so taps go to the OnItemClickListener until setCbVisiable(true) is
     * called.
     */
    private boolean isVisiable;
    private CheckBox choose_all;

    public interface OnItemClickListener {
        void onItemClick(FileBean fileBeam, Integer position);
    }

    /**
     * Keeps the caller's list itself; getItemCount and every bind read it directly, so changes the
     * caller makes show up after a notify call.
     */
    public MediaImgAdapter(Context context, CheckBox choose_all, List<FileBean> fileBeams) {
        mContext = context;
        this.choose_all = choose_all;
        mFiles = fileBeams;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.rv_img_record_item_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        holder.itemView.setTag(position);
        // For example, on a 1080-pixel-wide screen where 8dp is 24px, each thumbnail is decoded at
        // 1080 / 3 − 24 = 336px by 151dp.
        int width = ScreenUtil.getSrceenWidth(mContext) / 3 - ScreenUtil.dip2px(mContext, 8);
        holder.itemView.setTag(position);
        Glide.with(mContext)
                .load(new File(mFiles.get(position).getFilePath()))
                .thumbnail(0.2f)
                .error(R.drawable.img_load_failure)
                .override(width, ScreenUtil.dip2px(mContext, 151))
                .into(holder.iv_item);

        // These are the item view's own grid params; after the margins are set, they are applied
        // to the image container.
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        // Only columns two and three get a 4dp left gap; the first column's leftMargin is set
        // to 0.
        if ((position + 1) % 3 == 1) {
            params.leftMargin = 0;
        } else {
            params.leftMargin = ScreenUtil.dip2px(mContext, 4);
        }

        // Positions 0–2 form the first row and get a 28dp gap above. Every later row gets 4dp, and
        // both cases are set on each bind.
        if (position < 3) {
            params.topMargin = ScreenUtil.dip2px(mContext, 28);
        } else {
            params.topMargin = ScreenUtil.dip2px(mContext, 4);
        }

        holder.fl_img_container.setLayoutParams(params);

        // Drops the previous listener so that a recycled holder carries only the listener for the
        // current mode.
        holder.itemView.setOnClickListener(null);
        if (isVisiable) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.iv_checked.getVisibility() == View.VISIBLE) {
                        holder.iv_checked.setVisibility(View.GONE);
                        mFiles.get((Integer) holder.itemView.getTag()).setSelected(false);
                        // Searches by path within the same list. The first bean with that path is
                        // changed, which is the tapped one unless an earlier bean shares its path.
                        for (int i = 0; i < mFiles.size(); i++) {
                            if (mFiles.get(i).getFilePath().equals(mFiles.get((Integer) holder.itemView.getTag()).getFilePath())) {
                                mFiles.get(i).setSelected(false);
                                // Unselecting any cell unticks "select all".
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
                        // "Select all" is ticked only after this scan finds no unselected bean in
                        // the whole list.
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
                        // Both the bean and the position come from the tag at tap time, not from
                        // the position captured when the holder was bound.
                        mListener.onItemClick(mFiles.get((Integer) holder.itemView.getTag()), (Integer) holder.itemView.getTag());
                    }
                }
            });
        }


        // No break here: with duplicate paths, the last matching bean decides whether the
        // checkmark shows.
        for (int i = 0; i < mFiles.size(); i++) {
            if (mFiles.get(i).getFilePath().equals(mFiles.get((Integer) holder.itemView.getTag()).getFilePath())) {
                if (mFiles.get(i).isSelected()) {
                    holder.iv_checked.setVisibility(View.VISIBLE);
                } else {
                    holder.iv_checked.setVisibility(View.GONE);
                }
            }
        }

    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView iv_item;
        FrameLayout fl_img_container;
        ImageView iv_checked;

        public MyViewHolder(View itemView) {
            super(itemView);
            iv_item = (ImageView) itemView.findViewById(R.id.iv_item);
            fl_img_container = (FrameLayout) itemView.findViewById(R.id.fl_img_container);
            iv_checked = (ImageView) itemView.findViewById(R.id.iv_checked);
        }
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }


    /**
     * Called only in normal mode; if no listener is set, taps do nothing.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Rebinding every cell swaps their click listeners to match the new mode.
     */
    public void setCbVisiable(boolean isVisiable) {
        this.isVisiable = isVisiable;
        notifyDataSetChanged();
    }


}
