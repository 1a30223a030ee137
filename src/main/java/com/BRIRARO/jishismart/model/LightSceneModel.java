package com.BRIRARO.jishismart.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.BRIRARO.jishismart.R;

public class LightSceneModel {

    private Context context;

    private Bitmap[] pic;
    private int[] piclist;

    /**
     * Builds a new array on each call (a copy of the one set, or the twelve-entry default), so
     * callers can change it without affecting others.
     */
    public int[] getPiclist() {
        if (piclist != null) {
            return piclist.clone();
        }
        return new int[]{R.mipmap.qicaise, R.mipmap.beijixiong, R.mipmap.gonglu,
                R.mipmap.beijihu, R.mipmap.maomao, R.mipmap.haipingmian,
                R.mipmap.haishui, R.mipmap.haitan, R.mipmap.yunshu,
                R.mipmap.xianjing, R.mipmap.bingshui, R.mipmap.shanshui};
    }

    public void setPiclist(int[] piclist) {
        this.piclist = piclist;
    }
}
