/*
 * Shows a full-screen scene image chosen by the "position" extra and turns touches into light
 * colour commands. The image is decoded at reduced size and stretched to the screen's dimensions.
 * Each touch is treated as a bitmap pixel coordinate, and that pixel's colour is sent through
 * IotApplication.setColor for LightManager's current group. startSceneDetail launches the activity
 * with the position extra set, and onDestroy frees the bitmap.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.LightSceneModel;
import com.BRIRARO.jishismart.util.Manager.ActivityManager;
import com.BRIRARO.jishismart.util.Manager.LightManager;
import com.gartalin.mesh.IotApplication;

import java.io.IOException;
import java.io.InputStream;

public class LightSceneDetailActivity extends Activity {
    private ImageView light_detail;
    private Bitmap mBitmap;
    private int screenWidth, screenHight;
    private int position;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.light_detail);
        ActivityManager.getActivityManager().addActivity(this);
        // Defaults to 0 when the extra is missing. The value indexes the raw-resource list from
        // LightSceneModel.
        position = getIntent().getIntExtra("position", 0);
        initView();
    }

    public void initView() {
        light_detail = (ImageView) findViewById(R.id.light_detail);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHight = wm.getDefaultDisplay().getHeight();


        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes each side at a quarter, for example 2000x1600 becomes
        // 500x400, which cuts memory before the resize.
        options.inSampleSize = 4;
        InputStream in = getResources().openRawResource(new LightSceneModel().getPiclist()[position]);
        try {
            mBitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        mBitmap = resizeBitmap(mBitmap, screenWidth, screenHight);
        light_detail.setImageBitmap(mBitmap);

        light_detail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Points outside the bitmap are dropped, because getPixel throws for out-of-range
                // coordinates.
                if (x < 0 || y < 0 || x >= mBitmap.getWidth() || y >= mBitmap.getHeight()) {
                    return true;
                }
                IotApplication.getInstance().setColor(LightManager.getLightManager().getGroupId(), mBitmap.getPixel(x, y), null);
                return true;
            }
        });
    }

    /**
     * Width and height are scaled separately, so the aspect ratio is not kept. For example,
     * 500x400 scaled to 1080x1920 uses factors 2.16 and 4.8. A null input returns null.
     */
    public Bitmap resizeBitmap(Bitmap bitmap, int x, int y) {
        Bitmap resizeBitmap = null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int hight = bitmap.getHeight();
            int newwidth = x;
            int newhight = y;


            float scalwidth = (float) newwidth / width;
            float scalhight = (float) newhight / hight;
            Matrix matrix = new Matrix();
            matrix.postScale(scalwidth, scalhight);
            resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, hight, matrix, true);
        }
        return resizeBitmap;
    }


    public static void startSceneDetail(Context context, int posiontion) {
        Intent intent = new Intent(context, LightSceneDetailActivity.class);
        intent.putExtra("position", posiontion);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //回收bitmap
        if (!"".equals(mBitmap) && mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
    }
}
