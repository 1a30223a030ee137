/*
 * Single-layout adapter meant to sit behind exactly one header in a HeaderAndFooterWrapper; click
 * positions subtract that header, so adapter position 3 is reported as data position 2.
 */
package cn.garlefen.mysmartdemo.adapter.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * 放在带一个头部的HeaderAndFooterWrapper里的单一布局适配器，
 * 点击回调的位置去掉头部偏移，即数据位置
 */
public abstract class HeadCommonAdapter<T> extends CommonAdapter<T> {
    private static final int HEADER_COUNT = 1;

    public HeadCommonAdapter(Context context, int layoutId, List<T> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected int getPosition(RecyclerView.ViewHolder viewHolder) {
        return viewHolder.getAdapterPosition() - HEADER_COUNT;
    }
}
