/*
 * Plain holder for a scene: its ID, uuid, name, picture number, a selection flag for linkage
 * screens, and two lists that start empty.
 */
package com.BRIRARO.jishismart.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseSceneModel {
    public int id;
    public String uuid;
    public String name;
    public int pic;
    public boolean linkageischeck; //联动选择标志，即是否被选中
    /**
     * Each device entry is an untyped key-value map whose keys are chosen by the code that fills
     * it.
     */
    public ArrayList<HashMap<String, Object>> devices = new ArrayList<>();
    /**
     * Holds whole BaseTimerModel objects, each carrying its own timerID.
     */
    public List<BaseTimerModel> timerId = new ArrayList<>();

    public BaseSceneModel(int id, String uuid, String name, int pic) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.pic = pic;
    }

    public boolean isLinkageischeck() {
        return linkageischeck;
    }

    public void setLinkageischeck(boolean linkageischeck) {
        this.linkageischeck = linkageischeck;
    }
}
