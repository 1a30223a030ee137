/*
 * Adapter for lists whose rows all use one layout: the layout id given to the constructor is
 * returned for every view type, and subclasses only bind data in convert.
 */
package cn.garlefen.mysmartdemo.adapter.base;

import android.content.Context;

import java.util.List;

/**
 * 单一布局的适配器
 */
public abstract class CommonAdapter<T> extends MultiItemTypeAdapter<T> {
    protected int mLayoutId;

    public CommonAdapter(Context context, int layoutId, List<T> datas) {
        super(context, datas);
        mLayoutId = layoutId;
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        return mLayoutId;
    }

    @Override
    protected abstract void convert(ViewHolder holder, T t, int position);
}
