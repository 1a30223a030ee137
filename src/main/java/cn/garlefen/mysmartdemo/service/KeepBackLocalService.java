/*
 * Long-lived service that owns the AnyChat session for the doorbell account. onStartCommand or the
 * binder hands it a DoorBellUser. setDoorBellUser then reuses an existing login or connects and
 * logs in, and mLoggingIn blocks a second attempt until the login result or link-close event
 * arrives. SDK callbacks for login, friend status, video calls and transferred data are
 * rebroadcast as intents with a type extra. An incoming doorbell call opens CallActivity, and
 * received files are moved into FileUtils directories. Login state is held in the shared
 * DoorBellControlCenter.sIsAnychatLogin flag, and mKeepAlive and mBound decide when the service
 * stops itself.
 */
package cn.garlefen.mysmartdemo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import cn.garlefen.mysmartdemo.bean.DoorBellBean;
import cn.garlefen.mysmartdemo.bean.DoorBellUser;
import cn.garlefen.mysmartdemo.control.ControlCenter;
import cn.garlefen.mysmartdemo.control.DoorBellControlCenter;
import cn.garlefen.mysmartdemo.doorbell.CallActivity;
import cn.garlefen.mysmartdemo.doorbell.anychat.AnyChatBaseAdapter;
import cn.garlefen.mysmartdemo.util.FileUtils;
import cn.garlefen.mysmartdemo.util.SharePreUtil;

import com.bairuitech.anychat.AnyChatCoreSDK;
import com.bairuitech.anychat.AnyChatDefine;
import com.bairuitech.anychat.AnyChatTransDataEvent;
import com.bairuitech.anychat.AnyChatUserInfoEvent;
import com.bairuitech.anychat.AnyChatVideoCallEvent;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 门铃后台服务：持有AnyChat会话(连接、登录)，把AnyChat事件转成cn.garlefen.eagleking.*广播，
 * 门铃呼叫时打开CallActivity，保存门铃传来的图片/录像。
 * 监听设置界面的保活开关(cn.garlefen.eagleking_service_statu)和注销(cn.garlefen.eagleking_logo_out)。
 */
public class KeepBackLocalService extends Service implements AnyChatTransDataEvent, AnyChatVideoCallEvent, AnyChatUserInfoEvent {
    /**
     * AnyChat服务器端口；主机与门铃服务器(jishismart.bell)相同
     */
    private static final int ANYCHAT_PORT = 8906;
    /**
     * 文件传输的lParam：图片、录像、录像封面；其余为来电抓拍
     */
    private static final int FILE_IMAGE = 10, FILE_VIDEO = 11, FILE_VIDEO_THUMBNAIL = 12;

    /**
     * 最近一次来电抓拍的图片，CallActivity显示后清空
     */
    public static String sTargetPath;

    /**
     * Account used for the AnyChat login and for matching callers in findDoorBell; it is replaced
     * only by a non-null user.
     */
    private DoorBellUser mDoorBellUser;
    private MyReceiver mReceiver;
    private BaseEvent mBaseEvent;
    /**
     * Read from the door_isalive preference at creation and on each keep-alive broadcast. It
     * chooses START_STICKY or START_NOT_STICKY and decides whether unbinding stops the service.
     */
    private boolean mKeepAlive;
    /**
     * 是否有界面绑定着本服务
     */
    private boolean mBound;
    /**
     * 已发出登录，还没有收到结果
     */
    private boolean mLoggingIn;
    private MyBinder mBinder = new MyBinder();

    public class MyBinder extends Binder {
        /**
         * 更新当前门铃用户，未登录AnyChat时用它登录
         */
        public void updateDoorbellUser(DoorBellUser doorBellUser) {
            // Never forces a relogin; if a session already exists, it only refreshes friend data
            // and rebroadcasts the login result.
            setDoorBellUser(doorBellUser, false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mKeepAlive = SharePreUtil.getInstance(this).getBoolean("door_isalive", false);
        mBaseEvent = new BaseEvent(this);
        // Handlers are also set here because login() is skipped when the SDK is already logged in.
        registerEvents();
        mReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter("cn.garlefen.eagleking_service_statu");
        filter.addAction("cn.garlefen.eagleking_logo_out");
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            DoorBellUser user = (DoorBellUser) intent.getSerializableExtra("doorbellUser");
            // firstLogin=false：重新登录以刷新门铃的在线状态
            boolean relogin = !intent.getBooleanExtra("firstLogin", true);
            // A start without a doorbellUser extra reuses the stored user, and if neither exists
            // nothing happens. A null intent, as on a sticky restart, skips this block.
            setDoorBellUser(user != null ? user : mDoorBellUser, relogin);
        }
        // Recomputed on each start, so a change to keep-alive affects later restarts.
        return mKeepAlive ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        mBound = true;
        return mBinder;
    }

