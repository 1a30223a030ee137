/*
 * Shows a camera's recording switch and SD card status, and lets the user start and stop remote
 * recording, format the card or open the recording list. Requests go out through the P2PHandler
 * singleton, and their answers come back as broadcasts that the receiver field turns into view
 * changes. onCreateView requests the device settings, binds the views, registers the receiver and
 * then asks for the SD capacity. Replies are matched by action string only. The record switch and
 * the format dialog share last_value, which mirrors the last recording state the device reported
 * or the value the user last sent.
 */
package com.BRIRARO.jishismart.view.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.widget.MAlertDialog;
import com.BRIRARO.jishismart.widget.T;
import com.p2p.core.P2PHandler;

public class RecordVedioFragment extends Fragment implements View.OnClickListener {
    private String camera_id;
    private String camera_pass;
    private View view;
    private ImageView record_img_switch;
    private RelativeLayout play_video;
    private ProgressBar mProgressbar;
    private TextView sd_not_exit;
    private ProgressBar sd_progress;
    private TextView sd_capacity;
    private TextView sd_remaining_capacity;
    private LinearLayout tv_sd;
    private FragmentManager fmvedio;
    private FragmentTransaction ftxvedio;
    /**
     * Holds the recording state: set from the RET_GET_REMOTE_RECORD "state" extra and flipped on
     * each switch tap. It starts at 0, so a tap before any report is handled as turning recording
     * on. A report with no extra leaves -1, which the next tap turns into 0.
     */
    private int last_value;
    private RelativeLayout sd_format;
    /**
     * Each branch handles one action registered in regFilter. ACK_ actions carry a "result" code
     * and report request failures. RET_ actions carry the device's answer. Codes not listed in a
     * branch change nothing, so a spinner that is showing stays visible.
     */
    BroadcastReceiver mReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if (action.equals("com.BRIRARO.jishismart.ACK_GET_SD_CARD_CAPACITY")){
                // Each of the codes 9999, 9998 and 9996 replaces the capacity block with its own
                // text in sd_not_exit and hides the SD spinner.
                int result=intent.getIntExtra("result",-1);
                if(result==9999){
                    sd_not_exit.setVisibility(View.VISIBLE);
                    tv_sd.setVisibility(View.GONE);
                    sd_progress.setVisibility(View.GONE);
                    sd_not_exit.setText("设备密码错误");

                }else if(result==9998){
                    sd_not_exit.setVisibility(View.VISIBLE);
                    tv_sd.setVisibility(View.GONE);
                    sd_progress.setVisibility(View.GONE);
                    sd_not_exit.setText("网络异常");

                }else if(result==9996){
                    sd_not_exit.setVisibility(View.VISIBLE);
                    tv_sd.setVisibility(View.GONE);
                    sd_progress.setVisibility(View.GONE);
                    sd_not_exit.setText("访客权限不足");
                }
            }else if(action.equals("com.BRIRARO.jishismart.RET_GET_SD_CARD_CAPACITY")){
                int state=intent.getIntExtra("state",-1);
                // Only state 1 shows the sizes, which are printed with an "M" suffix. Any other
                // state, including a missing extra (-1), shows the card-missing text.
                if(1==state){
                    sd_progress.setVisibility(View.GONE);
                    int total_capacity=intent.getIntExtra("total_capacity",-1);
                    int remain_capacity=intent.getIntExtra("remain_capacity",-1);
                    sd_not_exit.setVisibility(View.GONE);
                    tv_sd.setVisibility(View.VISIBLE);
                    sd_capacity.setText(String.valueOf(total_capacity)+"M");
                    sd_remaining_capacity.setText(String.valueOf(remain_capacity)+"M");
                }else {
                    sd_progress.setVisibility(View.GONE);
                    sd_not_exit.setVisibility(View.VISIBLE);
                    tv_sd.setVisibility(View.GONE);
                    sd_not_exit.setText("SD卡不存在");
                }

            }else if(action.equals("com.BRIRARO.jishismart.RET_GET_REMOTE_RECORD")){
                last_value=intent.getIntExtra("state",-1);
                // Only 1 shows the switch as on. Every other value, including -1, shows it as off,
                // and both paths hide the record spinner.
                if(last_value==1){
                    mProgressbar.setVisibility(View.GONE);
                    record_img_switch.setBackgroundResource(R.mipmap.ic_checkbox_on);
                }else {
                    mProgressbar.setVisibility(View.GONE);
                    record_img_switch.setBackgroundResource(R.mipmap.ic_checkbox_off);
                }

            }else if(action.equals("com.BRIRARO.jishismart.ACK_RET_SET_REMOTE_RECORD")){
                 // Failure codes for a set-record request only hide the spinner and show a toast.
                 // The switch image and last_value keep the value sent in onClick.
                 int result=intent.getIntExtra("result",-1);
                if(result==9999){
                    mProgressbar.setVisibility(View.GONE);
                    T.showLong(getActivity(),"设备密码错误");
                }else if(result==9998){
                    mProgressbar.setVisibility(View.GONE);
                    T.showLong(getActivity(),"网络异常");
                }else if(result==9996){
                    mProgressbar.setVisibility(View.GONE);
                    T.showLong(getActivity(),"访客权限不足");
                }
            }else if(action.equals("com.BRIRARO.jishismart.RET_SET_REMOTE_RECORD")){
                int value=intent.getIntExtra("state",-1);
                // A state of 0 asks the device for its settings again. The switch image is only
                // updated when the matching RET_GET_REMOTE_RECORD broadcast arrives. Any other
                // state shows a failure toast.
                if(value==0){
                    mProgressbar.setVisibility(View.GONE);
                    P2PHandler.getInstance().getNpcSettings(camera_id,camera_pass);
                }else {
                    mProgressbar.setVisibility(View.GONE);
                    T.showLong(getActivity(),"录像设置失败");
                }
            }else if(action.equals("com.BRIRARO.jishismart.ACK_GET_SD_CARD_FORMAT")){
                // Unlike the capacity ACK, these failures bring the capacity block back and do not
                // touch sd_not_exit, because the format path hid only tv_sd.
                int result=intent.getIntExtra("result",-1);
                if(result==9999){
                    sd_progress.setVisibility(View.GONE);
                    tv_sd.setVisibility(View.VISIBLE);
                    T.showLong(getActivity(),"设备密码错误");

                }else if(result==9998){
                    sd_progress.setVisibility(View.GONE);
                    tv_sd.setVisibility(View.VISIBLE);
                    T.showLong(getActivity(),"网络异常");
                }else if(result==9996){
                    sd_progress.setVisibility(View.GONE);
                    tv_sd.setVisibility(View.VISIBLE);
                    T.showLong(getActivity(),"访客权限不足");
                }
            }else if(action.equals("com.BRIRARO.jishismart.RET_GET_SD_CARD_FORMAT")){
                int result=intent.getIntExtra("result",-1);
                // On result 80 the code asks for the capacity again. sd_progress stays visible
                // until that reply's RET_GET_SD_CARD_CAPACITY branch hides it. Results 81 and 82
                // restore the block at once with a toast.
                if(result==80){
                    P2PHandler.getInstance().getSdCardCapacity(camera_id,camera_pass,null);
                }else if(result==81){
                    sd_progress.setVisibility(View.GONE);
                    tv_sd.setVisibility(View.VISIBLE);
                    T.showLong(getActivity(),"SD卡格式化失败！");
                }else if(result==82){
                    sd_progress.setVisibility(View.GONE);
                    tv_sd.setVisibility(View.VISIBLE);
                    T.showLong(getActivity(),"SD卡不存在！");
                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.layout_record_audio,container,false);
        // The id arrives as an int argument and is kept as a string, because every P2PHandler call
        // and RecordListFragment's arguments use the string form. getArguments() must not be null
        // here.
        camera_id=String.valueOf(getArguments().getInt("Camera_id"));
        camera_pass=getArguments().getString("Camera_pass");
        // This settings request runs before InitUI and regFilter. Its reply is handled only if it
        // arrives after the receiver is registered, which happens when the method returns.
        P2PHandler.getInstance().getNpcSettings(camera_id,camera_pass);
        InitUI();
        regFilter();
        // The capacity request is sent only after the receiver is registered, so its ACK or RET
        // broadcast can reach the views bound by InitUI.
        P2PHandler.getInstance().getSdCardCapacity(camera_id,camera_pass,null);
        return view;
    }

