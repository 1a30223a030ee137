/*
 * Plain holder for one family member's login name, nickname, user ID and status.
 */
package com.BRIRARO.jishismart.model;

public class ChildModel {
    public String username;
    public String name;//家庭用户昵称
    public int uid; //家庭用户ID
    public int userStatus; //用户状态
}
