/*
 * Renders chat messages, each a map holding a sender code and either a plain "content" string or a
 * SpannableString under "contentExtra", as bubble rows. Sender 0 uses the "me" layout with the
 * current user's avatar, taken from a cached Base64 file when one exists and otherwise from the
 * user's head value, both loaded through Glide. Every other sender uses the other layout with a
 * fixed helper icon. The layout and view ids for a row are picked from index arrays by sender
 * code.
 */
package com.BRIRARO.jishismart.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.manager.UserManager;
import com.BRIRARO.jishismart.util.Tools;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;

public class ChatAdapter extends BaseAdapter {

    private List<HashMap<String, Object>> chatList;
    private Context context;
    int[] btnSpeakLocation = new int[2];
    int[] layoutCancelLocation = new int[2];
    /**
     * Index 0 is used for sender 0, index 1 for every other sender.
     */
    int[] layout = {R.layout.item_chat_list_me,
            R.layout.item_chat_list_op};
    /**
     * Pairs per side: avatar at sender*2, text at sender*2+1, so sender 1 uses indices 2 and 3.
     */
    int[] views = {R.id.meAvatar, R.id.meTextBub, R.id.opAvatar, R.id.opTextbub};

    public ChatAdapter(Context context, List<HashMap<String, Object>> chatList) {
        this.chatList = chatList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return chatList.size();
    }

    @Override
    public Object getItem(int i) {
        return chatList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        HashMap<String, Object> map = chatList.get(i);
        int sender = ((int) map.get("sender"));
        // Sender 2 is folded into 1 so it shares the other side's layout and id pair.
        if (sender == 2)
            sender = 1;
        ViewHolder mViewHolder = null;
        if (view == null) {
            mViewHolder = new ViewHolder();
        } else {
            mViewHolder = (ViewHolder) view.getTag();
        }
        // A new row is inflated on every call; a recycled view only contributes its holder, whose
        // fields are then pointed at the new row's views.
        view = LayoutInflater.from(context).inflate(layout[sender == 0 ? 0 : 1], null);
        mViewHolder.ivAvatar = (CircleImageView) view.findViewById(views[sender * 2 + 0]);
        if (sender == 0) {
            // An empty head value falls back to the default avatar resource.
            if (UserManager.getUserManager().getCurrentUser().head.length() > 0) {
                String head_img = null;
                try {
                    head_img = Tools.readFile(context, UserManager.getUserManager().getCurrentUser().username);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The cached file holds Base64 image bytes, decoded before loading; memory and
                // disk caching are skipped so a changed avatar is not served stale.
                if (head_img != null && !"".equals(head_img)) {                                                 //有缓存图片
                    Glide.with(context.getApplicationContext())
                            .load(Base64.decode(head_img, Base64.DEFAULT))
                            .dontAnimate().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop()
                            .into(mViewHolder.ivAvatar);
                } else {
                    Glide.with(context.getApplicationContext()).load(UserManager.getUserManager().getCurrentUser().head)
                            .dontAnimate().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop()
                            .into(mViewHolder.ivAvatar);
                }
            } else {
                mViewHolder.ivAvatar.setImageResource(R.mipmap.avatar_1);
            }
        } else {
            mViewHolder.ivAvatar.setImageResource(R.mipmap.iv_speak_helper);
        }

        mViewHolder.tvContent = (TextView) view.findViewById(views[sender * 2 + 1]);
        view.setTag(mViewHolder);
        // contentExtra takes precedence over content; LinkMovementMethod makes clickable spans in
        // it respond to taps.
        if (map.containsKey("contentExtra")) {
            mViewHolder.tvContent.setText((SpannableString) map.get("contentExtra"));
            mViewHolder.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            mViewHolder.tvContent.setText((String) map.get("content"));
        }
        return view;
    }

    private class ViewHolder {
        private CircleImageView ivAvatar;
        private TextView tvContent;
    }
}
