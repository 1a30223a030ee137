/*
 * Alarm message from the doorbell server; id, title and contents are read for display, and
 * isSelect tracks row selection in the list.
 */
package cn.garlefen.mysmartdemo.bean;

/**
 * 门铃报警消息，字段与服务器一致(删除时整条发回服务器)
 */
public class MsgRecord {
    private int id;
    private String account;
    private String device;
    private String title;
    private String contents;
    private String time;
    /**
     * 界面上的选中状态，不发给服务器
     */
    private transient boolean isSelect;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContents() {
        return contents;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setIsSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }

    @Override
    public String toString() {
        // Includes every server field but not the selection flag.
        return "MsgRecord{id=" + id + ", account='" + account + "', device='" + device + "', title='"
                + title + "', contents='" + contents + "', time='" + time + "'}";
    }
}
