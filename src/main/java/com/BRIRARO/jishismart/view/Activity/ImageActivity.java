/*
 * Shows a camera image with its room and camera names. getData fills the views from an intent,
 * once from the launching intent in onCreate and again whenever the GET_CAMERA_IMAGE_COMPLETE
 * broadcast arrives, so both intents must carry the same fileName and id extras. The receiver is
 * registered at the end of onCreate and unregistered in onDestroy, which keeps the pair balanced
 * for the activity's lifetime.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.contract.ImageContract;
import com.BRIRARO.jishismart.model.CameraModel;
import com.BRIRARO.jishismart.model.manager.CameraManager;
import com.BRIRARO.jishismart.presenter.ImagePresenter;

import java.io.File;

/**
 *  图片显示界面
 *
 */
public class ImageActivity extends BaseActivity implements ImageContract.View, View.OnClickListener {

    private TextView tvRoom;

    private TextView tvCamera;

    private ImageView ivImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPresenter(new ImagePresenter());
        setContentView(R.layout.activity_image);
        initUI();
        getData(getIntent());
        registerBroadcast();
    }

    private void initUI() {
        this.ivImage = (ImageView)findViewById(R.id.ivAlarm);
        this.tvRoom = (TextView)findViewById(R.id.tvRoomName);
        this.tvCamera = (TextView)findViewById(R.id.tvCameraName);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                finish();
                break;
        }
    }

    @Override
    public void getData(Intent intent) {
        String fileName = intent.getStringExtra("fileName");
        if(fileName != null){
            File image = new File(fileName);
            // The image is set only if the path exists and its name ends with jpg: /x/a.jpg is
            // shown, while a.jpeg or a missing file leaves the previous image in place.
            if(image.exists() && image.getName().endsWith("jpg"))
                ivImage.setImageURI(Uri.fromFile(image));
        }
        // A missing id extra falls back to 1; if the manager returns no camera for the id, both
        // name views keep their old text.
        int id = intent.getIntExtra("id", 1);
        CameraModel cameraModel = CameraManager.getCameraManager().getCamera(id);
        if(cameraModel != null){
            tvRoom.setText(cameraModel.room.name);
            tvCamera.setText(cameraModel.name);
        }


    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()){
                 case "com.BRIRARO.jishismartGET_CAMERA_IMAGE_COMPLETE":
                     getData(intent);
                     // For an ordered broadcast, this stops delivery to receivers with a priority
                     // lower than the 2 set in registerBroadcast.
                     this.abortBroadcast();
                    break;
            }
        }
    };

    @Override
    public void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.BRIRARO.jishismartGET_CAMERA_IMAGE_COMPLETE");
        intentFilter.setPriority(2);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void unregisterBroadcast() {
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        unregisterBroadcast();
        super.onDestroy();
    }
}
