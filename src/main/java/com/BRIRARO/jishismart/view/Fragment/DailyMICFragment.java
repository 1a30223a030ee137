/*
 * Drives the light group from microphone loudness. onResume sets isRun, then initView builds an
 * AudioRecord and starts a thread running runnable, and initLinstern wires the controls. The
 * thread turns each buffer into a decibel level and posts a code to mhandler. The handler sends a
 * new random colour, a new brightness of the last colour, or black through IotApplication. A
 * recording thread ends when isRun is cleared or when audioRecord is replaced, and onPause clears
 * isRun and resets the lights to the default colour.
 */
package com.BRIRARO.jishismart.view.Fragment;

import android.app.Fragment;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.util.Manager.LightManager;
import com.BRIRARO.jishismart.view.Activity.MICActivity;
import com.gartalin.mesh.IotApplication;

import java.util.Random;

public class DailyMICFragment extends Fragment {
    private View v;
    private CheckBox mic_open_cb;
    private SeekBar sensitivity_sb;
    private ImageView light_mic_iv;
    private static int SAMPLE_RATE_IN_HZ = 8000;
    private AudioRecord audioRecord;
    private int bufferSize;
    private Thread MICThread;
    private boolean isRun;
    /**
     * Last colour picked by randomColor. Message code 1 varies the brightness of this colour, and
     * it starts at the same value onPause restores.
     */
    private int startcolor = 0xffcce7e0;
    private int[] level={8,7,6,5,4,3,2,1};//通过检测一些值得到的值的档次
    private int onelevel=2;
    /**
     * Decibels above 42 that a reading must reach before any colour or brightness message is sent.
     * onStopTrackingTouch sets it to onelevel times an entry of level, so it ranges from 2 to 16.
     */
    private int currentlevel=8;
    /**
     * Previous reading, compared with the current one to choose between a new colour and a
     * brightness change.
     */
    private double oldvolume = 0;
    private int currentcolor = 0;// 0-彩色 1-黑色

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_mic, container, false);
        return v;
    }

    public void initView() {
        mic_open_cb = (CheckBox) v.findViewById(R.id.mic_open_cb);
        sensitivity_sb = (SeekBar) v.findViewById(R.id.sensitivity_sb);
        light_mic_iv = (ImageView) v.findViewById(R.id.light_mic_iv);
        // Progress 0 to 90 maps by tens onto level in onStopTrackingTouch. Setting progress here
        // does not touch currentlevel, which keeps its initial 8 until the user releases the bar.
        sensitivity_sb.setMax(90);
        sensitivity_sb.setProgress(45);
        initAudio();
        startgetaudio();
    }

    public void initAudio() {
        // The same size is used as the recorder's buffer and as the length of the sample array in
        // runnable.
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    public void initLinstern() {
        mic_open_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isRun = true;
                    // A new recorder makes the running thread see record != audioRecord and exit,
                    // so only the thread started next keeps reading.
                    initAudio();
                    startgetaudio();
                } else {
                    isRun = false;
                }
            }
        });
        light_mic_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MICActivity.class);
                getActivity().startActivity(intent);
            }
        });
        sensitivity_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Higher progress gives a lower threshold. Progress 10 or less gives 2*8=16.
                // Progress 11 gives 2*7=14 and 45 gives index 4, so 2*4=8. Progress 80 to 90 would
                // index 8 or 9, past the eight entries, so they clamp to level[7], giving 2.
                if(seekBar.getProgress()<=10){
                    currentlevel=onelevel*level[0];
                }else{
                    if(seekBar.getProgress()/10==9||seekBar.getProgress()/10==8){
                        currentlevel=onelevel*level[7];
                    }else{
                        currentlevel=onelevel*level[seekBar.getProgress()/10];
                    }
                }

            }
        });
    }

    /**
     * Loops while isRun is set and the recorder it started is still the current one, then stops
     * and releases that recorder.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Local copy, so this thread keeps working on its own recorder after initAudio
            // replaces the field.
            AudioRecord record = audioRecord;
            record.startRecording();
            short[] buffer = new short[bufferSize];
            while (isRun&&record==audioRecord) {
                int r = record.read(buffer, 0, bufferSize);
                // A non-positive count means nothing usable was read, so the pass is skipped
                // before the division by r.
                if (r <= 0) {
                    continue;
                }
                long v = 0;
                for (int i = 0; i < r; i++) {
                    v += buffer[i] * buffer[i];
                }
                // Mean square of the samples in decibels. A steady amplitude of 1000 gives
                // 10*log10(1000000)=60. An all-silent buffer gives log10(0), which is negative
                // infinity, and so falls to the black case.
                double volume = 10 * Math.log10(v / (double) r);
                Message message = new Message();
                // With currentlevel 8, a reading of 60 dB qualifies (60-42=18). At 45 dB, 3 is
                // below 8, so nothing is sent and the lights keep their state.
                if (volume >= 42) {
                    if (volume - 42 >= currentlevel) {
                        // A jump of at least 1 dB from the previous reading asks for a new colour;
                        // a steadier level only changes brightness.
                        if(Math.abs(volume-oldvolume)>=1){
                            message.what = 0;
                            mhandler.sendMessage(message);
                        }else{
                            message.what = 1;
                            mhandler.sendMessage(message);
                        }
                    }
                } else {
                    message.what = 2;
                    mhandler.sendMessage(message);
                }
                // Updated on every pass, including those that send no message.
                oldvolume = volume;
            }

            // Stops and releases only this thread's recorder. It clears the field only if no newer
            // recorder has taken its place, so a restart is not undone.
            if(record != null) {
                record.stop();
                record.release();// 释放资源
                if (audioRecord == record) {
                    audioRecord = null;
                }
            }
        }
    };

    public int randomColor() {
        // Alpha is forced to ff and RGB comes from 0 to 0xfffffe. The result is kept in startcolor
        // so later brightness changes use this colour.
        int ranColor = 0xff000000 | new Random().nextInt(0x00ffffff);
        startcolor = ranColor;
        return startcolor;
    }

    public void startgetaudio() {
        MICThread = new Thread(runnable);
        MICThread.start();
    }

    /**
     * Created with the fragment, so it runs on the Looper of the constructing thread and turns
     * codes 0, 1 and 2 from the recording thread into light commands.
     */
    public Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Log.d("spl", "变化颜色");
                    IotApplication.getInstance().setColor(LightManager.getLightManager().getGroupId(), randomColor(), null);
                    break;
                case 1:
                    Log.d("spl", "变化亮度");
                    // The last random colour and a random value from 0 to 99 go to
                    // LightManager.getColor.
                    IotApplication.getInstance().setColor(LightManager.getLightManager().getGroupId(), LightManager.getLightManager().getColor(startcolor, (int) (Math.random()*100)), null);
                    break;
                case 2:
                    Log.d("spl", "设成黑色");
                    currentcolor = 1;
                    IotApplication.getInstance().setColor(LightManager.getLightManager().getGroupId(), 0xff000000, null);
                    break;
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // The recording thread sees this at its next loop check, then stops and releases its
        // recorder.
        isRun = false;
        IotApplication.getInstance().setColor(LightManager.getLightManager().getGroupId(), 0xffcce7e0, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // isRun must be true before initView starts the thread; otherwise the loop would exit at
        // once.
        isRun = true;
        initView();
        initLinstern();
    }
}
