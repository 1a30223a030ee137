/*
 * Message carrying a family name; its constructor always sets type to 1.
 */
package com.BRIRARO.jishismart.model;

public class RemoveMessageModel extends BaseMessageModel {
    public String familyName;
    public RemoveMessageModel(int id,String familyName){
        this.id = id;
        this.familyName = familyName;
        this.type = 1;
    }
}
