/*
 * Message model for an invitation to join a family. The constructor sets type to 0, and all fields
 * are strings reached through getters and setters.
 */
package com.BRIRARO.jishismart.model;

public class InviteMessageModel extends BaseMessageModel {
    private String family_name;
    private String parent_number;
    private String parent_name;
    /**
     * The status is kept as a string, and its values come from the code that fills it.
     */
    private String status;
    /**
     * The time is a string here, unlike the long time stamps in AlertModel and JoinFamilyModel.
     */
    private String time;
    private String parent_head;
    /**
     * Kept as a String, unlike the int IDs in the other models, so callers must convert it where a
     * number is needed.
     */
    private String family_id;

    public InviteMessageModel() {
        // Type 0 marks this message kind; the inherited id stays 0 until a caller sets it.
        type = 0;
    }

    public String getFamily_name() {
        return family_name;
    }

    public void setFamily_name(String family_name) {
        this.family_name = family_name;
    }

    public String getParent_number() {
        return parent_number;
    }

    public void setParent_number(String parent_number) {
        this.parent_number = parent_number;
    }

    public String getParent_name() {
        return parent_name;
    }

    public void setParent_name(String parent_name) {
        this.parent_name = parent_name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getParent_head() {
        return parent_head;
    }

    public void setParent_head(String parent_head) {
        this.parent_head = parent_head;
    }

    public String getFamily_id() {
        return family_id;
    }

    public void setFamily_id(String family_id) {
        this.family_id = family_id;
    }
    
}
