/*
 * A TextureView that hosts an ST3DMagicRender: it hands the render a Surface built from its
 * SurfaceTexture, drives the render's frames from a background AnimationUpdater thread at about 60
 * frames per second, and turns touch drags and pinches into rotate, fling and scale calls. Surface
 * state is written under the view's own lock by both the texture callbacks and set3DMagicRender,
 * so the render gets the surface whichever of the two comes first. Frames are pushed only after
 * the render reports its surface through OnRenderSurfaceCallback. The updater is paused when the
 * window is hidden or the view detached, and resumed on attach or when the window becomes visible.
 */
package com.lorrenia.stvideosdk.core.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.lang.ref.WeakReference;

public class ST3DMagicRenderTextureView extends TextureView
        implements TextureView.SurfaceTextureListener, View.OnTouchListener , ScaleGestureDetector.OnScaleGestureListener,ST3DMagicRender.OnRenderSurfaceCallback{

    /**
     * Size handed to the render: rounded down to multiples of 4 by resizeViewLayout and reset to 0
     * when the texture is destroyed.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private SurfaceTexture mSurfaceTexture;
    private boolean isSurfaceAvailable = false;
    /**
     * Set and cleared by the render's own surface callbacks; the animation thread pushes frames
     * only while it is true.
     */
    private boolean isRenderSurfaceUpdate=false;
    /**
     * Volatile because the animation thread reads it while the UI thread may swap it.
     */
    private volatile ST3DMagicRender mST3DMagicRender;
    private volatile OnBarrageTimeUpdateListener mBarrageTimeUpdateListener;

    public ST3DMagicRenderTextureView(Context context) {
        super(context);
        initRenderLogic(context);
    }

    public ST3DMagicRenderTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRenderLogic(context);
    }

    public ST3DMagicRenderTextureView(Context context, AttributeSet attrs,
                                       int defStyle) {
        super(context, attrs, defStyle);
        initRenderLogic(context);
    }

    public ST3DMagicRenderTextureView(Context context, AttributeSet attrs,
                                       int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initRenderLogic(context);
    }

    /**
     * Detaches this view as callback from the previous render before attaching to the new one. If
     * a usable surface already exists it is passed on at once, because onSurfaceTextureAvailable
     * will not fire again for it. Passing null just detaches.
     */
    public void set3DMagicRender(ST3DMagicRender render) {
        synchronized (this) {
            if (this.mST3DMagicRender != null) {
                this.mST3DMagicRender.setOnRenderSurfaceCallback(null);
            }
            this.mST3DMagicRender = render;
            if (this.mST3DMagicRender == null) {
                return;
            }
            this.mST3DMagicRender.setOnRenderSurfaceCallback(this);
            // The product test rejects a size where either side is 0.
            if (isSurfaceAvailable && mSurfaceTexture != null && mST3DMagicRender != null && mSurfaceWidth * mSurfaceHeight > 0) {
                mST3DMagicRender.updateSurface(new Surface(mSurfaceTexture), mSurfaceWidth, mSurfaceHeight);
            }
        }
    }


    /**
     * Off by default: onTouch returns false and ignores gestures until enableTouch(true).
     */
    private boolean isTouchEnable = false;

    public void enableTouch(boolean value) {
        isTouchEnable = value;
    }

    public ST3DMagicRender get3DMagicRender() {
        return mST3DMagicRender;
    }

    public void setOnBarrageTimeUpdateListener(OnBarrageTimeUpdateListener listener){
        this.mBarrageTimeUpdateListener=listener;
    }

    /**
     * Called by every constructor. Field initializers run before the constructor body, so
     * mAnimatorUpdateListener is already set here; the updater thread starts right away, before
     * the view is attached.
     */
    private void initRenderLogic(Context context) {
        setSurfaceTextureListener(this);
        setOnTouchListener(this);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);

        mAnimator=new AnimationUpdater();
        mAnimator.setAnimatorUpdateListener(mAnimatorUpdateListener);
        mAnimator.start();
    }

    /**
     * 渲染动画监听器
     */
    private final OnAnimationUpdateListener mAnimatorUpdateListener = new OnAnimationUpdateListener() {
        @Override
        public long onAnimationUpdate(long interval) {
            // Local copy of the volatile field, so the null check and both calls use the same
            // render.
            ST3DMagicRender render = mST3DMagicRender;
            // Without a ready render the full interval is reported as spent, so the updater
            // computes 16 - 16 = 0 and does not sleep.
            long cost=interval;
            if (render != null && isRenderSurfaceUpdate) {

                render.updateBarrageTimeFromCallback();
                cost = render.updateFrame(interval);
            }
            return cost;
        }
    };

    /**
     * 动画播放
     */
    private AnimationUpdater mAnimator;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resumeAnimator();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Logger.d("Window visibility changed: " + visibility);
        if (visibility == VISIBLE) {
            resumeAnimator();
        } else {
            pauseAnimator();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        pauseAnimator();
        super.onDetachedFromWindow();
    }

    /**
     * Reinstalls the listener cleared by pauseAnimator; start() does nothing if the thread is
     * still marked running.
     */
    private void resumeAnimator(){
        mAnimator.setAnimatorUpdateListener(mAnimatorUpdateListener);
        mAnimator.start();
    }

    /**
     * Clearing the listener stops render calls at once, even while the thread finishes its current
     * iteration.
     */
    private void pauseAnimator(){
        mAnimator.stop();
        mAnimator.setAnimatorUpdateListener(null);
    }

    /**
     * A texture size that is not a multiple of 4 is not passed on: the view shrinks its layout to
     * the aligned size and centres itself with margins, e.g. 1083 x 1922 becomes 1080 x 1920 with
     * left and top margins of 1. The surface reaches the render only from a callback whose size is
     * already aligned.
     */
    private void resizeViewLayout(final SurfaceTexture surface, final int width, final int height) {
        if (width % 4 != 0 || height % 4 != 0) {
            mSurfaceWidth = width / 4 * 4;
            mSurfaceHeight = height / 4 * 4;

            int offsetX = (width - mSurfaceWidth) / 2;
            int offsetY = (height - mSurfaceHeight) / 2;

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            lp.width = mSurfaceWidth;
            lp.height = mSurfaceHeight;
            lp.leftMargin = offsetX;
            lp.topMargin = offsetY;
            setLayoutParams(lp);
        } else {
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            // Only this branch marks the surface usable, so set3DMagicRender never sees an
            // unaligned size.
            isSurfaceAvailable = true;
            mSurfaceTexture = surface;

            if (mST3DMagicRender != null) {
                mST3DMagicRender.updateSurface(new Surface(surface), mSurfaceWidth, mSurfaceHeight);
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (this) {
            resizeViewLayout(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        synchronized (this) {
            resizeViewLayout(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (this) {
            isSurfaceAvailable = false;
            mSurfaceTexture = null;
            mSurfaceWidth = 0;
            mSurfaceHeight = 0;
        }
        // Returning true lets TextureView release the SurfaceTexture; nothing here keeps it, and
        // the next attach brings a new one through onSurfaceTextureAvailable.
        return true;
    }

    /**
     * Pointer position at ACTION_DOWN; rotation is measured from here for the whole drag.
     */
    private float mLastX;
    private float mLastY;
    private float mDeltaX;
    private float mDeltaY;
    /**
     * Position at the last move that passed the threshold; the step from it is kept as fling speed
     * for ACTION_UP.
     */
    private float mMoveLastX;
    private float mMoveLastY;
    private float mMoveDeltaX;
    private float mMoveDeltaY;
    /**
     * Movement in pixels that must be exceeded on either axis before a drag rotates.
     */
    private float mDeltaValue = 2f;
    private boolean isScaling = false;
    private boolean isRotateAnim = false;

    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Example: down at (100,100); a move to (101,100) is within 2 px and ignored; a move to
     * (110,104) calls setRotate(10,4); a move to (115,106) calls setRotate(15,6) and leaves a step
     * of (5,2), so ACTION_UP calls setRotateAnim(5,2). Returning true consumes every event while
     * touch is on.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!isTouchEnable) return false;
        // getAction() is not masked, so only the listed single-pointer actions match; other
        // actions reach only the scale detector below.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isScaling = false;
                isRotateAnim = false;
                mLastX = event.getX();
                mLastY = event.getY();
                mMoveLastX = event.getX();
                mMoveLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isScaling) {
                    mDeltaX = event.getX() - mLastX;
                    mDeltaY = event.getY() - mLastY;

                    if (Math.abs(mDeltaX) > Math.abs(mDeltaValue) || Math.abs(mDeltaY) > Math.abs(mDeltaValue)) {
                        if (mST3DMagicRender != null) {
                            Logger.e("ACTION_MOVE: " + mDeltaX + ", " + mDeltaY);
                            mST3DMagicRender.setRotate(mDeltaX, mDeltaY);
                        }
                        isRotateAnim = true;

                        mMoveDeltaX = event.getX() - mMoveLastX;
                        mMoveDeltaY = event.getY() - mMoveLastY;

                        mMoveLastX = event.getX();
                        mMoveLastY = event.getY();
                    }
                } else {
                    isRotateAnim = false;
                }

                break;
            case MotionEvent.ACTION_UP:
                // After a pinch, or with no drag past the threshold, the fling speed is zeroed so
                // the render gets setRotateAnim(0,0).
                if (isScaling || !isRotateAnim) {
                    mMoveDeltaX = 0;
                    mMoveDeltaY = 0;
                }
                if (mST3DMagicRender != null) {
                    mST3DMagicRender.setRotateAnim(mMoveDeltaX, mMoveDeltaY);
                    Logger.e("setRotateAnim: " + mMoveDeltaX + ", " + mMoveDeltaY);
                }
                isRotateAnim = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mST3DMagicRender != null) {
                    mST3DMagicRender.setRotateAnim(0, 0);
                }
                break;

        }
        // Fed after the switch, so isScaling set by onScale affects only the following events.
        mScaleGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        Logger.e("onScale: " + scaleGestureDetector.getScaleFactor());
        float currentScale = scaleGestureDetector.getScaleFactor();
        // Maps the per-step factor around 0: 1.1 gives 0.5, 0.9 gives -0.5, no change gives 0.
        currentScale = (currentScale - 1f) * 5f;
        isScaling = true;
        if (mST3DMagicRender != null) {
            mST3DMagicRender.setScale(currentScale);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }


    @Override
    public void onSurfaceAttachError(STVideoException e) {

    }

    /**
     * Frames start flowing only once the render confirms its surface.
     */
    @Override
    public void onSurfaceUpdate(Surface surface, int width, int height) {
        isRenderSurfaceUpdate=true;
    }

    @Override
    public void onSurfaceDestroyed() {
        isRenderSurfaceUpdate=false;
    }

    @Override
    public long onBarrageTimeUpdate() {
        OnBarrageTimeUpdateListener listener = mBarrageTimeUpdateListener;
        // -1 tells the render that no time source is set.
        if(listener==null) return -1;
        return listener.onBarrageTimeUpdate();
    }

    public interface OnBarrageTimeUpdateListener{
        long onBarrageTimeUpdate();
    }

    /**
     * 动画更新器，渲染线程
     */
    public static class AnimationUpdater {

        /**
         * Body of the updater thread. Each loop asks the listener to draw and sleeps for what is
         * left of the frame.
         */
        private static class AnimationRunnable implements Runnable{
            private WeakReference<AnimationUpdater> mUpdater;
            /**
             * Integer division: 1000 / 60 = 16 ms.
             */
            private final long frameDelay = 1000 / 60;

            public AnimationRunnable(WeakReference<AnimationUpdater> updater){
                mUpdater=updater;
            }

            @Override
            public void run() {
                boolean isEnd = false;
                // carries over between frames when no listener is set
                long cost=16;

                while (!isEnd) {
                    try {
                        OnAnimationUpdateListener listener = (mUpdater.get() == null) ? null : mUpdater.get().mListener;
                        if (listener != null) {
                            cost = listener.onAnimationUpdate(16);
                        }
                        // The listener returns the time it used: a cost of 6 ms gives a sleep of
                        // 16 - 6 = 10 ms; a cost of 16 or more skips the sleep.
                        cost=frameDelay-cost;
                        if (cost>0) {
                            Thread.sleep(cost);
                        }
                        // The loop ends once stop() clears isRunning, a later start() has replaced
                        // this thread, or the updater has been garbage-collected. The thread only
                        // holds a weak reference, so it never keeps the view alive.
                        AnimationUpdater updater = mUpdater.get();
                        isEnd = (updater == null) ? true : (!updater.isRunning || updater.mThread != Thread.currentThread());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        

        /**
         * Read by the runnable through the weak reference on every loop, so changes take effect on
         * the next frame.
         */
        protected OnAnimationUpdateListener mListener;
        protected boolean isRunning = false;
        private volatile Thread mThread;


        public AnimationUpdater() {
            super();
        }

        /**
         * 设置动画监听器
         */
        public void setAnimatorUpdateListener(OnAnimationUpdateListener listener) {
            mListener = listener;
        }

        /**
         * 开始动画播放
         */
        public void start() {
            synchronized (this) {
                if (!isRunning){
                    mThread = new Thread(new AnimationRunnable(new WeakReference<>(this)));
                    mThread.start();
                    isRunning=true;
                }
            }
        }

        /**
         * 暂停动画播放
         */
        public void stop() {
            // Only clears the flag; the thread leaves its loop after its current frame and sleep.
            synchronized (this) {
                isRunning=false;
            }
        }
    }

    /**
     * 动画更新事件
     */
    public interface OnAnimationUpdateListener {
        /**
         * Returns the milliseconds the frame took, which the updater subtracts from its 16 ms
         * frame time.
         */
        long onAnimationUpdate(long interval);
    }
}
