/*
 * Both fields are public and non-final, so callers may change them after construction.
 */
package com.BRIRARO.jishismart.model;

/**
 * 通讯录里的一个联系人
 */
public class ContactModel {
    public String name;
    public String phoneNumber;

    public ContactModel(String name, String phoneNumber) {
        this.name = name;
        this.phoneNumber = phoneNumber;
    }
}
