/*
 * Swipe-to-reveal row container: the first child is a delete view parked off the left edge and the
 * second is the content, and a ViewDragHelper drags either one sideways while the other is re-laid
 * out to stay attached to it. onFinishInflate must run first, since it picks the children and
 * creates the helper that touch, clamp and settle calls all use. On release the row snaps open or
 * shut through isShowDelete, computeScroll keeps the settle animation going frame by frame, and
 * the listener hears onOpen or onClose.
 */
package cn.garlefen.mysmartdemo.widget.swiperecycler;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SlideDelete extends ViewGroup {

    public SlideDelete(Context context) {
        super(context);
    }

    public SlideDelete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideDelete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    private View mDelete;
    private View mContent;
    private int mDeleteWidth;
    private int mDeleteHeight;
    private int mContentWidth;
    private int mContentHeight;
    private ViewDragHelper viewDragHelper;
    private OnSlideDeleteListener onSlideDeleteListener;
    private boolean mIsSlide = true;

    public interface  OnSlideDeleteListener{
        void onOpen(SlideDelete slideDelete);
        void onClose(SlideDelete slideDelete);
    }
    public void setOnSlideDeleteListener(OnSlideDeleteListener onSlideDeleteListener){
        this.onSlideDeleteListener=onSlideDeleteListener;
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child order comes from the layout: index 0 is the delete view and index 1 the content.
        mDelete = getChildAt(0);
        mContent=getChildAt(1);
        viewDragHelper = ViewDragHelper.create(this, new MyDrawHelper());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //内容的测量
        mContent.measure(widthMeasureSpec,heightMeasureSpec);

        //删除的测量
        ViewGroup.LayoutParams layoutParams = mDelete.getLayoutParams();
        // The delete view gets exactly its layout params' width and height, whatever the parent's
        // specs allow.
        int deleteWidth = MeasureSpec.makeMeasureSpec(layoutParams.width,MeasureSpec.EXACTLY) ;
        int deleteHeight = MeasureSpec.makeMeasureSpec(layoutParams.height,MeasureSpec.EXACTLY);
        mDelete.measure(deleteWidth,deleteHeight);
        setMeasuredDimension(widthMeasureSpec,heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 内容的布局
        mContentWidth = mContent.getMeasuredWidth();
        mContentHeight = mContent.getMeasuredHeight();
        mContent.layout(0, 0, mContentWidth, mContentHeight);
        // 删除的布局
        mDeleteWidth = mDelete.getMeasuredWidth();
        mDeleteHeight = mDelete.getMeasuredHeight();
        // The delete view starts hidden left of the content, e.g. width 200 gives left -200, right
        // 0, with the content's height.
        mDelete.layout(-mDeleteWidth, 0, 0, mContentHeight);
    }
    /**
     * 是否允许拖动；关闭后触摸事件仍被接收(交给OnTouchListener)，只是不再拖动
     */
    public void setSlide(boolean isSlide){
        this.mIsSlide=isSlide;
    }
    public void isShowDelete(boolean isShowDelete){
        if(isShowDelete){
            // ViewDragHelper settles one view at a time, so the second call (delete view) is the
            // one computeScroll animates, and onViewPositionChanged carries the content along.
            viewDragHelper.smoothSlideViewTo(mContent,mDeleteWidth, 0);
            viewDragHelper.smoothSlideViewTo(mDelete,0, 0);
        }else{
            viewDragHelper.smoothSlideViewTo(mContent,0, 0);
            viewDragHelper.smoothSlideViewTo(mDelete,-mDeleteWidth, 0);
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        // continueSettling(true) moves the settling view one step and returns true while it has
        // further to go, so invalidating re-enters computeScroll each frame.
        if(viewDragHelper.continueSettling(true)){
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mIsSlide){
            viewDragHelper.processTouchEvent(event);
        }
        // Always consumes the event so the rest of the gesture keeps arriving, even with dragging
        // off.
        return true;
    }

    class MyDrawHelper extends ViewDragHelper.Callback{
        //不同的view拥有不同的事件
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            if(mContent==child||mDelete==child){
                return true;
            }
            return false;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
           // Content stays between 0 (closed) and mDeleteWidth (open); with width 200, a drag to
           // 250 is held at 200 and one to -30 at 0.
           if(child==mContent){
               if(left<0){
                   left=0;
               }else if(left>mDeleteWidth){
                   left=mDeleteWidth;
               }
           }
            if(child==mDelete){
                if(left>0){
                    left=0;
                }else if(left<-mDeleteWidth){
                    left=-mDeleteWidth;
                }
            }
            return left;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return super.clampViewPositionVertical(child, top, dy);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            invalidate();
        if(changedView==mContent){
            // The delete view's right edge follows the content's left edge: content left 80 with
            // width 200 puts delete at -120..80.
            int tempDeleteLeft=-mDeleteWidth+left;
            mDelete.layout(tempDeleteLeft,0,left,mDeleteHeight);
        }else  {
            // Reverse case: delete at -50 with width 200 puts content left at 150.
            int tempContentLeft=mDeleteWidth+left;
            int tempContentRight=mContentWidth+tempContentLeft;
            mContent.layout(tempContentLeft,0,tempContentRight,mContentHeight);
        }

        }


        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
           int mConLeft=mContent.getLeft();

            // Threshold is half the delete width: with width 200, content left 101 opens and 100
            // closes; the listener is told on every release, even if the state didn't change.
            if(mConLeft>mDeleteWidth/2){
                isShowDelete(true);
                if(onSlideDeleteListener!=null){
                    onSlideDeleteListener.onOpen(SlideDelete.this);
                }
            }else{
                isShowDelete(false);
                if(onSlideDeleteListener!=null){
                    onSlideDeleteListener.onClose(SlideDelete.this);
                }
            }
            super.onViewReleased(releasedChild, xvel, yvel);
        }
    }

}
