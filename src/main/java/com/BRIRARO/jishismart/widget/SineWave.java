/*
 * Draws three sine lines that roll sideways while animating and lie flat when stopped. startAni
 * posts the frame runnable to the view's message queue. Each run advances phase, invalidates, and
 * reposts itself every FRAME_MS only while animating is true. stopAni, also called on detach, ends
 * the loop by clearing the flag and removing any pending post. onDraw reads animating and phase on
 * every frame.
 */
package com.BRIRARO.jishismart.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Voice wave shown while the app listens: a few sine lines across the view that roll sideways
 * between startAni and stopAni; stopped, they lie flat.
 */
public class SineWave extends View {

    private static final long FRAME_MS = 30;
    private static final int LINES = 3;

    private boolean animating;
    private float phase;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * Because the flag is checked before reposting, a run still queued when stopAni clears it
     * stops the loop.
     */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (animating) {
                // At 0.25 radians per 30 ms frame, the phase moves about 8.3 radians a second, so
                // the wave rolls roughly 1.3 cycles each second.
                phase += 0.25f;
                invalidate();
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public SineWave(Context context) {
        this(context, null);
    }

    public SineWave(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SineWave(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
    }

    public void startAni() {
        // The guard stops a second call from starting a second self-reposting loop, which would
        // advance the phase twice as often.
        if (!animating) {
            animating = true;
            post(frame);
        }
    }

    public void stopAni() {
        animating = false;
        removeCallbacks(frame);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAni();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float centerY = getHeight() / 2f;
        // When stopped, the amplitude is zero, so every point lies on centerY; the 4 px margin
        // keeps crests of the 3 px stroke inside the view.
        float maxAmplitude = animating ? getHeight() / 2f - 4 : 0;
        for (int line = 0; line < LINES; line++) {
            float amplitude = maxAmplitude * (LINES - line) / LINES;
            paint.setColor(Color.argb(255 - line * 70, 0x3f, 0xa9, 0xf5));
            path.reset();
            for (int x = 0; x <= width; x += 4) {
                // the ends are pinned so the wave swells in the middle
                float envelope = (float) Math.sin(Math.PI * x / Math.max(1, width));
                // Two full periods span the width, and adding line to the phase shifts each line
                // by one radian. Math.max(1, width) avoids dividing by zero before layout.
                float y = centerY + amplitude * envelope
                        * (float) Math.sin(2 * Math.PI * 2 * x / Math.max(1, width) + phase + line);
                if (x == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, paint);
        }
    }
}
