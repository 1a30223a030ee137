/*
 * Describes one local picture or recording with its selection and download state. It is
 * Parcelable, so the constructor that reads a Parcel and writeToParcel must handle the fields in
 * the same order: filePath, selected, fileType, downloadState, taskId.
 */
package cn.garlefen.mysmartdemo.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 本地图片/录像文件
 */
public class FileBean implements Parcelable {
    private String filePath;
    private boolean selected;
    /**
     * 1表示视频
     */
    private int fileType;
    /**
     * 0未下载，1下载中，2已下载
     */
    private int downloadState;
    private int taskId;

    public FileBean() {
    }

    protected FileBean(Parcel in) {
        filePath = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel.
        selected = in.readByte() != 0;
        fileType = in.readInt();
        downloadState = in.readInt();
        taskId = in.readInt();
    }

    /**
     * CREATOR is the static field Android looks up by name to rebuild instances from a Parcel.
     */
    public static final Creator<FileBean> CREATOR = new Creator<FileBean>() {
        @Override
        public FileBean createFromParcel(Parcel in) {
            return new FileBean(in);
        }

        @Override
        public FileBean[] newArray(int size) {
            return new FileBean[size];
        }
    };

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getFileType() {
        return fileType;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means writing it here and reading it in the Parcel constructor at the
        // same place, or every later field is read wrongly.
        dest.writeString(filePath);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(fileType);
        dest.writeInt(downloadState);
        dest.writeInt(taskId);
    }
}
