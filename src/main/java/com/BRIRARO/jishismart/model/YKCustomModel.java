/*
 * A mutable key record filled through setters; all three fields are Strings, so the marker id is
 * the text "-1", not a number.
 */
package com.BRIRARO.jishismart.model;

/**
 * 一个学习到的自定义按键；id 为 "-1" 的是“添加”按钮
 */
public class YKCustomModel {
    private String id;
    private String keyName;
    private String code;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
