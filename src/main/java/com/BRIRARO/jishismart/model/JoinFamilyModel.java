/*
 * Holds one join-family record: the user's ID, username and name, a head number, a status, a long
 * time, and a sent flag.
 */
package com.BRIRARO.jishismart.model;

public class JoinFamilyModel {

    public int id;
    public String username;
    public String name;
    public int head;
    public int status;
    public long time;
    public boolean isSend;

    /**
     * Sets all seven fields once, in declaration order.
     */
    public JoinFamilyModel(int id, String username, String name, int head, int status, long time, boolean isSend) {
        this.id = id;
        this.username = username;
        this.name = name;
        this.head = head;
        this.status = status;
        this.time = time;
        this.isSend = isSend;
    }
}
