/*
 * A data holder with no logic: the six-argument constructor sets each field, the empty one leaves
 * all null, and the accessors read or write fields without checks.
 */
package com.BRIRARO.jishismart.greendao.model;

/**
 * Holds one YK_INFO row: an infrared hub of a family (yid is its server id). Any field may be null.
 */
public class YKInfo {
    /**
     * Boxed, so it is null until assigned.
     */
    private Long id;
    private String family_id;
    private String yid;
    private String uuid;
    private String name;
    private String mac;

    /**
     * The five trailing parameters are all Strings in field order, so a swapped argument still
     * compiles; match positions to the field list.
     */
    public YKInfo(Long id, String family_id, String yid, String uuid, String name, String mac) {
        this.id = id;
        this.family_id = family_id;
        this.yid = yid;
        this.uuid = uuid;
        this.name = name;
        this.mac = mac;
    }

    public YKInfo() {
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

    public String getYid() {
        return yid;
    }

    public void setYid(String yid) {
        this.yid = yid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
