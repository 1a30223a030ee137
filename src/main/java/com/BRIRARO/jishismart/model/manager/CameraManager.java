/*
 * Looks up cameras by id across every room of the family that FamilyManager reports as current,
 * and uses that to update online flags, request alarm snapshots through the P2P handler and poll
 * the online status of all cameras. Each call walks the room and camera lists again, so results
 * follow whichever family is current at call time. Alarm images go into a directory picked by
 * getDownloadDir, which prefers external storage and falls back to the current activity's cache.
 * The file name is built from the alarm id.
 */
package com.BRIRARO.jishismart.model.manager;

import android.os.Environment;

import com.BRIRARO.jishismart.model.CameraModel;
import com.BRIRARO.jishismart.model.RoomModel;
import com.BRIRARO.jishismart.util.Manager.ActivityManager;
import com.p2p.core.P2PHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraManager {

    /**
     * Volatile so that the double-checked locking in getCameraManager publishes a fully
     * constructed instance.
     */
    private static volatile CameraManager cameraManager;

    public static CameraManager getCameraManager() {
        if (null == cameraManager) {
            synchronized (CameraManager.class) {
                if (null == cameraManager) {
                    cameraManager = new CameraManager();
                }
            }
        }
        return cameraManager;
    }


    /**
     * Sets the online flag on a matching camera; the break leaves only the inner loop, so scanning
     * goes on in later rooms, and no match leaves every camera unchanged.
     */
    public void setCameraOnline(int cameraId, int online) {

        for (RoomModel room : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            for (CameraModel temp : room.cameras) {
                if (temp.cameraId == cameraId) {
                    temp.online = online;
                    break;
                }
            }
        }

    }

    /**
     * Returns true once a download request has been issued for the first camera with this id, and
     * false when no room holds such a camera.
     */
    public boolean getAlarmImage(int cameraId, String image, String alarmId) {
        for (RoomModel room : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
            for (CameraModel camera : room.cameras) {
                if (camera.cameraId == cameraId) {
                    // The camera password passes through EntryPassword before the request; with
                    // alarmId "42" and external storage mounted, the target becomes
                    // "<external>/JSHouse/AlarmImage/42.jpg".
                    P2PHandler.getInstance().GetAllarmImage(String.valueOf(cameraId), P2PHandler.getInstance().EntryPassword(camera.password), image, getDownloadDir() + getImageName(alarmId));
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Builds the alarm image folder, creating missing levels along the way, and returns its path
     * without a trailing slash, or an empty string when storage is not mounted and there is no
     * current activity.
     */
    public String getDownloadDir() {

        String alarmImageDir = "";

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String v_sdcardPath = Environment.getExternalStorageDirectory()
                    .getPath() + "/JSHouse";
            File v_checkSDCard = new File(v_sdcardPath);
            // mkdir creates only one level, so JSHouse has to exist before AlarmImage is created
            // inside it.
            if (!v_checkSDCard.exists()) {
                v_checkSDCard.mkdir();
            }
            String v_sdpicturePath = v_sdcardPath + "/AlarmImage";
            File v_checkPictureDIR = new File(v_sdpicturePath);
            if (!v_checkPictureDIR.exists()) {
                v_checkPictureDIR.mkdir();
            }
            alarmImageDir = v_sdpicturePath;
        } else {
            // No external storage: fall back to the current activity's cache directory
            if (ActivityManager.getActivityManager().getCurrentActivity() != null) {
                String path = ActivityManager.getActivityManager().getCurrentActivity().getCacheDir().getAbsolutePath() + "/JSHouse";
                File v_checkSDCard = new File(path);
                if (!v_checkSDCard.exists()) {
                    v_checkSDCard.mkdir();
                }
                String v_sdpicturePath = path + "/AlarmImage";
                File v_checkPictureDIR = new File(v_sdpicturePath);
                if (!v_checkPictureDIR.exists()) {
                    v_checkPictureDIR.mkdir();
                }
                alarmImageDir = v_sdpicturePath;
            }
        }
        return alarmImageDir;
    }

    /**
     * Adds the leading slash and extension, so "42" becomes "/42.jpg", ready to append to
     * getDownloadDir's result.
     */
    private String getImageName(String imageName) {
        String path = "/" + imageName + ".jpg";
        return path;
    }

    /**
     * Returns the first camera with a matching id in room order, or null when there is no current
     * family or no match.
     */
    public CameraModel getCamera(int cameraId) {
        if (FamilyManager.getFamilyManager().getCurrentFamily() != null) {
            for (RoomModel room : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
                for (CameraModel temp : room.cameras) {
                    if (temp.cameraId == cameraId) {
                        return temp;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Gathers every camera id of the current family as a string and asks the P2P handler for their
     * status in one batch.
     */
    public void getAllCameraOnlineStatus() {
        if (FamilyManager.getFamilyManager().getCurrentFamily() != null) {
            List<String> listCameraId = new ArrayList<>();
            RoomModel room = null;
            for (RoomModel temp : FamilyManager.getFamilyManager().getCurrentFamily().rooms) {
                room = temp;
                for (CameraModel cameraModel : room.cameras) {
                    listCameraId.add(String.valueOf(cameraModel.cameraId));
                }
            }
            // The status request is skipped entirely when the family has no cameras.
            if (!listCameraId.isEmpty()) {
                String[] cameraId = listCameraId.toArray(new String[listCameraId.size()]);
                P2PHandler.getInstance().getFriendStatus(cameraId, 1);
            }
        }
    }
}
