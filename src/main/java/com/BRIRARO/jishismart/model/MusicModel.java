/*
 * Id, title and singer are fixed by the constructor and have no setters; only status changes
 * afterwards, starting at 0.
 */
package com.BRIRARO.jishismart.model;

/**
 * OTT 上的一首背景音乐。status: 0 空闲, 1 播放, 2 暂停, 3 停止
 */
public class MusicModel {
    private int id;
    private String title;
    private String singer;
    /**
     * A plain int with no range check, so values outside 0 to 3 are stored as given.
     */
    private int status;

    public MusicModel(int id, String title, String singer) {
        this.id = id;
        this.title = title;
        this.singer = singer;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSinger() {
        return singer;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
