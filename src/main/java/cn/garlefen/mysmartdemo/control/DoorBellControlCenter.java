/*
 * Single app-wide entry point for talking to doorbells over the AnyChat SDK. Video calls move
 * through startChat, VideoCall_SessionReply, videoCall_SessionStart, and then VideoCall_SessionEnd
 * or finishVideoCall. Each step sets mSessionUserId so the class knows which doorbell, if any, is
 * in a session. Requests to a doorbell are wrapped as JSON by sendCommand and sent as UTF-8 bytes
 * by sendBuffer, while bind and add-friend requests go out as plain text. The static fields are
 * global flags and a list shared with other screens.
 */
package cn.garlefen.mysmartdemo.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.garlefen.mysmartdemo.bean.DoorBellBean;
import cn.garlefen.mysmartdemo.bean.DoorBellUser;
import cn.garlefen.mysmartdemo.bean.FileBean;
import cn.garlefen.mysmartdemo.doorbell.VideoSessionActivity;

import com.bairuitech.anychat.AnyChatCoreSDK;
import com.bairuitech.anychat.AnyChatDefine;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 门铃的命令端(基于AnyChat)：视频呼叫、好友在线状态、房间、绑定、图片/录像请求。
 * 发给门铃的命令走透明通道：{"command":{"type":"...",...}}，门铃回复同样格式，由KeepBackLocalService广播。
 */
public class DoorBellControlCenter {
    /**
     * AnyChat是否已登录
     */
    public static boolean sIsAnychatLogin = false;
    /**
     * 呼叫界面是否正在显示
     */
    public static boolean sIsCalling = false;
    /**
     * 自己在AnyChat中的用户id，登录成功后设置
     */
    public static int mSelfUserId = -1;
    /**
     * 抓拍记录界面的全部图片(含选中状态)
     */
    public static List<FileBean> sFileBeanList = new ArrayList<>();

    /**
     * 门铃命令类型，回复中的type与之相同
     */
    public static final String CMD_LASTED_PICS_NAMES = "LastedPicsNames";
    public static final String CMD_VIDEO_NAMES = "VideoNames";
    public static final String CMD_VIDEO_THUMBNAIL = "VideoThumbnail";
    public static final String CMD_MEDIA_FILE = "MediaFile";
    public static final String CMD_NEW_IMAGE = "NewImage";
    public static final String CMD_OLD_IMAGE = "OldImage";

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static DoorBellControlCenter sInstance;
    private Context mContext;
    /**
     * 当前视频会话的门铃id，0表示没有会话
     */
    private int mSessionUserId;

    private DoorBellControlCenter(Context context) {
        mContext = context;
    }

    /**
     * 当前的AnyChat实例(注销释放后会换成新的)
     */
    private AnyChatCoreSDK anyChat() {
        // Looked up on each use rather than stored in a field, so calls reach whatever instance
        // getInstance returns at that moment.
        return AnyChatCoreSDK.getInstance(mContext);
    }

