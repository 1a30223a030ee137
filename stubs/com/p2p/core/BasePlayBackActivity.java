// Stand-in for com.p2p.core.BasePlayBackActivity, the camera P2P SDK's base screen for playing back a recording.
package com.p2p.core;

import android.app.Activity;

/**
 * Subclasses set pView from their layout and call initP2PView; a tap on the view reaches
 * onP2PViewSingleTap. The screen going to the background, coming back and closing reach onGoBack,
 * onGoFront and onExit.
 */
public abstract class BasePlayBackActivity extends Activity {

    protected P2PView pView;

    /**
     * Hooks pView up to this screen. type and mode name the channels and the playback mode of the
     * SDK's player; the stand-in's player has only one of each.
     */
    protected void initP2PView(int type, int mode) {
        pView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                onP2PViewSingleTap();
            }
        });
    }

    public void startPlayBack() {
        MediaPlayer.getInstance().resume();
    }

    public void pausePlayBack() {
        MediaPlayer.getInstance().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onGoFront();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onGoBack();
    }

    @Override
    public void onDestroy() {
        onExit();
        super.onDestroy();
    }

    protected abstract void onP2PViewSingleTap();

    protected abstract void onGoBack();

    protected abstract void onGoFront();

    protected abstract void onExit();

    protected abstract void onCaptureScreenResult(boolean isSuccess, int prePoint);

    protected abstract void onVideoPTS(long videoPTS);

    public abstract int getActivityInfo_2();
}
