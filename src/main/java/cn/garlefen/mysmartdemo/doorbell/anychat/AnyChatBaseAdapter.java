/*
 * Base AnyChat event listener. Every callback only writes a Timber log line, except login. A login
 * with error code 0 stores the assigned user id in the static DoorBellControlCenter.mSelfUserId.
 * Any other login code shows the login-error toast using the context given at construction.
 * Subclasses extend this class and override the callbacks they need to act on.
 */
package cn.garlefen.mysmartdemo.doorbell.anychat;

import android.content.Context;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.control.DoorBellControlCenter;
import cn.garlefen.mysmartdemo.util.ToastUtil;

import com.bairuitech.anychat.AnyChatBaseEvent;

import timber.log.Timber;

/**
 * AnyChat事件适配基类
 */
public abstract class AnyChatBaseAdapter implements AnyChatBaseEvent {
    /**
     * Context used only to load the login-error string and show the toast.
     */
    private Context mContext;

    public AnyChatBaseAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public void OnAnyChatConnectMessage(boolean bSuccess) {
        Timber.i("-----OnAnyChatConnectMessage");
    }

    @Override
    public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
        Timber.i( "------OnAnyChatLoginMessage");
        // Code 0 is the only value handled as success; any other code leaves mSelfUserId
        // unchanged.
        if (dwErrorCode == 0) {
            Timber.i("anychat登录成功！客户端dwUserId:" + dwUserId);
            DoorBellControlCenter.mSelfUserId = dwUserId;
        } else {
            ToastUtil.showToast(mContext, mContext.getString(R.string.login_error));
        }
    }

    @Override
    public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
        Timber.i( "-----OnAnyChatEnterRoomMessage");
    }

    @Override
    public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {
        Timber.i("-----OnAnyChatOnlineUserMessage");
    }

    @Override
    public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
        Timber.i( "OnAnyChatUserAtRoomMessage");
    }

    @Override
    public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
        Timber.i( "------OnAnyChatLinkCloseMessage" + dwErrorCode);
    }
}
