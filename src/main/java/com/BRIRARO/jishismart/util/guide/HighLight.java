/*
 * Builder-style setters and addHighLight record options and targets, and show inflates each tip
 * layout into a private overlay ViewGroup added to the window's decor view. The overlay then does
 * the work as it is laid out, drawn and touched. onLayout finds each target by id, converts its
 * position to overlay coordinates, asks its callback for margins and places the tip. onDraw shades
 * the overlay and cuts the targets out, and onTouchEvent decides which touches to keep and when to
 * dismiss. The border style is read when the overlay is built, so it must be set before show.
 */
package com.BRIRARO.jishismart.util.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * First-run guide: an overlay on the whole window that points out views of the screen. Each
 * highlighted view gets a border (dashed or solid, round or square) and a tip inflated from a
 * layout, placed where its OnPosCallback says. A click on the overlay (anywhere with
 * setIsClickAll(true), else on a highlighted view) removes it and calls the OnClickCallback.
 */
public class HighLight {

    public enum MyType {
        DASH_LINE, FULL_LINE
    }

    public enum MyShape {
        CIRCULAR, RECTANGULAR
    }

    public interface OnClickCallback {
        void onClick();
    }

    /**
     * rightMargin and bottomMargin are the gaps between the view and the right and bottom edges of
     * the overlay; rectF is the view's place on the overlay. Fill marginInfo with the tip's place:
     * a left or top margin counts from the left or top edge, a right or bottom margin (when not 0)
     * from the right or bottom edge.
     */
    public interface OnPosCallback {
        void getPos(float rightMargin, float bottomMargin, RectF rectF, MarginInfo marginInfo);
    }

    public static class MarginInfo {
        public float topMargin;
        public float leftMargin;
        public float rightMargin;
        public float bottomMargin;
    }

    /**
     * Per-target state: what was passed to addHighLight, plus the inflated tip, the target's
     * rectangle in overlay coordinates (empty until a layout finds the target) and the margins
     * from the last callback run.
     */
    private static class ViewPosInfo {
        int viewId;
        int decorLayoutId;
        OnPosCallback onPosCallback;
        MyShape shape;
        View tipView;
        RectF rectF = new RectF();
        MarginInfo marginInfo = new MarginInfo();
    }

    private static final int SHADOW_COLOR = 0xCC000000;

    private Activity activity;
    /**
     * Defaults: the overlay keeps all touches, shades the screen, draws no border and dismisses on
     * a click anywhere.
     */
    private boolean intercept = true;
    private boolean shadow = true;
    private boolean isNeedBorder = false;
    private boolean isClickAll = true;
    private MyType borderType = MyType.FULL_LINE;
    private OnClickCallback onClickCallback;
    private final List<ViewPosInfo> viewPosInfos = new ArrayList<>();
    private HightLightView hightLightView;

    /**
     * The context must be an Activity, or the cast fails; the activity supplies the window and the
     * findViewById lookups for the targets.
     */
    public HighLight(Context context) {
        this.activity = (Activity) context;
    }

    /** whether the overlay keeps touches from the screen under it */
    public HighLight setIntercept(boolean intercept) {
        this.intercept = intercept;
        return this;
    }

    /** whether the screen around the highlights is darkened */
    public HighLight setShadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    public HighLight setIsNeedBorder(boolean isNeedBorder) {
        this.isNeedBorder = isNeedBorder;
        return this;
    }

    public HighLight setIsClickAll(boolean isClickAll) {
        this.isClickAll = isClickAll;
        return this;
    }

    public HighLight setMyBroderType(MyType type) {
        this.borderType = type;
        return this;
    }

    public HighLight setOnClickCallback(OnClickCallback onClickCallback) {
        this.onClickCallback = onClickCallback;
        return this;
    }

    public HighLight addHighLight(int viewId, int decorLayoutId, OnPosCallback onPosCallback) {
        return addHighLight(viewId, decorLayoutId, onPosCallback, MyShape.RECTANGULAR);
    }

    /**
     * Targets are kept in the order added, and their tips become children in that order, so a
     * later tip draws above an earlier one where they overlap.
     */
    public HighLight addHighLight(int viewId, int decorLayoutId, OnPosCallback onPosCallback, MyShape shape) {
        ViewPosInfo info = new ViewPosInfo();
        info.viewId = viewId;
        info.decorLayoutId = decorLayoutId;
        info.onPosCallback = onPosCallback;
        info.shape = shape;
        viewPosInfos.add(info);
        return this;
    }

