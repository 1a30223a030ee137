/*
 * A data holder with no logic for one learned remote: the seven-argument constructor fills every
 * field, the empty one leaves them all null, and the accessors read and write fields without
 * checks or conversion.
 */
package com.BRIRARO.jishismart.greendao.model;

/**
 * Holds one IR_INFO row: a remote learned under a hub; yid holds the owning hub's uuid. Any field may be null.
 */
public class IRInfo {
    /**
     * Boxed Long, null until assigned.
     */
    private Long id;
    private String yid;
    private String iid;
    private String name;
    /**
     * code, type and version are all Strings, so any numeric meaning they carry is parsed by
     * callers; this class stores them as given.
     */
    private String code;
    private String type;
    private String version;

    /**
     * The six String arguments follow field order, so swapping two compiles silently; check
     * positions when editing a call.
     */
    public IRInfo(Long id, String yid, String iid, String name, String code, String type, String version) {
        this.id = id;
        this.yid = yid;
        this.iid = iid;
        this.name = name;
        this.code = code;
        this.type = type;
        this.version = version;
    }

    public IRInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getYid() {
        return yid;
    }

    public void setYid(String yid) {
        this.yid = yid;
    }

    public String getIid() {
        return iid;
    }

    public void setIid(String iid) {
        this.iid = iid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
