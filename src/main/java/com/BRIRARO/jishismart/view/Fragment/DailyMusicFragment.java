/*
 * Plays the presenter's music list through MusicService and drives the light group from the
 * playing audio. Tapping a list item or play starts and binds the service with a position and the
 * whole list. Once bound, onServiceConnected keeps the service reference and starts a thread that
 * posts to mhandler once a second to update the seek bar and elapsed time. It also attaches a
 * Visualizer whose FFT callback picks colours. Apart from play, the buttons do nothing until the
 * service is bound, and they set its ispalying, isagin and israndom fields directly; onDestroy
 * tears all of this down.
 */
package com.BRIRARO.jishismart.view.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.BRIRARO.jishismart.MusicService;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.LightMusicModel;
import com.BRIRARO.jishismart.util.Manager.LightManager;
import com.BRIRARO.jishismart.view.Activity.DailyControlActivity;
import com.gartalin.mesh.IotApplication;

import java.io.Serializable;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class DailyMusicFragment extends Fragment {
    private View v;
    private ListView music_list;
    private Button music_back, music_play, music_next, music_agin, music_random, music_stop;
    private TextView music_title, music_start_time, music_end_time;
    private SeekBar music_seek;
    private DailyControlActivity dailyControlActivity;
    private List<LightMusicModel> musicModelList = new ArrayList<>();
    /**
     * Formats a millisecond count as minutes and seconds from the raw value, with no time zone
     * applied: 125000 gives 125 s, shown as "02:05". Numbers passed to format reach this override
     * as a Date.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("mm:ss") {
        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            long seconds = date.getTime() / 1000;
            return toAppendTo.append(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        }
    };
    private Thread musicThread;
    /**
     * Keeps the progress thread looping. It is set on connect and cleared in onDestroy.
     */
    private boolean flag;
    public MusicService musicService;
    private Intent intent;
    private Visualizer vis;
    /**
     * Sum of the bytes of the current FFT capture; oldresult holds the previous capture's sum.
     */
    private int result;
    private int oldresult;
    /**
     * Last random colour; brightness-only changes are applied to this colour.
     */
    private int startcolor = 0xffcce7e0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a DailyControlActivity. initView reads the presenter from it, and it
        // starts and binds the service.
        dailyControlActivity = (DailyControlActivity) activity;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.light_music, container, false);
        // Depends on dailyControlActivity, which onAttach sets before onCreateView runs.
        initView();
        initLisntern();
        return v;
    }

    public void initView() {
        music_list = (ListView) v.findViewById(R.id.music_list);
        music_back = (Button) v.findViewById(R.id.music_back);
        music_play = (Button) v.findViewById(R.id.music_play);
        music_next = (Button) v.findViewById(R.id.music_next);
        music_agin = (Button) v.findViewById(R.id.music_agin);
        music_random = (Button) v.findViewById(R.id.music_random);
        music_stop = (Button) v.findViewById(R.id.music_stop);
        music_title = (TextView) v.findViewById(R.id.music_title);
        music_start_time = (TextView) v.findViewById(R.id.music_start_time);
        music_end_time = (TextView) v.findViewById(R.id.music_end_time);
        music_seek = (SeekBar) v.findViewById(R.id.music_seek);
        // This list is indexed both by tapped rows and by musicService.posintion, so both must
        // refer to the same ordering.
        musicModelList = dailyControlActivity.getPresenter().getMusic();
        // The "title" and "Artist" keys of the presenter's maps fill the two text views of each
        // row.
        SimpleAdapter simpleAdapter = new SimpleAdapter(dailyControlActivity, dailyControlActivity.getPresenter().setListAdpter(musicModelList),
                R.layout.light_music_item, new String[]{"title", "Artist"}, new int[]{R.id.light_music_title_tv, R.id.light_music_singer_tv});
        music_list.setAdapter(simpleAdapter);
        music_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Title and total length are shown at once, before the service has started.
                setMusicTitle(musicModelList.get(position).getTitle());
                music_end_time.setText(formatter.format(musicModelList.get(position).getDuration()));
                startService(position);
            }
        });
    }

    public void startService(int position) {
        // A new intent is built on each call and kept, so onDestroy stops the service with the
        // last one sent.
        intent = new Intent(dailyControlActivity, MusicService.class);
        intent.putExtra("position", position);
        // The list goes whole to the service. The cast needs its runtime type to be Serializable,
        // or it throws ClassCastException.
        intent.putExtra("musicList", (Serializable) musicModelList);
        dailyControlActivity.startService(intent);
        // Started as well as bound, so the service runs apart from the binding. onServiceConnected
        // fires once the bind completes.
        dailyControlActivity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        music_play.setBackgroundResource(R.mipmap.music_pause);
    }

    public void initLisntern() {
        music_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(musicService!=null) {
                    musicService.back();
                    musicService.ispalying = true;
                    music_play.setBackgroundResource(R.mipmap.music_pause);
                    // The end time is read after back() so it reflects the position the service
                    // moved to.
                    music_end_time.setText(formatter.format(musicModelList.get(musicService.posintion).getDuration()));
                }
            }
        });
        music_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicService == null) {
                    // With no service yet, play starts from the first track, and does nothing on
                    // an empty list.
                    if(musicModelList.size()>0) {
                        setMusicTitle(musicModelList.get(0).getTitle());
                        music_end_time.setText(formatter.format(musicModelList.get(0).getDuration()));
                        startService(0);
                    }
                } else {
                    if (musicService.ispalying) {
                        musicService.ispalying = false;
                        music_play.setBackgroundResource(R.mipmap.music_play);
                        musicService.pause();
                        // Pausing also resets the lights to the default colour, as stop does.
                        IotApplication.getInstance().setColor(LightManager.getLightManager().getGroupId(), 0xffcce7e0, null);
                    } else {
                        // Resuming re-sends the start intent with the service's current position
                        // instead of calling a resume method.
                        startService(musicService.posintion);
                        musicService.ispalying = true;
                        music_play.setBackgroundResource(R.mipmap.music_pause);
                        setMusicTitle(musicModelList.get(musicService.posintion).getTitle());
                        music_end_time.setText(formatter.format(musicModelList.get(musicService.posintion).getDuration()));
                    }
                }
            }
        });
        music_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicService != null) {
                    musicService.next();
                    musicService.ispalying = true;
                    music_play.setBackgroundResource(R.mipmap.music_pause);
                    music_end_time.setText(formatter.format(musicModelList.get(musicService.posintion).getDuration()));
                }
            }
        });
        music_agin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicService != null) {
                    // Repeat and random are mutually exclusive: turning one on turns the other
                    // off, while turning one off leaves the other alone.
                    if (musicService.isagin) {
                        musicService.isagin = false;
                        music_agin.setBackgroundResource(R.mipmap.music_agin);
                    } else {
                        musicService.isagin = true;
                        music_agin.setBackgroundResource(R.mipmap.music_agin_pressed);
                        musicService.israndom = false;
                        music_random.setBackgroundResource(R.mipmap.music_random);
                    }
                }
            }
        });
        music_random.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicService != null) {
                    if (musicService.israndom) {
                        musicService.israndom = false;
                        music_random.setBackgroundResource(R.mipmap.music_random);
                    } else {
                        musicService.israndom = true;
                        music_random.setBackgroundResource(R.mipmap.music_random_pressed);
                        musicService.isagin = false;
                        music_agin.setBackgroundResource(R.mipmap.music_agin);
                    }
                }
            }
        });
        music_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicService != null) {
                    musicService.stop();
                    musicService.ispalying = false;
                    music_start_time.setText("00:00");
                    music_play.setBackgroundResource(R.mipmap.music_play);
                    music_seek.setProgress(0);
                    IotApplication.getInstance().setColor(LightManager.getLightManager().getGroupId(), 0xffcce7e0, null);
                }
            }
        });
        music_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (musicService != null) {
                    // Seeking works only while playing. Progress 50 of 100 on a 200000 ms track
                    // seeks to 50*200000/100 = 100000 ms.
                    if (musicService.mediaPlayer.isPlaying()) {
                        musicService.mediaPlayer.seekTo(seekBar.getProgress() * musicService.mediaPlayer.getDuration() / seekBar.getMax());
                    }
                }
            }
        });
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Set before the progress thread starts, or its loop would end at once.
            flag = true;
            musicService = ((MusicService.MusicBinder) service).getService();
            // Registers this fragment with the service.
            musicService.setFragment(DailyMusicFragment.this);
            startProgressUpdate();
            startvislistern();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    public void startvislistern() {
        // Attaches to the player's audio session, so the service's mediaPlayer must exist by the
        // time the bind completes.
        vis = new Visualizer(musicService.mediaPlayer.getAudioSessionId());
        // Uses the smallest capture size the platform allows.
        vis.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
        // The rate is in millihertz, so 2000 means two captures a second, with waveform data off
        // and FFT data on.
        vis.setDataCaptureListener(vislistern, 2000, false, true);
        vis.setEnabled(true);
    }

    public void setMusicTitle(String title) {
        music_title.setText("正在播放：" + title);
    }

    Visualizer.OnDataCaptureListener vislistern = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {

        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            if (musicService != null) {
                if (musicService.ispalying) {
                    result = 0;
                    // Adds the FFT bytes as signed values, so positive and negative entries can
                    // cancel.
                    for (int i1 = 0; i1 < fft.length; i1++) {
                        result = result + fft[i1];
                    }
                    Log.d("fft","result值" + result + "前result值" + oldresult);
                    // A jump of more than 50 picks a new random colour. For example, 120 after 40
                    // (difference 80) changes colour, while 60 after 40 (difference 20) only
                    // changes brightness.
                    if (Math.abs(result - oldresult) > 50) {
                        IotApplication.getInstance().setColor(LightManager.getLightManager().getGroupId(), randomColor(), null);
                    } else {
                        // When two captures in a row sum to zero, an even or odd random number
                        // from 0 to 99 picks a new colour or a brightness change.
                        if (result == 0 && oldresult == 0) {
                            int type = (int) (Math.random() * 100);
                            if (type % 2 == 0) {
                                IotApplication.getInstance().setColor(LightManager.getLightManager().getGroupId(), randomColor(), null);
                            } else {
                                IotApplication.getInstance().setColor(LightManager.getLightManager().getGroupId(), LightManager.getLightManager().getColor(startcolor, (int) (Math.random()*100)), null);
                            }
                        }else{
                            IotApplication.getInstance().setColor(LightManager.getLightManager().getGroupId(), LightManager.getLightManager().getColor(startcolor, (int) (Math.random()*100)), null);
                        }
                    }
                    // Saved only while playing, so the first capture after a pause compares with
                    // the last capture before it.
                    oldresult = result;
                }
            }
        }
    };

    public void startProgressUpdate() {
        musicThread = new Thread(runnable);
        musicThread.start();
    }

    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Posts an empty message each second until onDestroy clears flag.
                while (flag) {
                    mhandler.sendMessage(new Message());
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    public Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (musicService != null) {
                if (musicService.ispalying) {
                    int position = musicService.mediaPlayer.getCurrentPosition();
                    int mMax = musicService.mediaPlayer.getDuration();
                    int sMax = music_seek.getMax();
                    // Scales elapsed time to the bar's range. 30000 ms of a 200000 ms track on a
                    // bar of max 100 gives 15.
                    music_seek.setProgress(position * sMax / mMax);
                    music_start_time.setText(formatter.format(musicService.mediaPlayer.getCurrentPosition()));
                }
            }
        }
    };

    public int randomColor() {
        // Alpha is forced to ff with random RGB. The result is kept in startcolor for later
        // brightness changes.
        int ranColor = 0xff000000 | new Random().nextInt(0x00ffffff);
        startcolor=ranColor;
        return startcolor;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback is stopped only if still playing. The progress loop and the Visualizer are
        // stopped, and the service is stopped, unbound and dropped, in either case.
        if(musicService!=null) {
            if (musicService.ispalying) {
                musicService.stop();
                musicService.ispalying = false;
            }
            flag = false;
            if (vis != null) {
                vis.setEnabled(false);
                vis.release();
            }
            music_seek.setProgress(0);
            // Stops the service with the last intent that startService built.
            musicService.stopService(intent);
            dailyControlActivity.unbindService(serviceConnection);
            musicService = null;
        }
    }
}
