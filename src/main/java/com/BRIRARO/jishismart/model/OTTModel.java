/*
 * Holds a mac, name and id, plus a music list that starts empty.
 */
package com.BRIRARO.jishismart.model;

import java.util.ArrayList;
import java.util.List;

public class OTTModel {
    public String mac;
    public String name;
    public int id;
    public List<MusicModel> music = new ArrayList<>();
}