    public static DoorBellControlCenter getInstance(Context context) {
        // Double-checked locking builds the instance once; the application context is stored so
        // the singleton does not keep an activity alive.
        if (sInstance == null) {
            synchronized (DoorBellControlCenter.class) {
                if (sInstance == null) {
                    sInstance = new DoorBellControlCenter(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * 向门铃发起视频呼叫
     */
    public int startChat(int userId) {
        Timber.i("----startChat:" + userId);
        // The callee is recorded before the request goes out, so a later reply or start event for
        // this doorbell can be matched to the session.
        mSessionUserId = userId;
        return anyChat().VideoCallControl(AnyChatDefine.BRAC_VIDEOCALL_EVENT_REQUEST, userId, 0, 0, 0, "");
    }

    /**
     * 挂断(或取消)与门铃的视频呼叫
     */
    public int finishVideoCall(int userId) {
        Timber.i("----finishVideoCall:" + userId);
        mSessionUserId = 0;
        return anyChat().VideoCallControl(AnyChatDefine.BRAC_VIDEOCALL_EVENT_FINISH, userId, 0, 0, 0, "");
    }

    /**
     * 门铃回复了呼叫请求；被拒绝、忙线或出错时会话结束
     */
    public void VideoCall_SessionReply(int userId, int errorCode, int flags, int param, String userStr) {
        Timber.i("----VideoCall_SessionReply:" + userId + " errorCode:" + errorCode + " userStr:" + userStr);
        // Only an error for the doorbell currently being called clears the session; a reply with
        // errorCode 0, or one for another user, leaves it unchanged.
        if (errorCode != 0 && mSessionUserId == userId) {
            mSessionUserId = 0;
        }
    }

    /**
     * 会话开始：进入会话房间(dwParam)，打开会话界面
     */
    public void videoCall_SessionStart(Activity activity, DoorBellBean doorBell, int flags, int param, String userStr) {
        Timber.i("----videoCall_SessionStart:" + doorBell + " room:" + param);
        // Without a doorbell there is nothing to show, so the room is not entered and no screen
        // opens.
        if (doorBell == null) {
            return;
        }
        int userId = doorBell.getDevice_anychat_id();
        mSessionUserId = userId;
        // param is the session room id; the same value is passed to VideoSessionActivity as
        // "roomId" so its hang-up button can leave that room.
        anyChat().EnterRoom(param, "");
        Intent intent = new Intent(activity, VideoSessionActivity.class);
        intent.putExtra("doorBell", doorBell);
        intent.putExtra("roomId", param);
        activity.startActivity(intent);
    }

    /**
     * 会话结束：离开会话房间
     */
    public void VideoCall_SessionEnd(int userId, int flags, int param, String userStr) {
        Timber.i("----VideoCall_SessionEnd:" + userId);
        anyChat().LeaveRoom(-1);
        mSessionUserId = 0;
    }

    /**
     * 按AnyChat好友在线状态更新用户各门铃的isOnLine(1在线，0离线)
     */
    public void getFriendDatas(DoorBellUser doorBellUser) {
        if (doorBellUser == null || doorBellUser.getUserDevices() == null) {
            return;
        }
        for (DoorBellBean doorBell : doorBellUser.getUserDevices()) {
            // When AnyChat is not logged in, the friend status is not queried and every device is
            // marked offline. Otherwise only a status of exactly 1 counts as online, so for
            // example 2 becomes 0.
            int status = sIsAnychatLogin ? anyChat().GetFriendStatus(doorBell.getDevice_anychat_id()) : 0;
            doorBell.setIsOnLine(status == 1 ? 1 : 0);
        }
    }

    public int enterRoom(int roomId, String pwd) {
        return anyChat().EnterRoom(roomId, pwd);
    }

    public int leaveRoom(int roomId) {
        return anyChat().LeaveRoom(roomId);
    }

    /**
     * 在绑定房间里查找设备号为deviceNo的门铃，门铃以其设备号回复
     */
    public int bindDevice(String deviceNo) {
        // Sent to user id 0 as plain text, not in the JSON command envelope; for device 123 the
        // text is "bind:123".
        return sendBuffer(0, "bind:" + deviceNo);
    }

    /**
     * 绑定成功后把门铃加为AnyChat好友(与解绑时的"delfriend:"对应)
     */
    public int addFriend(int userId) {
        return sendBuffer(0, "addfriend:" + userId);
    }

    /**
     * 请求门铃抓拍一张新图片(来电触发时)
     */
    public int newImageRequest(int userId) {
        return sendCommand(userId, CMD_NEW_IMAGE, null, null);
    }

    /**
     * 请求门铃最近一次来电的抓拍图片
     */
    public int oldImageRequest(int userId) {
        return sendCommand(userId, CMD_OLD_IMAGE, null, null);
    }

    public int requestLastedPicsNames(int userId) {
        return sendCommand(userId, CMD_LASTED_PICS_NAMES, null, null);
    }

    /**
     * 请求门铃传送一个图片或录像文件
     */
    public int requestMediaFile(int userId, String name) {
        return sendCommand(userId, CMD_MEDIA_FILE, "name", name);
    }

    public int requestVideoNames(int userId) {
        return sendCommand(userId, CMD_VIDEO_NAMES, null, null);
    }

    /**
     * 请求录像的封面图片
     */
    public int requestVideoThumbnail(int userId, String name) {
        return sendCommand(userId, CMD_VIDEO_THUMBNAIL, "name", name);
    }

    /**
     * 终止文件传输
     */
    public int cancelTransTask(int userId, int taskId) {
        return anyChat().CancelTransTask(userId, taskId);
    }

    /**
     * Builds {"command":{"type":type}} and adds one extra field when key is not null; for example,
     * requestMediaFile(5, "a.jpg") sends {"command":{"type":"MediaFile","name":"a.jpg"}} to user
     * 5. A JSON error is logged and reported as -1 without sending.
     */
    private int sendCommand(int userId, String type, String key, Object value) {
        try {
            JSONObject command = new JSONObject();
            command.put("type", type);
            if (key != null) {
                command.put(key, value);
            }
            return sendBuffer(userId, new JSONObject().put("command", command).toString());
        } catch (JSONException e) {
            Timber.e(e, "sendCommand");
            return -1;
        }
    }

    private int sendBuffer(int userId, String text) {
        Timber.i("----TransBuffer to " + userId + ":" + text);
        // The buffer length is counted in UTF-8 bytes, not characters, so a common Chinese
        // character counts as three bytes; the SDK's return code is passed back to the caller.
        byte[] buf = text.getBytes(Charset.forName("UTF-8"));
        return anyChat().TransBuffer(userId, buf, buf.length);
    }
}
