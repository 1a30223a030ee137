// Stand-in for com.p2p.core.P2PView, the camera P2P SDK's video view: no video is decoded, it shows a plain placeholder frame.
package com.p2p.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Black until the stream starts (sendStartBrod), then a grey 16:9 frame: letter-boxed in half
 * screen, filling the view in full screen.
 */
public class P2PView extends View {

    private final Paint paint = new Paint();
    private boolean started;
    private boolean full;

    public P2PView(Context context) {
        super(context);
    }

    public P2PView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void sendStartBrod() {
        started = true;
        invalidate();
    }

    public void fullScreen() {
        full = true;
        invalidate();
    }

    public void halfScreen() {
        full = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (!started) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        int frameHeight = full ? height : Math.min(height, width * 9 / 16);
        int top = (height - frameHeight) / 2;
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(0, top, width, top + frameHeight, paint);
    }
}
