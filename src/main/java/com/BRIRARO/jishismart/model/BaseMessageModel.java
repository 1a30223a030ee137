/*
 * Abstract base that gives message models a type code and an ID; subclasses set their own type.
 */
package com.BRIRARO.jishismart.model;

public abstract class BaseMessageModel {
    /**
     * 信息类型
     */
    public int type;
    /**
     * 信息ID
     */
    public int id;


}
