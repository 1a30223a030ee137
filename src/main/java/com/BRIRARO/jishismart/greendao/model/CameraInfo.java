/*
 * A plain data holder with no logic: the full constructor sets all five fields in one call, the
 * empty one leaves them null for the setters, and each accessor reads or writes its field without
 * checks.
 */
package com.BRIRARO.jishismart.greendao.model;

/**
 * Holds one CAMERA_INFO row: a camera of a family (cid is the server camera id). Any field may be null.
 */
public class CameraInfo {
    /**
     * Boxed Long rather than long, so the key can stay null, as it does after the no-argument
     * constructor.
     */
    private Long id;
    private String family_id;
    private String cid;
    private String name;
    private String pass;

    public CameraInfo(Long id, String family_id, String cid, String name, String pass) {
        this.id = id;
        this.family_id = family_id;
        this.cid = cid;
        this.name = name;
        this.pass = pass;
    }

    public CameraInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFamily_id() {
        return family_id;
    }

    public void setFamily_id(String family_id) {
        this.family_id = family_id;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }
}
