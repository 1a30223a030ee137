/*
 * Bound or started service that plays a list of LightMusicModel tracks with one MediaPlayer,
 * starting at the track named by the intent extras "musicList" and "position". play restarts the
 * player on path and, when a track ends, repeats it, picks a random one or advances, depending on
 * isagin and israndom. next, back and random change posintion and path, push the title to the
 * fragment given to setFragment, then call play, so setFragment must come before them, including
 * the automatic advance after a track ends.
 */
package com.BRIRARO.jishismart;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.IBinder;

import com.BRIRARO.jishismart.model.LightMusicModel;
import com.BRIRARO.jishismart.view.Fragment.DailyMusicFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MusicService extends Service {


    public MediaPlayer mediaPlayer = new MediaPlayer();
    private int oldresult;
    private int result;
    private DailyMusicFragment dFragment;
    private String path;

    private List<LightMusicModel> musicModelList = new ArrayList<>();

    public int posintion;
    private Visualizer vis;
    public boolean isagin = false;
    public boolean israndom = false;
    public boolean ispalying = false;

    /**
     * 播放
     */
    public void play() {
        try {
            // reset returns the player to idle so setDataSource can take a new track; prepare
            // blocks until the file is ready.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare(); // 准备播放
            mediaPlayer.start();

            ispalying = true;
            mediaPlayer.setOnCompletionListener(//设置音乐播放完成时的监听器
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Repeat wins over random: with both isagin and israndom true the same
                            // track plays again.
                            if (isagin)
                                play();
                            else {
                                if (israndom)
                                    random();
                                else
                                    next();
                            }
                        }
                    });
        } catch (Exception e) {
            // Any failure, e.g. an unreadable path, is only printed and leaves ispalying as it
            // was.
            e.printStackTrace();
        }

    }

    /**
     * 暂停
     */
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * 随机
     */
    public void random() {
        // Math.random() is below 1, so the index stays in 0..size-1; with 5 tracks, 0.99 gives 4.
        posintion = (int) (Math.random() * musicModelList.size());
        path = musicModelList.get(posintion).getPath();
        dFragment.setMusicTitle(musicModelList.get(posintion).getTitle());
        play();
    }

    /**
     * 下一首
     */
    public void next() {
        // Wraps around: with 3 tracks, position 2 goes to 0.
        posintion = (posintion == musicModelList.size() - 1) ? 0 : posintion + 1;
        path = musicModelList.get(posintion).getPath();
        dFragment.setMusicTitle(musicModelList.get(posintion).getTitle());
        play();
    }

    /**
     * 上一首
     */
    public void back() {
        // Wraps the other way: position 0 goes to size-1.
        posintion = (posintion == 0) ? (musicModelList.size() - 1) : posintion - 1;
        path = musicModelList.get(posintion).getPath();
        dFragment.setMusicTitle(musicModelList.get(posintion).getTitle());
        play();
    }

    /**
     * 停止
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            try {
                mediaPlayer.prepare(); // 在调用stop后如果需要再次通过start进行播放,需要之前调用prepare函数
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding and starting read the same extras and begin playback at once.
        musicModelList = (List<LightMusicModel>) intent.getSerializableExtra("musicList");
        posintion = intent.getIntExtra("position", 0);
        path = musicModelList.get(posintion).getPath();
        play();
        return new MusicBinder();
    }

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        musicModelList = (List<LightMusicModel>) intent.getSerializableExtra("musicList");
        posintion = intent.getIntExtra("position", 0);
        path = musicModelList.get(posintion).getPath();
        play();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }



    public void setFragment(DailyMusicFragment fragment) {
        this.dFragment = fragment;
    }
}
