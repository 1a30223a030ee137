/*
 * Screen for an ongoing doorbell video session, opened by
 * DoorBellControlCenter.videoCall_SessionStart with the doorbell and room id as extras. init shows
 * the doorbell name and its video, wires the hang-up button, and registers a receiver that ends
 * the session when a finish event is broadcast; onDestroy unregisters it.
 */
package cn.garlefen.mysmartdemo.doorbell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bairuitech.anychat.AnyChatCoreSDK;

import cn.garlefen.mysmartdemo.R;
import cn.garlefen.mysmartdemo.activity.BaseActivity;
import cn.garlefen.mysmartdemo.bean.DoorBellBean;
import cn.garlefen.mysmartdemo.control.DoorBellControlCenter;

import timber.log.Timber;

/**
 * 门铃视频会话界面：门铃名、门铃视频、挂断；门铃结束会话时关闭
 */
public class VideoSessionActivity extends BaseActivity {
    private DoorBellControlCenter mControlCenter;
    private DoorBellBean mDoorBell;
    private int mRoomId;
    private MyReceiver mReceiver;

    TextView tv_name;
    ImageView iv_video;

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_session;
    }

    @Override
    protected void init() {
        tv_name = (TextView) findViewById(R.id.tv_name);
        iv_video = (ImageView) findViewById(R.id.iv_video);
        // mControlCenter is assigned further down in init, which runs before any click can reach
        // this listener.
        findViewById(R.id.ibtn_hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //挂断：结束视频会话并离开会话房间
                mControlCenter.finishVideoCall(mDoorBell.getDevice_anychat_id());
                mControlCenter.leaveRoom(mRoomId);
                finish();
            }
        });
        mControlCenter = DoorBellControlCenter.getInstance(this);
        // The "doorBell" extra must be present, since its alias and AnyChat id are used right
        // away.
        mDoorBell = (DoorBellBean) getIntent().getSerializableExtra("doorBell");
        // Defaults to room 0 when the extra is missing.
        mRoomId = getIntent().getIntExtra("roomId", 0);
        tv_name.setText(mDoorBell.getAlias());
        int result = AnyChatCoreSDK.getInstance(this).ShowUserVideo(mDoorBell.getDevice_anychat_id(), iv_video);
        Timber.i("----门铃视频:" + mDoorBell.getDevice_anychat_id() + " result:" + result);
        mReceiver = new MyReceiver();
        // Registered here and unregistered in onDestroy, so events arrive only while this screen
        // exists.
        registerReceiver(mReceiver, new IntentFilter("cn.garlefen.eagleking.video_call_event"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The isFinishing check skips events that arrive after hang-up has already closed the
            // screen. The extras are passed through to VideoCall_SessionEnd, which leaves the room
            // and clears the session.
            if (!isFinishing() && "type_brac_videocall_event_finish".equals(intent.getStringExtra("type"))) {
                //门铃结束了会话
                mControlCenter.VideoCall_SessionEnd(intent.getIntExtra("dwUserId", 0), intent.getIntExtra("dwFlags", 0),
                        intent.getIntExtra("dwParam", 0), intent.getStringExtra("userStr"));
                finish();
            }
        }
    }
}