    /**
     * 界面都解绑后，没开保活就结束服务
     */
    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;
        if (!mKeepAlive) {
            stopSelf();
        }
        return false;
    }

    /**
     * 服务结束时退出AnyChat登录，不再接收门铃事件
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        AnyChatCoreSDK anyChat = AnyChatCoreSDK.getInstance(this);
        // SDK callbacks are cleared before logging out, so no further events reach this destroyed
        // service.
        anyChat.SetBaseEvent(null);
        anyChat.SetTransDataEvent(null);
        anyChat.SetVideoCallEvent(null);
        anyChat.SetUserInfoEvent(null);
        // Logs out only when the shared flag shows an active session, then resets the flag for
        // other code.
        if (DoorBellControlCenter.sIsAnychatLogin) {
            anyChat.Logout();
            DoorBellControlCenter.sIsAnychatLogin = false;
        }
        super.onDestroy();
    }

    private void setDoorBellUser(DoorBellUser user, boolean relogin) {
        if (user == null) {
            return;
        }
        mDoorBellUser = user;
        // A relogin first ends the current session, so the checks below fall through to login().
        if (relogin && DoorBellControlCenter.sIsAnychatLogin) {
            AnyChatCoreSDK.getInstance(this).Logout();
            DoorBellControlCenter.sIsAnychatLogin = false;
        }
        // When already logged in, the network login is skipped: friend data is fetched for the new
        // user and doorbell_login_result is sent, which carries no error code.
        if (DoorBellControlCenter.sIsAnychatLogin) {
            DoorBellControlCenter.getInstance(this).getFriendDatas(mDoorBellUser);
            sendBroadcast(new Intent("cn.garlefen.eagleking.doorbell_login_result"));
        } else if (!mLoggingIn) {
            login();
        }
    }

    /**
     * 在当前AnyChat实例上注册本服务的事件(注销释放后实例会换成新的)
     */
    private void registerEvents() {
        AnyChatCoreSDK anyChat = AnyChatCoreSDK.getInstance(this);
        anyChat.SetBaseEvent(mBaseEvent);
        anyChat.SetTransDataEvent(this);
        anyChat.SetVideoCallEvent(this);
        anyChat.SetUserInfoEvent(this);
    }

    /**
     * 注册事件后连接并登录
     */
    private void login() {
        registerEvents();
        AnyChatCoreSDK anyChat = AnyChatCoreSDK.getInstance(this);
        // Uri.getHost returns null if the property value has no host part.
        String host = Uri.parse(System.getProperty("jishismart.bell", "http://mysmart.example")).getHost();
        Timber.i("----anychat login " + mDoorBellUser.getAccount() + "@" + host);
        // Marked before Connect. OnAnyChatLoginMessage or OnAnyChatLinkCloseMessage clears it, and
        // it is cleared at once when Login returns nonzero.
        mLoggingIn = true;
        anyChat.Connect(host, ANYCHAT_PORT);
        if (anyChat.Login(mDoorBellUser.getAccount(), mDoorBellUser.getPwd()) != 0) {
            mLoggingIn = false;
        }
    }

    /**
     * Linear search of the user's devices by AnyChat id. It returns null when there is no user, no
     * device list or no match, and returns the first match if ids repeat.
     */
    private DoorBellBean findDoorBell(int anychatId) {
        if (mDoorBellUser != null && mDoorBellUser.getUserDevices() != null) {
            for (DoorBellBean doorBell : mDoorBellUser.getUserDevices()) {
                if (doorBell.getDevice_anychat_id() == anychatId) {
                    return doorBell;
                }
            }
        }
        return null;
    }

    private class BaseEvent extends AnyChatBaseAdapter {

        BaseEvent(Context context) {
            super(context);
        }

