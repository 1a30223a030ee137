/*
 * Holds one file transfer task reported by the doorbell: the file name and the task id, read
 * through getTastId.
 */
package cn.garlefen.mysmartdemo.bean;

/**
 * 门铃通过AnyChat发来的文件传输任务，由MediaFile命令解析而来：{"name":"x.mp4","taskId":1}
 */
public class AnyChatTask {
    private String name;
    private int taskId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTastId() {
        return taskId;
    }

    @Override
    public String toString() {
        return "AnyChatTask{name='" + name + "', taskId=" + taskId + "}";
    }
}
