package com.BRIRARO.jishismart.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.p2p.core.P2PHandler;
import com.p2p.core.P2PView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the camera monitor fragment: it owns the video view pView and gives the monitor the
 * camera SDK's hooks. The subclass finds pView in its layout and calls initP2PView; a single tap
 * on the video then reaches onP2PViewSingleTap. onGoFront / onGoBack follow the fragment's
 * resume and pause, onExit its destruction.
 */
public abstract class BaseFragment extends Fragment {

    /** the video view of the monitor being shown; null when none is */
    public static P2PView pView;
    private boolean isMute = false;

    /** The path of the last screenshot captureScreen saved. */
    protected String screenShot;

    /**
     * Sets the video quality mode (the monitor starts in 7, HD) and wires the taps of pView.
     * layoutType is the video layout the monitor asks for; the stand-in view has one layout.
     */
    public void initP2PView(int type, int layoutType) {
        P2PHandler.getInstance().setVideoMode(type);
        if (pView == null) {
            return;
        }
        final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onP2PViewSingleTap();
                return true;
            }
        });
        pView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    /**
     * Turns the monitor's sound off or on (the media stream the video's sound plays on).
     */
    public void setMute(boolean mute) {
        if (isMute == mute || getActivity() == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        }
        isMute = mute;
    }

    /**
     * Saves the frame pView shows as a JPEG in the app's screenshot folder (its path in screenShot)
     * and reports the outcome with prePoint to onCaptureScreenResult.
     */
    public void captureScreen(int prePoint) {
        boolean isSuccess = false;
        if (pView != null && pView.getWidth() > 0 && pView.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(pView.getWidth(), pView.getHeight(), Bitmap.Config.ARGB_8888);
            pView.draw(new Canvas(bitmap));
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/JSHouse/screent");
            if (dir.isDirectory() || dir.mkdirs()) {
                String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".jpg";
                FileOutputStream out = null;
                try {
                    screenShot = new File(dir, name).getPath();
                    out = new FileOutputStream(screenShot);
                    isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            bitmap.recycle();
        }
        onCaptureScreenResult(isSuccess, prePoint);
    }

    @Override
    public void onResume() {
        super.onResume();
        onGoFront();
    }

    @Override
    public void onPause() {
        super.onPause();
        onGoBack();
    }

    @Override
    public void onDestroy() {
        onExit();
        if (isMute) {
            setMute(false);
        }
        super.onDestroy();
    }

    /** the monitor's kind, as the camera SDK asks for it */
    public abstract int getActivityInfo();

    /** the monitor went to the background */
    protected abstract void onGoBack();

    /** the monitor came to the front */
    protected abstract void onGoFront();

    /** the monitor is closing */
    protected abstract void onExit();

    protected abstract void onP2PViewSingleTap();

    protected abstract void onCaptureScreenResult(boolean isSuccess, int prePoint);

    /** time stamp of the video frame being shown */
    protected abstract void onVideoPTS(long videoPTS);
}
