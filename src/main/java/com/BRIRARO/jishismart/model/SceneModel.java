/*
 * Public fields are written directly; the two getters only read name and pic, and listBase starts
 * empty, never null.
 */
package com.BRIRARO.jishismart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个场景：同名的各网关场景（BaseSceneModel）合在一起。
 */
public class SceneModel {
    public String name;
    public int pic;
    public List<BaseSceneModel> listBase = new ArrayList<>();
    public boolean ready2Delete;
    public boolean ready2Update;

    public String getName() {
        return name;
    }

    public int getPic() {
        return pic;
    }
}
