/*
 * A mutable record of one track, filled through setters; being Serializable it can travel in an
 * Intent or Bundle, so every field added must stay serializable.
 */
package com.BRIRARO.jishismart.model;

import java.io.Serializable;

/**
 * 本地的一首歌（来自 MediaStore）
 */
public class LightMusicModel implements Serializable {
    /**
     * A primitive long, so an unset track reads as 0 rather than null.
     */
    private long id;
    private String title;
    private String artist;
    private String path;
    /**
     * duration and size are stored as given; no unit conversion happens here.
     */
    private long duration;
    private long size;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
