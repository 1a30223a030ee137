/*
 * Plays back a recorded camera file full screen over the P2P library. onCreate first builds the
 * video view and controls in initP2pView, then reads the camera credentials and file from the
 * launching intent, starts the playback connection and registers for EventBus messages. Connection
 * events and progress reports then arrive on the main thread and update the status text, the
 * overlay and the seek bar. Dragging the seek bar sends a seek command for the same file, and
 * tapping the play area toggles pause and resume. onDestroy unregisters, rejects the P2P session
 * and stops the player.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.util.EventMessage;
import com.BRIRARO.jishismart.util.Manager.ActivityManager;
import com.BRIRARO.jishismart.util.Manager.BroadcastManager;
import com.p2p.core.BasePlayBackActivity;
import com.p2p.core.MediaPlayer;
import com.p2p.core.P2PHandler;
import com.p2p.core.P2PView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayBackActivity extends BasePlayBackActivity{
	private String camera_id;
	private String camera_pass;
	private TextView pre_text;
	private ImageView pre_back;
	/**
	 * True only after a tap on play_back has paused playback. A second tap resumes and clears it,
	 * and so does starting to drag the seek bar.
	 */
	private boolean ispause = false;
	private LinearLayout play_back;
	private ImageView play_back_pause;
	private SeekBar play_bar;
	private TextView play_current_Pos;
	private TextView play_total;
	private int total_length,cur_length;
	private String filename;
	private int file_position;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.layout_playback);
		initP2pView();
		ActivityManager.getActivityManager().addActivity(this);
		Intent intent = getIntent();
		Bundle info = new Bundle();
		// The launching intent must carry a "playData" bundle, because the getString and getInt
		// calls below read from it without a null check.
		info = intent.getBundleExtra("playData");
		camera_id = info.getString("Camera_id");
		camera_pass = info.getString("Camera_pass");
		filename = info.getString("filename");
		// The "disc1/" prefix stays on filename, so the seek command in onProgressChanged sends
		// the prefixed path as its bytes.
		filename = "disc1/" + filename;
		// The extra is treated as one-based and the connect call gets it zero-based: position 1
		// becomes index 0, position 3 becomes 2.
		file_position = info.getInt("position")-1;
		P2PHandler.getInstance().playbackConnect(camera_id, camera_pass,
				filename, file_position,0,0,896, 896,0);

		//事件订阅
		EventBus.getDefault().register(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(EventMessage msg) {
		String action = msg.getAction();

		if(action.equals(BroadcastManager.P2P_ACCEPT)){
			// pre_text is assigned in initP2pView, which runs before EventBus registration, so
			// this guard only matters if the layout lacks the view.
			if (pre_text != null) {
				pre_text.setText(R.string.connect_success);
				P2PHandler.getInstance().openAudioAndStartPlaying(2);
			}

		}else if(action.equals(BroadcastManager.P2P_READY)){
			if (pre_text != null) {
				pre_text.setText(R.string.playing_back);
				pView.sendStartBrod();
				pre_back.setVisibility(View.GONE);
				// The playing-back text is replaced by an empty string right away, so once the
				// stream is ready the status line ends up blank with the overlay image gone.
				pre_text.setText("");
				
			}

		}else if(action.equals(BroadcastManager.P2P_REJECT)) {
			if (pre_text != null) {
				pre_text.setText(R.string.play_fail);
			}

		}else if(action.equals(BroadcastManager.PLAY_BACK)){
			// A missing key falls back to -1, which then becomes the bar's max or progress. With
			// length 300 and currentPos 42, the bar is 42 of 300 and the labels read "42s" and
			// "300s".
			total_length = (int)msg.get("length", -1);
			cur_length = (int)msg.get("currentPos", -1);
			play_bar.setMax(total_length);
			play_bar.setProgress(cur_length);
			play_current_Pos.setText(String.valueOf(cur_length) + "s");
			play_total.setText(String.valueOf(total_length) + "s");
			
		}
	}

	@Override
	protected void onP2PViewSingleTap() {

	}

	private void initP2pView(){

		pView = (P2PView)findViewById(R.id.play_back_view);
		// video and audio channels, record playback mode
		initP2PView(7, 1);
		pView.fullScreen();

		pre_text = (TextView) findViewById(R.id.pre_view);
		pre_back = (ImageView) findViewById(R.id.Wrapper);
		play_back_pause = (ImageView) findViewById(R.id.play_back_pause);
		play_current_Pos = (TextView) findViewById(R.id.currentPos);
		play_total = (TextView) findViewById(R.id.play_total);
		play_bar = (SeekBar) findViewById(R.id.play_progress);
		play_back = (LinearLayout) findViewById(R.id.play_back);
		pre_text.setText("正在连接回放视屏...");

		// The seek listener is attached on a separate thread. Only drags by the user (fromUser)
		// send a seek, so the setProgress calls from PLAY_BACK events do not echo back to the
		// device.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (play_bar != null) {
					
					play_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							ispause = false;
							play_back_pause.setVisibility(View.GONE);
						}
						
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if(fromUser){
								
								play_bar.setProgress(progress);
								// The value sent is the bar's progress, in the same units as the
								// currentPos values the PLAY_BACK events put on the bar.
								MediaPlayer.iRecFilePlayingControl(4, progress, filename.getBytes());
								
							}
						}
					});
				}
					
			}
		}).start();
		
		play_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag and the pause icon change together: a paused state shows the icon and
				// calls pausePlayBack, a resumed state hides it and calls startPlayBack.
				if (ispause) {
					ispause = false;
					play_back_pause.setVisibility(View.GONE);
					startPlayBack();
					
				}else {
					ispause = true;
					play_back_pause.setVisibility(View.VISIBLE);
					pausePlayBack();
				}
			}
		});
		
	}

	@Override
	protected void onGoBack() {

	}

	@Override
	protected void onGoFront() {

	}

	@Override
	protected void onExit() {

	}

	@Override
	protected void onCaptureScreenResult(boolean isSuccess, int prePoint) {
	}

	@Override
	protected void onVideoPTS(long videoPTS) {

	}

	@Override
	public int getActivityInfo_2() {
		return 0;
	}

	@Override
	public void onDestroy() {
		// Unregistering first stops further events from reaching a closing activity. The P2P link
		// and the player are shut down before the base class tears down.
		EventBus.getDefault().unregister(this);
		P2PHandler.getInstance().reject();
		MediaPlayer.getInstance().stop();
		super.onDestroy();
	}
}
