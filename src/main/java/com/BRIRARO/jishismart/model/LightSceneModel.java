package com.BRIRARO.jishismart.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.BRIRARO.jishismart.R;

public class LightSceneModel {

    private Context context;

    private Bitmap[] pic;
    private int[] piclist;

    /**
     * Builds a new twelve-entry array on each call, so callers can change it without affecting
     * others.
     */
    public int[] getPiclist() {
        return new int[]{R.mipmap.qicaise, R.mipmap.beijixiong, R.mipmap.gonglu,
                R.mipmap.beijihu, R.mipmap.maomao, R.mipmap.haipingmian,
                R.mipmap.haishui, R.mipmap.haitan, R.mipmap.yunshu,
                R.mipmap.xianjing, R.mipmap.bingshui, R.mipmap.shanshui};
    }

    public void setPiclist(int[] piclist) {
        this.piclist = piclist;
    }
}
