/*
 * Finds and creates the doorbell storage folders on external storage, and moves received files
 * into them. Each directory getter builds SD root + doorbell + subpath through getDir and creates
 * missing folders. Each returns null when external storage is not mounted, so callers must handle
 * null.
 */
package cn.garlefen.mysmartdemo.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 门铃文件目录：SD卡/doorbell/ 下的抓拍记录、图片与录像；没有SD卡时返回null
 */
public class FileUtils {
    private static final String ROOT_DIR = "doorbell";
    private static FileUtils sInstance;

    private FileUtils() {
    }

    public static FileUtils getInstance() {
        if (sInstance == null) {
            synchronized (FileUtils.class) {
                if (sInstance == null) {
                    sInstance = new FileUtils();
                }
            }
        }
        return sInstance;
    }

    /**
     * SD卡根目录，以分隔符结尾
     */
    public String getSDCardPath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        // Ends with a separator so a name can be appended directly, as getDir does with ROOT_DIR.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    private String getDir(String name) {
        String sdCardPath = getSDCardPath();
        if (sdCardPath == null) {
            return null;
        }
        File dir = new File(sdCardPath + ROOT_DIR + File.separator + name);
        if (!dir.exists()) {
            // The path is returned whether or not mkdirs succeeded.
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 来电抓拍图片目录，其下按日期(yyyyMMdd)分文件夹
     */
    public String getBaseRecordFileSrc() {
        return getDir("record");
    }

    /**
     * 门铃图片目录，其下按设备AnyChat id分文件夹
     */
    public String getMediaImgSrc() {
        return getDir("media" + File.separator + "img");
    }

    /**
     * 门铃录像目录(封面x.jpg与录像x.mp4)，其下按设备AnyChat id分文件夹
     */
    public String getMediaVideoSrc() {
        return getDir("media" + File.separator + "video");
    }

    /**
     * 移动文件，目标目录不存在时先创建；不能直接改名时复制后删除原文件
     */
    public boolean moveFile(String from, String to) {
        File src = new File(from);
        // A missing source returns false and leaves the destination untouched.
        if (!src.exists()) {
            return false;
        }
        File dest = new File(to);
        if (dest.getParentFile() != null && !dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }
        // renameTo works only within one file system; across volumes it returns false and the copy
        // below runs.
        if (src.renameTo(dest)) {
            return true;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int len;
            // Copies in 8 KB chunks; a read or write error returns false and leaves whatever part
            // of the destination was already written.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // After a copy, the result depends on deleting the source; if the delete fails, false is
        // returned even though the copy exists.
        return src.delete();
    }
}