        @Override
        public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
            super.OnAnyChatLoginMessage(dwUserId, dwErrorCode);
            mLoggingIn = false;
            // Error code 0 is success; any other code leaves the shared flag false, and the
            // broadcast carries the code either way.
            DoorBellControlCenter.sIsAnychatLogin = dwErrorCode == 0;
            if (dwErrorCode == 0) {
                DoorBellControlCenter.getInstance(KeepBackLocalService.this).getFriendDatas(mDoorBellUser);
            }
            Intent intent = new Intent("cn.garlefen.eagleking.login_result_msg");
            intent.putExtra("dwErrorCode", dwErrorCode);
            sendBroadcast(intent);
        }

        @Override
        public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
            super.OnAnyChatLinkCloseMessage(dwErrorCode);
            mLoggingIn = false;
            // A closed link ends the session, so the next setDoorBellUser logs in again.
            DoorBellControlCenter.sIsAnychatLogin = false;
        }
    }

    // ---------- 好友(门铃)状态 ----------

    @Override
    public void OnAnyChatUserInfoUpdate(int dwUserId, int dwType) {
        // dwType is not forwarded; receivers only learn which user changed.
        sendUserInfoEvent("type_anychat_user_info_update", dwUserId);
    }

    @Override
    public void OnAnyChatFriendStatus(int dwUserId, int dwStatus) {
        sendUserInfoEvent("type_anychat_friend_status", dwUserId);
    }

    /**
     * Both user-info callbacks share one action, and receivers tell them apart by the type extra.
     */
    private void sendUserInfoEvent(String type, int dwUserId) {
        Intent intent = new Intent("cn.garlefen.eagleking.user_info_event");
        intent.putExtra("type", type);
        intent.putExtra("dwUserId", dwUserId);
        sendBroadcast(intent);
    }

    // ---------- 视频呼叫 ----------

    @Override
    public void OnAnyChatVideoCallEvent(int dwEventType, int dwUserId, int dwErrorCode, int dwFlags, int dwParam, String userStr) {
        String type;
        // Maps the four known SDK event types to type strings; any other type is dropped without a
        // broadcast.
        switch (dwEventType) {
            case AnyChatDefine.BRAC_VIDEOCALL_EVENT_REQUEST:
                type = "type_brac_videocall_event_request";
                break;
            case AnyChatDefine.BRAC_VIDEOCALL_EVENT_REPLY:
                type = "type_brac_videocall_event_reply";
                break;
            case AnyChatDefine.BRAC_VIDEOCALL_EVENT_START:
                type = "type_brac_videocall_event_start";
                break;
            case AnyChatDefine.BRAC_VIDEOCALL_EVENT_FINISH:
                type = "type_brac_videocall_event_finish";
                break;
            default:
                return;
        }
        Intent intent = new Intent("cn.garlefen.eagleking.video_call_event");
        intent.putExtra("type", type);
        intent.putExtra("dwUserId", dwUserId);
        intent.putExtra("dwErrorCode", dwErrorCode);
        intent.putExtra("dwFlags", dwFlags);
        intent.putExtra("dwParam", dwParam);
        intent.putExtra("userStr", userStr);
        sendBroadcast(intent);
        // A request opens CallActivity only while no call is active; the broadcast above is sent
        // either way.
        if (dwEventType == AnyChatDefine.BRAC_VIDEOCALL_EVENT_REQUEST && !DoorBellControlCenter.sIsCalling) {
            //门铃呼叫：打开来电界面，userStr为触发来源
            DoorBellBean doorBell = findDoorBell(dwUserId);
            // Requests from ids that are not among the user's doorbells are only broadcast.
            // Marking the device online changes the bean held in mDoorBellUser.
            if (doorBell != null) {
                doorBell.setIsOnLine(1);
                Intent callIntent = new Intent(this, CallActivity.class);
                // Needed to start an activity from a service context.
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.putExtra("doorBell", doorBell);
                callIntent.putExtra("trigger", userStr);
                startActivity(callIntent);
            }
        }
    }

    // ---------- 透明通道与文件 ----------

    @Override
    public void OnAnyChatTransFile(int dwUserid, String FileName, String TempFilePath, int dwFileLength, int wParam, int lParam, int dwTaskId) {
        Timber.i("----OnAnyChatTransFile:" + FileName + " lParam:" + lParam + " " + TempFilePath);
        FileUtils utils = FileUtils.getInstance();
        String dir;
        // Chooses the destination by lParam. For example, lParam 10 from user 123 goes to
        // doorbell/media/img/123 and lParam 12 goes to doorbell/media/video/123. Each directory is
        // null when no SD card is mounted, and the temp path is then kept.
        switch (lParam) {
            case FILE_IMAGE:
                dir = utils.getMediaImgSrc() == null ? null : utils.getMediaImgSrc() + File.separator + dwUserid;
                break;
            case FILE_VIDEO_THUMBNAIL:
                dir = utils.getMediaVideoSrc() == null ? null : utils.getMediaVideoSrc() + File.separator + dwUserid;
                break;
            case FILE_VIDEO:
                //录像放到temp目录，下载完成时由录像列表移到门铃的录像目录
                dir = utils.getSDCardPath() == null ? null : utils.getSDCardPath() + "temp";
                break;
            default:
                //来电抓拍，按日期存放
                dir = utils.getBaseRecordFileSrc() == null ? null : utils.getBaseRecordFileSrc() + File.separator
                        + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
                break;
        }
        String targetPath = TempFilePath;
        if (dir != null) {
            // Only the name part of FileName is kept, so any directories in it are dropped.
            File target = new File(dir, new File(FileName).getName());
            // No move happens when the temp file already sits at the target. If the move fails, a
            // target file that already exists is still reported; otherwise the temp path is
            // broadcast.
            if (!target.getAbsolutePath().equals(new File(TempFilePath).getAbsolutePath())
                    && utils.moveFile(TempFilePath, target.getAbsolutePath())) {
                targetPath = target.getAbsolutePath();
            } else if (target.exists()) {
                targetPath = target.getAbsolutePath();
            }
        }
        // Only the snapshot case, any lParam other than 10, 11 or 12, updates sTargetPath.
        if (lParam != FILE_IMAGE && lParam != FILE_VIDEO && lParam != FILE_VIDEO_THUMBNAIL) {
            sTargetPath = targetPath;
        }
        Intent intent = new Intent("cn.garlefen.eagleking.trans_data_event");
        intent.putExtra("type", "type_anychat_trans_file");
        intent.putExtra("targetPath", targetPath);
        intent.putExtra("dwUserid", dwUserid);
        intent.putExtra("lParam", lParam);
        sendBroadcast(intent);
    }

    @Override
    public void OnAnyChatTransBuffer(int dwUserid, byte[] lpBuf, int dwLen) {
        // Decodes exactly dwLen bytes as UTF-8, so any bytes past dwLen in the buffer are ignored.
        String result = new String(lpBuf, 0, dwLen, Charset.forName("UTF-8"));
        Timber.i("----OnAnyChatTransBuffer:" + dwUserid + " " + result);
        Intent intent = new Intent("cn.garlefen.eagleking.trans_data_event");
        intent.putExtra("type", "type_anychat_trans_buffer");
        intent.putExtra("dwUserid", dwUserid);
        intent.putExtra("result", result);
        // type2 holds the command type from getCommandType, so receivers can route a reply without
        // parsing it again.
        intent.putExtra("type2", getCommandType(result));
        sendBroadcast(intent);
    }

    /**
     * 门铃回复{"command":{"type":"VideoNames",...}}中的type；其它回复(如设备号、"13")为null
     */
    private String getCommandType(String result) {
        try {
            JSONObject command = new JSONObject(result).optJSONObject("command");
            // optString with a null fallback returns null when the command object has no type key.
            return command == null ? null : command.optString("type", null);
        } catch (JSONException e) {
            return null;
        }
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cn.garlefen.eagleking_service_statu".equals(intent.getAction())) {
                //保活开关：关闭后没有界面绑定时结束服务
                mKeepAlive = SharePreUtil.getInstance(context).getBoolean("door_isalive", false);
                Timber.i("----door_isalive:" + mKeepAlive);
                // Keep-alive is reread from preferences, not from the intent. Turning it on never
                // stops the service, and while a UI is bound the stop waits for onUnbind.
                if (!mKeepAlive && !mBound) {
                    stopSelf();
                }
            } else if ("cn.garlefen.eagleking_logo_out".equals(intent.getAction())) {
                //APP注销：退出AnyChat并结束服务
                ControlCenter.release(context);
                // The service is destroyed only after any bound clients also unbind; onDestroy
                // then clears callbacks and logs out if sIsAnychatLogin is still true.
                stopSelf();
            }
        }
    }
}
