/*
 * A plain data holder with no logic: the full constructor sets all six fields at once, the empty
 * one leaves them null, and each accessor reads or writes its field unchecked.
 */
package com.BRIRARO.jishismart.greendao.model;

/**
 * Holds one GATEWAY_INFO row: a gateway of a family and its devices, packed by DaoHelper as
 * "name_jshouse_type_jshouse_mac_jshouse_pass&&" per device. Any field may be null.
 */
public class GatewayInfo {
    /**
     * Boxed, so it stays null until set, unlike a primitive long.
     */
    private Long id;
    private String family_id;
    private String name;
    private String gid;
    private String uuid;
    /**
     * One string for all of the gateway's devices; setEquipment stores it as given, so packing and
     * splitting the entries is left to callers and this class never parses it.
     */
    private String equipment;

    public GatewayInfo(Long id, String family_id, String name, String gid, String uuid, String equipment) {
        this.id = id;
        this.family_id = family_id;
        this.name = name;
        this.gid = gid;
        this.uuid = uuid;
        this.equipment = equipment;
    }

    public GatewayInfo() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getEquipment() {
        return equipment;
    }

    public void setEquipment(String equipment) {
        this.equipment = equipment;
    }
}