    private void InitUI() {
        // All of these ids must exist in layout_record_audio. The receiver and onClick use these
        // fields without null checks.
        sd_progress=(ProgressBar)view.findViewById(R.id.progressBar_sd);
        play_video=(RelativeLayout)view.findViewById(R.id.play_video);
        mProgressbar=(ProgressBar)view.findViewById(R.id.progressBar_record);
        record_img_switch=(ImageView)view.findViewById(R.id.record_img);
        sd_not_exit=(TextView)view.findViewById(R.id.sd_not_exit);
        tv_sd=(LinearLayout) view.findViewById(R.id.tv_sd);
        sd_capacity=(TextView)view.findViewById(R.id.sd_capacity);
        sd_remaining_capacity=(TextView)view.findViewById(R.id.sd_remainning_capacity);
        sd_format=(RelativeLayout)view.findViewById(R.id.sd_format);

        record_img_switch.setOnClickListener(this);
        sd_format.setOnClickListener(this);
        play_video.setOnClickListener(this);
    }

    private void regFilter(){
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.BRIRARO.jishismart.ACK_GET_SD_CARD_CAPACITY");
        filter.addAction("com.BRIRARO.jishismart.RET_GET_SD_CARD_CAPACITY");
        filter.addAction("com.BRIRARO.jishismart.RET_GET_REMOTE_RECORD");
        filter.addAction("com.BRIRARO.jishismart.ACK_RET_SET_REMOTE_RECORD");
        filter.addAction("com.BRIRARO.jishismart.RET_SET_REMOTE_RECORD");
        filter.addAction("com.BRIRARO.jishismart.ACK_GET_SD_CARD_FORMAT");
        filter.addAction("com.BRIRARO.jishismart.RET_GET_SD_CARD_FORMAT");
        // The receiver is registered on the host activity and is removed in onDestroyView. Each view
        // creation registers it again.
        getActivity().registerReceiver(mReceiver,filter);
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super matches the registration in onCreateView, so each view
        // lifetime owns exactly one registration on the activity.
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.record_img:
                // The spinner stays up until an ACK failure or RET_SET_REMOTE_RECORD hides it.
                // last_value is flipped before the reply, for example from 1 to 0, so a second tap
                // while the spinner shows sends the opposite value.
                mProgressbar.setVisibility(View.VISIBLE);
                if(last_value==0){
                    last_value=1;
                    P2PHandler.getInstance().setRemoteRecord(camera_id,camera_pass,last_value);
                }else{
                    last_value=0;
                    P2PHandler.getInstance().setRemoteRecord(camera_id,camera_pass,last_value);
                }
                break;
            case R.id.play_video:
                Bundle camera_data=new Bundle();
                camera_data.putString("Camera_pass",camera_pass);
                camera_data.putString("Camera_id",camera_id);
                RecordListFragment recordListFragment=new RecordListFragment();
                recordListFragment.setArguments(camera_data);
                // The list fragment replaces this one in the activity's setting_fragment container
                // under the tag "vedio_list". Because of addToBackStack, Back returns here, and
                // the view is rebuilt through onCreateView.
                fmvedio=getActivity().getSupportFragmentManager();
                ftxvedio=fmvedio.beginTransaction();
                ftxvedio.addToBackStack(null);
                ftxvedio.replace(R.id.setting_fragment,recordListFragment,"vedio_list");
                ftxvedio.commit();
                break;
            case R.id.sd_format:
                final MAlertDialog.Builder builder=new MAlertDialog.Builder(getActivity());
                builder.setTitle("格式化SD卡");
                builder.setMessage("确定格式化SD卡？");
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Formatting is refused while last_value is 1, and checked when the user
                        // confirms rather than when the dialog opens. Otherwise the capacity block
                        // is swapped for the SD spinner, and the format request is sent with 0x10
                        // as its third argument.
                        if (last_value == 1) {
                            T.showLong(getActivity(),"请关掉录像开关再格式化SD卡");
                        } else {
                            sd_progress.setVisibility(View.VISIBLE);
                            tv_sd.setVisibility(View.GONE);
                            P2PHandler.getInstance().setSdFormat(camera_id, camera_pass, 0x10);
                        }
                        // The dialog is closed on both branches, so a refused format needs a new
                        // tap on sd_format.
                        dialog.dismiss();
                    }
                });
                // A null listener on the negative button only closes the dialog and sends nothing.
                builder.setNegativeButton(R.string.btn_cancel,null);
                builder.create().show();
                break;
        }
    }
}
