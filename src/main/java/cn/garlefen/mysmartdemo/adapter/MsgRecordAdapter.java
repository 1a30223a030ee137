/*
 * Lists message records in rows that can be swiped open to show a delete button, or, in selection
 * mode, tapped to toggle a checkbox. Swiped-open rows are tracked in slideDeleteArrayList, and
 * closeOtherItem uses that list to keep at most one row open. mCurrentState records whether a row
 * is open, so that a tap first closes it. deleteChecked asks for confirmation and then sends the
 * selected records as JSON through DoorBellAction. Only after the request succeeds are those
 * records removed from the list and the caller notified. The external choose_all checkbox is kept
 * checked only while every record is selected.
 */
package cn.garlefen.mysmartdemo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.bean.MsgRecord;
import cn.garlefen.mysmartdemo.dialog.HintDialogFragmemt;
import cn.garlefen.mysmartdemo.doorbell.PullMsgActivity;
import cn.garlefen.mysmartdemo.http.action.DoorBellAction;
import cn.garlefen.mysmartdemo.http.interfaces.HttpCallBackListener;
import cn.garlefen.mysmartdemo.util.ToastUtil;
import cn.garlefen.mysmartdemo.widget.swiperecycler.SlideDelete;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MsgRecordAdapter extends RecyclerView.Adapter<MsgRecordAdapter.MyViewHolder> {
    private static final int OPEN = 0;
    private static final int CLOSE = 1;
    /**
     * Static, so the open/closed state is shared by every instance of this adapter, not held per
     * list.
     */
    private static int mCurrentState = CLOSE;
    private Context mContext;
    private OnItemClickListener mListener;
    private List<MsgRecord> mMsgRecords;
    private boolean isVisiable = false;
    private CheckBox choose_all;
    /**
     * Holds the SlideDelete views reported as open and not yet closed.
     */
    private List<SlideDelete> slideDeleteArrayList = new ArrayList<>();

    public MsgRecordAdapter(Context context, CheckBox choose_all, List<MsgRecord> msgRecords) {
        mContext = context;
        this.choose_all = choose_all;
        mMsgRecords = msgRecords;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setCbVisiable(boolean isVisiable) {
        this.isVisiable = isVisiable;
        notifyDataSetChanged();
    }

    /**
     * Sets every record's selection flag, then rebinds all rows so the checkboxes show it.
     */
    public void setCheckAll(boolean isCheckAll) {
        for (int i = 0; i < mMsgRecords.size(); i++) {
            mMsgRecords.get(i).setIsSelect(isCheckAll);
        }
        notifyDataSetChanged();
    }

    /**
     * Looks for any selected record; if there is none, the user gets a no_choose toast and no
     * dialog is shown.
     */
    public void deleteChecked(final DeleteCheckedListener listener) {
        boolean flag = false;
        for (int i = 0; i < mMsgRecords.size(); i++) {
            if (mMsgRecords.get(i).isSelect()) {
                flag = true;
                break;
            }
        }
        if (flag) {
            final HintDialogFragmemt hintDialog = new HintDialogFragmemt();
            hintDialog.setHintContent(mContext.getString(R.string.enture_cancel));
            hintDialog.setOnHintDialogListener(new HintDialogFragmemt.OnHintDialogListener() {
                @Override
                public void confirm(boolean isConfirm) {
                    hintDialog.dismiss();
                    if (isConfirm) {
                        // Collects the records that are selected at the moment the user confirms,
                        // and this list is also the one used for removal after success.
                        final List<MsgRecord> msgRecords = new ArrayList<>();
                        for (int i = 0; i < mMsgRecords.size(); i++) {
                            if (mMsgRecords.get(i).isSelect()) {
                                msgRecords.add(mMsgRecords.get(i));
                            }
                        }
                        // Gson turns the selected records into a JSON array, which is sent as the
                        // delete request.
                        DoorBellAction.getInstance(mContext).deleteDoorbellMsgRecords(new Gson().toJson(msgRecords), new HttpCallBackListener<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                // The iterator lets rows be removed while walking the list.
                                // Removal follows the records that were sent in the request.
                                Iterator<MsgRecord> iter = mMsgRecords.iterator();
                                while (iter.hasNext()) {
                                    MsgRecord msgRecord = iter.next();
                                    // contains compares with MsgRecord's equals method.
                                    if (msgRecords.contains(msgRecord)) {
                                        iter.remove();
                                    }
                                }
                                notifyDataSetChanged();
                                // The caller's listener runs only after a successful deletion and
                                // may be null.
                                if (listener != null)
                                    listener.completed();
                            }

                            @Override
                            public void onFailure(String errorCode) {
                                // When the request fails, the list and the selections stay as they
                                // were.
                                ToastUtil.showToast(mContext, R.string.delete_error);
                            }
                        });
                    }
                }
            });
            // mContext must be a PullMsgActivity; any other context type causes a
            // ClassCastException here.
            hintDialog.show(((PullMsgActivity) mContext).getSupportFragmentManager(), "HintDialogFragmemt");
        } else {
            ToastUtil.showToast(mContext, mContext.getString(R.string.no_choose));
        }
    }

    public interface DeleteCheckedListener {
        public void completed();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.rv_msg_record_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Row text and checkbox state come from the record at this position on every bind.
        holder.tv_title.setText(mMsgRecords.get(position).getTitle());
        holder.tv_content.setText(mMsgRecords.get(position).getContents());
        holder.cb_choose.setChecked(mMsgRecords.get(position).isSelect());
        // The delete and touch handlers read the position from this tag when they fire, so
        // recycled rows report their current position.
        holder.itemView.setTag(position);
        holder.fl_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDeleteClick(v, (Integer) holder.itemView.getTag(), mMsgRecords.get((Integer) holder.itemView.getTag()));
                }
            }
        });
        // Removes the slide listener a recycled row may still carry; a new one is installed below
        // only outside selection mode.
        holder.my_slide_delete.setOnSlideDeleteListener(null);
        holder.my_slide_delete.setOnTouchListener(new View.OnTouchListener() {
            float x = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        float x1 = event.getX();
                        // Treats movement of 5 pixels or less as a tap; for example, down at x=100
                        // and up at x=103 is a tap, while up at x=110 is a swipe and falls through
                        // to return false.
                        if (Math.abs(x - x1) <= 5) {
                            // While a row is open, a tap anywhere closes all open rows and does
                            // nothing else.
                            if (mCurrentState == OPEN) {
                                closeOtherItem(null);
                                mCurrentState = CLOSE;
                            } else {
                                if (isVisiable) {
                                    holder.cb_choose.setChecked(!holder.cb_choose.isChecked());
                                    mMsgRecords.get((Integer) holder.itemView.getTag()).setIsSelect(holder.cb_choose.isChecked());
                                    // Checking this row sets choose_all only if no record is left
                                    // unselected; unchecking it always clears choose_all.
                                    if (holder.cb_choose.isChecked()) {
                                        boolean flag = false;
                                        for (int i = 0; i < mMsgRecords.size(); i++) {
                                            if (!mMsgRecords.get(i).isSelect()) {
                                                flag = true;
                                                break;
                                            }
                                        }
                                        if (!flag) {
                                            choose_all.setChecked(true);
                                        } else {
                                            choose_all.setChecked(false);
                                        }
                                    } else {
                                        choose_all.setChecked(false);
                                    }
                                }
                            }
                            // Consumes the tap so the row does not also handle it; swipes return
                            // false below and reach SlideDelete.
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
        // Selection mode shows the checkbox and turns off swiping; normal mode turns swiping back
        // on and hides the checkbox.
        if (isVisiable) {
            holder.cb_choose.setVisibility(View.VISIBLE);
            holder.my_slide_delete.setSlide(false);
            holder.cb_choose.setChecked(mMsgRecords.get(position).isSelect());
        } else {
            holder.my_slide_delete.setSlide(true);
            holder.cb_choose.setVisibility(View.GONE);
            holder.fl_delete.setVisibility(View.VISIBLE);
            holder.my_slide_delete.setOnSlideDeleteListener(new SlideDelete.OnSlideDeleteListener() {
                @Override
                public void onOpen(SlideDelete slideDelete) {
                    // The other rows are closed before this one is recorded, so after onOpen the
                    // list holds only this row.
                    mCurrentState = OPEN;
                    closeOtherItem(slideDelete);
                    slideDeleteArrayList.add(slideDelete);
                }

                @Override
                public void onClose(SlideDelete slideDelete) {
                    mCurrentState = CLOSE;
                    // Drops the closed row so that closeOtherItem does not try to close it again.
                    slideDeleteArrayList.remove(slideDelete);
                }
            });
        }
    }

    /**
     * Hides the delete button on every tracked row except current and then empties the list;
     * passing null closes all of them.
     */
    public void closeOtherItem(SlideDelete current) {
        for (SlideDelete slideDelete : slideDeleteArrayList) {
            if (current != slideDelete) {
                slideDelete.isShowDelete(false);
            }
        }
        slideDeleteArrayList.clear();
    }

    @Override
    public int getItemCount() {
        return mMsgRecords.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        TextView tv_content;
        CheckBox cb_choose;
        SlideDelete my_slide_delete;
        FrameLayout fl_delete;

        MyViewHolder(View itemView) {
            super(itemView);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_content = (TextView) itemView.findViewById(R.id.tv_content);
            cb_choose = (CheckBox) itemView.findViewById(R.id.cb_choose);
            my_slide_delete = (SlideDelete) itemView.findViewById(R.id.my_slide_delete);
            fl_delete = (FrameLayout) itemView.findViewById(R.id.fl_delete);
        }
    }

    /**
     * Receives the clicked delete button, the row position taken from its tag, and that row's
     * record.
     */
    public interface OnItemClickListener {
        public void onDeleteClick(View view, int position, MsgRecord msgRecord);
    }
}
