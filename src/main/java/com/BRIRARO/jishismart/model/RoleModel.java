/*
 * Holds a role's profile fields. The constructor sets only id and name, and the ischeck flag
 * starts false and is read and written through its accessor pair.
 */
package com.BRIRARO.jishismart.model;

public class RoleModel {
    public int id;
    public String name;
    public String imgId;
    public String weight;
    public String age;
    public String height;
    public String work;
    public String workId;
    public long time;
    private boolean ischeck;



    public RoleModel(int id,String name){
        this.id=id;
        this.name = name;
    }

    public boolean ischeck() {
        return ischeck;
    }

    public void setIscheck(boolean ischeck) {
        this.ischeck = ischeck;
    }
}
