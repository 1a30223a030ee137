/*
 * Supplies the appliance choices for a picker as three arrays aligned by index; for example, index
 * 2 pairs 空调 with the air-conditioner drawable and TID_AIR (7).
 */
package com.BRIRARO.jishismart.model;

import com.BRIRARO.jishismart.R;

public class YKViewModel {

    private String names[];
    private int tids[];

    /**
     * Builds a new array on each call, so a caller can modify the result without affecting later
     * calls.
     */
    public String[] getNames() {
        return new String[]{"电视机顶盒", "电视", "空调", "投影仪", "风扇", "自定义电器","敬请期待"};
    }

    public void setNames(String[] names) {
        this.names = names;
    }

    public int[] getImgs() {
        return new int[]{
                R.drawable.selector_btn_top_box, R.drawable.selector_btn_tv, R.drawable.selector_btn_airconditioner, R.drawable.selector_btn_projector, R.drawable.selector_btn_fan, R.drawable.selector_btn_menus,R.drawable.selector_btn_dvd};

    }

    /**
     * Must keep the same length and order as getNames and getImgs, or labels and type codes will
     * no longer line up.
     */
    public int[] getTids() {
        return new int[]{YKModel.TID_TV_BOX, YKModel.TID_TV, YKModel.TID_AIR, YKModel.TID_PROJECTOR, YKModel.TID_FAN, YKModel.CUSTOM, YKModel.TID_NEXT_TYPE};
    }

    public void setTids(int[] tids) {
        this.tids = tids;
    }
}
