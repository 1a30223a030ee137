/*
 * Lets the user move and pinch-zoom an image inside a crop frame, then hands the result to the
 * presenter. The "imgType" extra picks the frame: "roomImg" shows ClipViewRoom, and any other
 * value keeps ClipView. Once that frame is laid out, the presenter sets up the source picture.
 * onTouch edits the presenter's shared matrix, starting each gesture from a saved copy, and
 * applies it to the image after every event. The OK button calls generateUri with imgType.
 */
package com.BRIRARO.jishismart.view.Activity;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;

import com.BRIRARO.jishismart.BaseActivity;
import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.presenter.ClipPresenter;
import com.BRIRARO.jishismart.widget.ClipView;
import com.BRIRARO.jishismart.widget.ClipViewRoom;

public class ClipActvity extends BaseActivity implements View.OnTouchListener {

    public ClipView clipView;
    public ClipViewRoom clipViewroom;
    private Button btn_ok;
    public ImageView srcPic;
    private Matrix savedMatrix = new Matrix();
    private final int NONE = 0;
    private final int DRAG = 1;
    private final int ZOOM = 2;
    /**
     * Becomes DRAG on the first finger down, and ZOOM on a second finger that lands more than 10
     * px from the first. Lifting a second finger sets it back to NONE.
     */
    private int mode = NONE;
    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Finger distance at the start of a zoom. Every later scale is measured against it.
     */
    private float oldDist = 1f;
    public int side_length;
    public  String imgType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extras are missing, the catch logs the error and imgType stays null. A null
        // imgType takes the ClipView branch.
        try {
            imgType=getIntent().getExtras().getString("imgType");
        }catch (Exception e){
            e.printStackTrace();
        }
        setContentView(R.layout.layout_clip);
        setPresenter(new ClipPresenter());
        InitUI();


    }

    @Override
    public ClipPresenter getPresenter() {
        return (ClipPresenter) super.getPresenter();
    }

    private void InitUI() {
        // Uses 200 when the intent has no "side_length" extra.
        side_length = getIntent().getIntExtra("side_length", 200);

        srcPic = (ImageView) findViewById(R.id.src_pic);
        clipView = (ClipView) findViewById(R.id.clipview);
        clipViewroom=(ClipViewRoom) findViewById(R.id.clipviewroom);
        srcPic.setOnTouchListener(this);
        if ("roomImg".equals(imgType)){
            clipViewroom.setVisibility(View.VISIBLE);
            clipView.setVisibility(View.GONE);
            ViewTreeObserver observer1 = clipViewroom.getViewTreeObserver();
            observer1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {


                @Override
                public void onGlobalLayout() {
                    // The listener is removed at once so initSrcPic runs a single time, after the
                    // frame has its measured size. Before layout the frame's size is still zero.
                    clipViewroom.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                    getPresenter().initSrcPic();


                }

            });
        }else
        {
            ViewTreeObserver observer = clipView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Same one-time setup as for the room frame, but driven by ClipView's layout.
                    clipView.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                    getPresenter().initSrcPic();


                }
            });
        }

        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getPresenter().generateUri(imgType);

            }
        });


    }




    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        ImageView view = (ImageView) v;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {// 处理触摸手势

            case MotionEvent.ACTION_DOWN:

                // The matrix is saved at the start of the gesture. Each move restores it and
                // applies the total offset, so moves do not pile up.
                savedMatrix.set(getPresenter().matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = getPresenter().spacing(event);
                // Example: fingers 8 px apart do not start a zoom, so the mode stays DRAG.
                if (oldDist > 10f) {
                    savedMatrix.set(getPresenter().matrix);
                    getPresenter().midPoint(mid, event);
                    mode = ZOOM;
                }

                break;
            case MotionEvent.ACTION_MOVE:

                if (mode == DRAG) {
                    // 移动
                    getPresenter().matrix.set(savedMatrix);
                    getPresenter().matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mode == ZOOM) {
                    // 缩放
                    float newDist = getPresenter().spacing(event);
                    if (newDist > 10f) {
                        getPresenter().matrix.set(savedMatrix);
                        // Example: oldDist 100 and newDist 150 give a scale of 1.5 about the
                        // midpoint, applied to the saved matrix rather than the previous step's
                        // result.
                        float scale = newDist / oldDist;
                        getPresenter().matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                }
                break;
        }

        // Returning true consumes the event, so the following MOVE and UP events keep arriving.
        view.setImageMatrix(getPresenter().matrix);

        return true;
    }

}