    /**
     * Lays the overlay over the window; the highlighted views are measured when it is laid out,
     * so show may be called before the screen has its size.
     */
    public void show() {
        // A second show while the overlay is up does nothing; after remove, show builds a new
        // overlay and inflates fresh tip views.
        if (hightLightView != null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        hightLightView = new HightLightView(activity);
        for (ViewPosInfo info : viewPosInfos) {
            // Inflated against the overlay but not attached, so the tip's root layout params are
            // built; it is then added explicitly.
            info.tipView = LayoutInflater.from(activity).inflate(info.decorLayoutId, hightLightView, false);
            hightLightView.addView(info.tipView);
        }
        decor.addView(hightLightView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void remove() {
        if (hightLightView == null) {
            return;
        }
        // The parent is looked up rather than stored; clearing the field afterwards lets show run
        // again.
        ViewGroup parent = (ViewGroup) hightLightView.getParent();
        if (parent != null) {
            parent.removeView(hightLightView);
        }
        hightLightView = null;
    }

    private class HightLightView extends ViewGroup {

        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * setWillNotDraw(false) is needed because a ViewGroup skips onDraw by default; borderType
         * is read here, so changing it later has no effect on this overlay.
         */
        HightLightView(Context context) {
            super(context);
            setWillNotDraw(false);
            // CLEAR erases every pixel it covers, which is how the targets are cut out of the
            // shade.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStrokeWidth(3);
            if (borderType == MyType.DASH_LINE) {
                borderPaint.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The overlay takes the full size from the decor's MATCH_PARENT spec, then each tip
            // wraps its content within that; onLayout reads the measured sizes.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            for (int i = 0; i < getChildCount(); i++) {
                measureChild(getChildAt(i), MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            int[] overlayLocation = new int[2];
            // Positions are in window coordinates; subtracting the overlay's own window position
            // gives overlay coordinates, e.g. a target at (100, 300) under an overlay at (0, 0)
            // gets a rectangle starting at (100, 300).
            getLocationInWindow(overlayLocation);
            for (ViewPosInfo info : viewPosInfos) {
                View target = activity.findViewById(info.viewId);
                // A target missing from the current layout gets a zero-size tip, and its rectangle
                // keeps whatever value it held before.
                if (target == null) {
                    info.tipView.layout(0, 0, 0, 0);
                    continue;
                }
                int[] location = new int[2];
                target.getLocationInWindow(location);
                float left = location[0] - overlayLocation[0];
                float top = location[1] - overlayLocation[1];
                info.rectF.set(left, top, left + target.getWidth(), top + target.getHeight());
                // Fresh margins on every layout keep a value from an earlier callback run from
                // lingering, which matters because any non-zero right or bottom margin wins over
                // left or top.
                info.marginInfo = new MarginInfo();
                info.onPosCallback.getPos(width - info.rectF.right, height - info.rectF.bottom, info.rectF, info.marginInfo);

                int tipWidth = info.tipView.getMeasuredWidth();
                int tipHeight = info.tipView.getMeasuredHeight();
                // Example: overlay width 1080, rightMargin 40 and a tip 300 wide give tipLeft 1080
                // - 40 - 300 = 740; with rightMargin 0 the tip starts at leftMargin.
                int tipLeft = info.marginInfo.rightMargin != 0
                        ? (int) (width - info.marginInfo.rightMargin - tipWidth)
                        : (int) info.marginInfo.leftMargin;
                int tipTop = info.marginInfo.bottomMargin != 0
                        ? (int) (height - info.marginInfo.bottomMargin - tipHeight)
                        : (int) info.marginInfo.topMargin;
                info.tipView.layout(tipLeft, tipTop, tipLeft + tipWidth, tipTop + tipHeight);
            }
            // The cut-outs depend on the rectangles just computed, so the overlay is redrawn.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Shade and holes go into an offscreen layer so CLEAR erases only the shade, not the
            // window content under the overlay; restoring the layer composites it back.
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            if (shadow) {
                canvas.drawColor(SHADOW_COLOR);
            }
            for (ViewPosInfo info : viewPosInfos) {
                // Without shade there is nothing to cut out.
                if (shadow) {
                    drawShape(canvas, info, clearPaint);
                }
            }
            canvas.restoreToCount(layer);
            // Borders are drawn after the layer is restored, so CLEAR can't touch them; the tips,
            // as children, are drawn after onDraw and sit on top of both.
            if (isNeedBorder) {
                for (ViewPosInfo info : viewPosInfos) {
                    drawShape(canvas, info, borderPaint);
                }
            }
        }

        private void drawShape(Canvas canvas, ViewPosInfo info, Paint paint) {
            // A target never found leaves the initial empty rectangle, which draws nothing.
            if (info.rectF.isEmpty()) {
                return;
            }
            if (info.shape == MyShape.CIRCULAR) {
                // Half the diagonal, so the circle passes through the rectangle's corners and
                // encloses it: a 60×80 view gives a radius of 50.
                float radius = (float) Math.hypot(info.rectF.width(), info.rectF.height()) / 2;
                canvas.drawCircle(info.rectF.centerX(), info.rectF.centerY(), radius, paint);
            } else {
                canvas.drawRect(info.rectF, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A touch counts as on a highlight if it falls inside any target's rectangle.
            boolean onHighLight = false;
            for (ViewPosInfo info : viewPosInfos) {
                if (info.rectF.contains(event.getX(), event.getY())) {
                    onHighLight = true;
                }
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // The down event must be claimed for the overlay to receive the later up; an
                // unclaimed touch passes to the views beneath.
                return intercept || isClickAll || onHighLight;
            }
            // Dismissal happens on lift: with isClickAll any lift dismisses, otherwise only a lift
            // inside a highlight. remove runs before the callback, so the callback may show a
            // guide again.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && (isClickAll || onHighLight)) {
                remove();
                if (onClickCallback != null) {
                    onClickCallback.onClick();
                }
            }
            return intercept || isClickAll || onHighLight;
        }
    }
}
