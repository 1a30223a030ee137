/*
 * Builds the cells of a grid of custom remote keys from YKCustomModel entries, reusing cell views
 * through a ViewHolder stored as each view's tag. An entry whose id is "-1" becomes an add cell
 * with no label and a 50dp button set 15dp lower. Every other entry shows its key name over a 70dp
 * button. Both branches reset visibility, background and layout params on each bind, so a recycled
 * cell never keeps the other kind's look. Tools converts the dp sizes to pixels.
 */
package com.BRIRARO.jishismart.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.YKCustomModel;
import com.BRIRARO.jishismart.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义遥控器GridViewAdapter
 */
public class YKCustomGridAdapter extends BaseAdapter {
    private Context                  mcontext;
    /**
     * The empty list is replaced by the constructor argument, so it only holds until construction
     * finishes.
     */
    private List<YKCustomModel> mykCustomModelList = new ArrayList<YKCustomModel>();
    private Tools tools;

    public YKCustomGridAdapter(Context context, List<YKCustomModel> ykCustomModelList) {
        mcontext = context;
        mykCustomModelList = ykCustomModelList;
        tools=new Tools();
    }

    @Override
    public int getCount() {
        return mykCustomModelList.size();
    }

    @Override
    public Object getItem(int position) {
        return mykCustomModelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final YKCustomModel ykCustomModel = mykCustomModelList.get(position);
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflating with a null parent means the root layout params from the XML are not
            // applied by inflate.
            convertView = LayoutInflater.from(mcontext).inflate(R.layout.yk_custom_item, null);
            viewHolder.keyname = (TextView) convertView.findViewById(R.id.keyname);
            viewHolder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Calling equals on the "-1" literal avoids a NullPointerException, so a null id takes the
        // normal-key branch.
        if (!"-1".equals(ykCustomModel.getId())) {
            viewHolder.keyname.setVisibility(View.VISIBLE);
            viewHolder.keyname.setText(ykCustomModel.getKeyName());
            viewHolder.ivPic.setBackgroundResource(R.drawable.selector_btn_dvd);

            //重新设定ImageView大小，改为70dp
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(tools.dp2px(mcontext,70),tools.dp2px(mcontext,70));
            // These new params replace whatever the ImageView had, so this size overrides the
            // layout file on every bind.
            params.gravity= Gravity.CENTER;
            viewHolder.ivPic.setLayoutParams(params);

        } else {
            // GONE rather than INVISIBLE, so the hidden label takes no space and the add button
            // stands alone.
            viewHolder.keyname.setVisibility(View.GONE);
            viewHolder.ivPic.setBackgroundResource(R.drawable.selector_btn_add);

            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(tools.dp2px(mcontext,50),tools.dp2px(mcontext,50));
            params.gravity=Gravity.CENTER;
            // The add button gets a top margin that key buttons lack, so a reused key cell must
            // lose it. Setting new params in the other branch does that.
            params.topMargin=tools.dp2px(mcontext,15);
            viewHolder.ivPic.setLayoutParams(params);
        }
        return convertView;
    }

    /**
     * Holds the two child views found once per inflated cell, so later binds skip findViewById.
     */
    class ViewHolder {
        private ImageView ivPic;
        private TextView keyname;

    }
}
