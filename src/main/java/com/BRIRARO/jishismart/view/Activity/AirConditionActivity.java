/*
 * Lets the user drive an air conditioner through a remote-control presenter. Buttons and a
 * temperature dial change local state: mode, fan speed, two sweep flags and the set temperature in
 * number. Each change is encoded into a command string and passed to the presenter. When version
 * is "1" the short format from getCMDNameByStatusV1 is used, and otherwise the
 * underscore-separated format from getCMDNameByStatus. Power-on runs the presenter's open command
 * on a small thread pool and hands the returned status back to the main thread through handler,
 * while onResume asks the presenter to refresh and it answers through setOnline or setOffline.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.AirConditionContract;
import com.BRIRARO.jishismart.presenter.AirConditionPrensenter;
import com.BRIRARO.jishismart.util.YKOperator;
import com.BRIRARO.jishismart.widget.TempControlView;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AirConditionActivity extends BaseActivity implements View.OnClickListener,AirConditionContract.View{

    /**
     * These five values come from the launching Intent in onCreate; name and room are shown in the
     * header, and version picks the command format.
     */
    public String code;
    public String name;
    public String room;
    public String id;
    public String version;


    private TempControlView meter;
    private ThreadPoolExecutor poolExecutor;
    private ImageView ivOnline;
    private TextView air_room_name,tvMatch;

    private final int MODE_AUTO = 1;
    private final int MODE_COLD = 2;
    private final int MODE_DRY = 3;
    private final int MODE_HOT = 4;
    private final int MODE_WIND = 5;
    private final int MODE_CLOSE = 6;



    /**
     * Starts closed, so the first pattern tap moves to auto, and temperature buttons are refused
     * until the unit is opened or cycled into cold or hot.
     */
    private int current_mode = MODE_CLOSE;

    private final int SPEED_AUTO = 0;
    private final int SPEED_1 = 1;
    private final int SPEED_2 = 2;
    private final int SPEED_3 = 3;
    /**
     * Defaults to 0, which is SPEED_AUTO.
     */
    private int current_speed;

    private boolean cur_sweep_left_right;
    private boolean cur_sweep_up_down;
    /**
     * Set temperature carried into commands. It changes only in cold or hot mode, from the dial,
     * the +/- buttons or power-on. It is kept while other modes display 18, so it is restored on
     * returning to cold or hot.
     */
    private int number = 16;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new AirConditionPrensenter());
        setContentView(R.layout.act_air);
        code = getIntent().getStringExtra("code");
        name = getIntent().getStringExtra("name");
        room = getIntent().getStringExtra("room");
        id = getIntent().getStringExtra("id");
        version= getIntent().getStringExtra("version");
        initUI();
        // Runs power-on requests with up to 5 threads and 128 queued tasks. Because core timeout
        // is allowed, idle threads end after 1 second, so the pool holds no threads while unused.
        poolExecutor = new ThreadPoolExecutor(3, 5, 1, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(128));
        poolExecutor.allowCoreThreadTimeOut(true);
    }


    @Override
    public AirConditionPrensenter getPresenter() {
        return (AirConditionPrensenter) super.getPresenter();
    }

    private void initUI() {
        ivOnline = (ImageView) findViewById(R.id.ivOnline);

        meter = (TempControlView) findViewById(R.id.meter);
        tvMatch = (TextView) findViewById(R.id.tvMatch);
        tvMatch.setText(name);
        air_room_name = (TextView) findViewById(R.id.air_room_name);
        air_room_name.setText(room);

        meter.setAngleRate(3);
        meter.setTemp(16, 30, 16);
        // Tracks the dial while it moves but stores the value only in cold or hot mode; nothing is
        // sent until the drag completes.
        meter.setOnTempChangeListener(new TempControlView.OnTempChangeListener() {
            @Override
            public void change(int temp) {
                if(current_mode==MODE_COLD || current_mode==MODE_HOT){
                    number = temp;
                }
            }
        });

        // Sends one command when a drag ends, in any mode; outside cold and hot, number is
        // unchanged, so the command repeats the current state.
        meter.setOnTempChangeCompleteListener(new TempControlView.OnTempChangeCompleteListener() {
            @Override
            public void changeComplete(int temp) {
                if ("1".equals(version)){
                    getPresenter().sendAirCMD(getCMDNameByStatusV1());
                }else{
                    getPresenter().sendAirCMD(getCMDNameByStatus());
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume so the online indicator reflects the hub again after returning
        // from another screen.
        getPresenter().refreshYKOnline();
    }

    @Override
    public void setOnline() {
        ivOnline.setImageResource(R.drawable.shape_online);
        showToast("遥控中心上线");
    }

    @Override
    public void setOffline() {
        ivOnline.setImageResource(R.drawable.shape_offline);
        showToast("遥控中心离线");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivBack:
                finish();
                break;
            case R.id.air_reduce:
                // The meter and number move together by one step each and the command is sent at
                // once; in any other mode a toast explains the refusal instead.
                if(current_mode==MODE_COLD || current_mode==MODE_HOT){
                    meter.duceTemp();
                    number--;
                    if ("1".equals(version)){
                        getPresenter().sendAirCMD(getCMDNameByStatusV1());
                    }else{
                        getPresenter().sendAirCMD(getCMDNameByStatus());
                    }
                }else{
                    showToast("温度只能在制冷和制热的状态下调节");
                }
                break;
            case R.id.air_add:
                if(current_mode==MODE_COLD || current_mode==MODE_HOT){
                    meter.addTemp();
                    number++;
                    if ("1".equals(version)){
                        getPresenter().sendAirCMD(getCMDNameByStatusV1());
                    }else{
                        getPresenter().sendAirCMD(getCMDNameByStatus());
                    }
                }else{
                    showToast("温度只能在制冷和制热的状态下调节");
                }
                break;
            case R.id.air_partten:
                // Cycles auto → cold → dry → wind → hot → auto, and from closed the next mode is
                // auto; switchMode sends the command itself.
                switch (current_mode){
                    case MODE_AUTO:
                        switchMode(MODE_COLD);
                        break;
                    case MODE_COLD:
                        switchMode(MODE_DRY);
                        break;
                    case MODE_DRY:
                        switchMode(MODE_WIND);
                        break;
                    case MODE_WIND:
                        switchMode(MODE_HOT);
                        break;
                    case MODE_HOT:
                        switchMode(MODE_AUTO);
                        break;
                    case MODE_CLOSE:
                        switchMode(MODE_AUTO);
                        break;
                }
                break;
            // Toggling a sweep flag always builds the underscore-separated format, whatever
            // version holds.
            case R.id.wind_updown:
                if(cur_sweep_up_down){
                    cur_sweep_up_down = false;
                }else{
                    cur_sweep_up_down = true;
                }
                getPresenter().sendAirCMD(getCMDNameByStatus());
                break;
            case R.id.wind_leftright:
                if(cur_sweep_left_right){
                    cur_sweep_left_right = false;
                }else{
                    cur_sweep_left_right = true;
                }
                getPresenter().sendAirCMD(getCMDNameByStatus());
                break;
            case R.id.wind_speed:
                // Cycles auto → 1 → 2 → 3 → auto; the command is sent here because switchSpeed
                // only stores the value.
                switch (current_speed){
                    case SPEED_AUTO:
                        switchSpeed(SPEED_1);
                        break;
                    case SPEED_1:
                        switchSpeed(SPEED_2);
                        break;
                    case SPEED_2:
                        switchSpeed(SPEED_3);
                        break;
                    case SPEED_3:
                        switchSpeed(SPEED_AUTO);
                        break;
                }
                getPresenter().sendAirCMD(getCMDNameByStatus());
                break;
            case R.id.air_open:
                // Power-on resets local state to cold, 26 degrees, automatic speed and both sweeps
                // on before the command is built, so the open command carries these defaults.
                current_mode = MODE_COLD;
                meter.setStatu(getResources().getString(R.string.air_cold));
                meter.setTemp(26);
                number = 26;
                current_speed = SPEED_AUTO;
                cur_sweep_left_right = true;
                cur_sweep_up_down = true;
                // sendOpenCMD runs on a pool thread and its int result travels to handler as
                // msg.what, so any view changes and further sends happen back on the main thread.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        int staute = 0;
                        if ("1".equals(version)){
                            staute = getPresenter().sendOpenCMD(getCMDNameByStatusV1());
                        }else{
                            staute = getPresenter().sendOpenCMD(getCMDNameByStatus());
                        }
                        Message msg = new Message();
                        msg.what = staute;
                        handler.sendMessage(msg);
                    }
                };
                poolExecutor.execute(runnable);
                break;
            case R.id.air_close:
                // Closing sends the fixed AIR_OFF command rather than a composed string, and the
                // meter shows 16 with a dashed status.
                current_mode = MODE_CLOSE;
                meter.setTemp(16);
                meter.setStatu("------");
                getPresenter().sendCMD(YKOperator.getYkOperator().AIR_OFF);
                break;

        }
    }

    /**
     * Does nothing when the mode is unchanged, so no command is sent. Cold and hot show the stored
     * number, while auto, dry and wind show 18 without touching number.
     */
    private void switchMode(int mode){
        if(current_mode!=mode){
            switch (mode){
                case MODE_AUTO:
                    meter.setTemp(18);
                    meter.setStatu(getResources().getString(R.string.air_auto));
                    current_mode = MODE_AUTO;
                    break;
                case MODE_COLD:
                    meter.setTemp(number);
                    meter.setStatu(getResources().getString(R.string.air_cold));
                    current_mode = MODE_COLD;
                    break;
                case MODE_DRY:
                    meter.setTemp(18);
                    meter.setStatu(getResources().getString(R.string.air_dry));
                    current_mode = MODE_DRY;
                    break;
                case MODE_HOT:
                    meter.setTemp(number);
                    meter.setStatu(getResources().getString(R.string.air_hot));
                    current_mode = MODE_HOT;
                    break;
                case MODE_WIND:
                    meter.setTemp(18);
                    meter.setStatu(getResources().getString(R.string.air_wind));
                    current_mode = MODE_WIND;
                    break;
            }
            if ("1".equals(version)){
                getPresenter().sendAirCMD(getCMDNameByStatusV1());
            }else{
                getPresenter().sendAirCMD(getCMDNameByStatus());
            }
        }
    }

    /**
     * Only records the speed; every case is empty, so callers must send the command themselves.
     */
    private void switchSpeed(int speed){
        current_speed = speed;
        switch (speed){
            case SPEED_AUTO:
                break;
            case SPEED_1:
                break;
            case SPEED_2:
                break;
            case SPEED_3:
                break;
        }
    }

    /**
     * Builds six fields joined by underscores: mode, speed, temperature, up-down sweep, left-right
     * sweep, then a fixed p0. For example, cold at automatic speed, 26 degrees, with both sweeps
     * on yields the AIR_COLD value, _, the SPEED_AUTO value, _26_, the UP_DOWN_ON value, _, the
     * LEFT_RIGHT_ON value and _p0. In dry or auto the temperature field is empty, which gives two
     * adjacent underscores; in closed mode the mode field is empty and the string starts with an
     * underscore.
     */
    private String getCMDNameByStatus(){
        String CMD = "";
        switch (current_mode){
            case MODE_AUTO:
                CMD = CMD + YKOperator.getYkOperator().AIR_AUTO;
                break;
            case MODE_COLD:
                CMD = CMD + YKOperator.getYkOperator().AIR_COLD;
                break;
            case MODE_DRY:
                CMD = CMD + YKOperator.getYkOperator().AIR_DRY;
                break;
            case MODE_HOT:
                CMD = CMD + YKOperator.getYkOperator().AIR_HOT;
                break;
            case MODE_WIND:
                CMD = CMD + YKOperator.getYkOperator().AIR_WIND;
                break;
        }
        CMD = CMD + "_";
        switch (current_speed){
            case SPEED_AUTO:
                CMD = CMD + YKOperator.getYkOperator().SPEED_AUTO;
                break;
            case SPEED_1:
                CMD = CMD + YKOperator.getYkOperator().SPEED_1;
                break;
            case SPEED_2:
                CMD = CMD + YKOperator.getYkOperator().SPEED_2;
                break;
            case SPEED_3:
                CMD = CMD + YKOperator.getYkOperator().SPEED_3;
                break;
        }
        CMD = CMD + "_";
        if(current_mode!=MODE_DRY && current_mode!=MODE_AUTO){
            CMD = CMD + number;
        }
        CMD = CMD + "_";
        if(cur_sweep_up_down){
            CMD = CMD + YKOperator.getYkOperator().UP_DOWN_ON;
        }else{
            CMD = CMD + YKOperator.getYkOperator().UP_DOWN_OFF;
        }
        CMD = CMD + "_";
        if(cur_sweep_left_right){
            CMD = CMD + YKOperator.getYkOperator().LEFT_RIGHT_ON;
        }else{
            CMD = CMD + YKOperator.getYkOperator().LEFT_RIGHT_OFF;
        }
        CMD = CMD + "_p0";
        Log.d("messageArrived", "getCMDNameByStatus: "+CMD);
        return CMD;
    }

    /**
     * Builds a shorter format: the letter a, the mode value, then the temperature only in cold or
     * hot, with no speed or sweep fields. For example, hot at 24 yields a, the AIR_HOT value and
     * 24, while auto yields just a and the AIR_AUTO value.
     */
    private String getCMDNameByStatusV1(){
        String CMD = "a";
        switch (current_mode){
            case MODE_AUTO:
                CMD = CMD + YKOperator.getYkOperator().AIR_AUTO;
                break;
            case MODE_COLD:
                CMD = CMD + YKOperator.getYkOperator().AIR_COLD;
                break;
            case MODE_DRY:
                CMD = CMD + YKOperator.getYkOperator().AIR_DRY;
                break;
            case MODE_HOT:
                CMD = CMD + YKOperator.getYkOperator().AIR_HOT;
                break;
            case MODE_WIND:
                CMD = CMD + YKOperator.getYkOperator().AIR_WIND;
                break;
        }
        if(current_mode == MODE_COLD || current_mode == MODE_HOT){
            CMD = CMD + number;
        }
        Log.d("messageArrived", "getCMDNameByStatusV1: "+CMD);
        return CMD;

    }
    /**
     * The handler is built while the activity is constructed on the main thread, so handleMessage
     * runs there and may touch views. Only status 2 from sendOpenCMD is acted on: the mode becomes
     * auto and the separate AIR_ON command is sent. Any other status leaves the cold defaults that
     * were set in the click.
     */
    Handler handler =   new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 2:
                    current_mode = MODE_AUTO;
                    meter.setStatu(getResources().getString(R.string.air_auto));
                    getPresenter().sendCMD(YKOperator.getYkOperator().AIR_ON);
                    break;
            }
            super.handleMessage(msg);
        }

    };



}
