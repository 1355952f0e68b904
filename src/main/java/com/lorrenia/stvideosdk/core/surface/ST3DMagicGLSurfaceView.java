/*
 * A GLSurfaceView that draws a 3D magic sticker through ST3DMagicFilterProcessor, and lets the
 * user rotate it by dragging and scale it by pinching. The view takes calls on the UI thread and
 * hands them to the nested STGLRenderer, either through queueEvent or through synchronized setters
 * that set flags. The renderer acts on those flags on the GL thread in onDrawFrame. Rotation,
 * scaling and user info have no effect until a resource has loaded. When the surface is destroyed,
 * the processor is released and the flags are reset, so the same resource and user info are
 * applied again once a new surface arrives.
 */
package com.lorrenia.stvideosdk.core.surface;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;

import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.filter.Sticker3DMagicConfigInfo;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.GlUtil;
import com.lorrenia.stvideosdk.core.opengl.TextureDrawer;
import com.lorrenia.stvideosdk.core.processor.ST3DMagicFilterProcessor;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 功能：3D魔法的SurfaceView
 */
public class ST3DMagicGLSurfaceView extends GLSurfaceView implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
    private final STGLRenderer renderer;
    private boolean isTouchEnable = false;

    private float mLastX;//判断滑动距离
    private float mLastY;
    private float mDeltaX;//x轴滑动量
    private float mDeltaY;//y轴滑动量
    /**
     * Minimum drag in pixels along either axis before a move is applied as rotation.
     */
    private float mDeltaValue = 2.0f;
    private ScaleGestureDetector scaleGestureDetector;//多指缩放触摸事件
    /**
     * Set once a pinch passes the scale threshold, and while it is set drags do not rotate; it is
     * cleared on each DOWN and UP.
     */
    private boolean isScaling = false;

    public ST3DMagicGLSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);//OpenGL ES 2.0的OpenGL渲染Context
        renderer = new STGLRenderer();
        setRenderer(renderer);   //设置Renderer来处理实际的图形绘图
        initVideoSDK(context);
    }

    public ST3DMagicGLSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setEGLContextClientVersion(2);
        renderer = new STGLRenderer();
        setRenderer(renderer);
        initVideoSDK(context);
        // Only this constructor registers touch and pinch handling, so a view built with the
        // single-context constructor never gets onTouch and ignores gestures.
        initListener(context);
    }

    private void initVideoSDK(Context context) {
        APP.INSTANCE.setContext(context.getApplicationContext());
    }

    private void initListener(Context context) {
        setOnTouchListener(this);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    public void loadResource(final String resourcePath) {
        // Queued to the GL thread, where the renderer only records the path; the load itself
        // happens in the next onDrawFrame.
        queueEvent(() -> renderer.loadResource(resourcePath));
    }

    public void changeUserInfoList(List<Sticker3DMagicConfigInfo.Sticker3DUserInfo> userInfoList) {
        // Called directly, not queued; the synchronized setter only stores the list, and it is
        // handed to the processor on a later frame once a resource has loaded.
        renderer.changeUserInfoList(userInfoList);
    }

    public void enableTouch(boolean isEnable) {
        this.isTouchEnable = isEnable;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Queued before the superclass handles destruction, so that the renderer releases the
        // processor and re-arms reloading on the GL thread.
        queueEvent(renderer::onSurfaceDestroyed);
        super.surfaceDestroyed(holder);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!isTouchEnable) {
            // Returning false leaves touches unconsumed while touch is disabled.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                isScaling = false;
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!isScaling) { //正在缩放时，不处理旋转
                    mDeltaX = event.getX() - mLastX;
                    mDeltaY = event.getY() - mLastY;
                    // mLast moves only when a step passes the threshold, so small moves add up:
                    // after two 1.5 px moves the first is skipped, and the second applies the 3 px
                    // total.
                    if (Math.abs(mDeltaX) > Math.abs(mDeltaValue) || Math.abs(mDeltaY) > Math.abs(mDeltaValue)) {
                        mLastX = event.getX();
                        mLastY = event.getY();
                        renderer.setRotate(mDeltaX, mDeltaY);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                isScaling = false;
                break;
            }
        }
        //多指缩放事件
        scaleGestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming. The detector is fed after the
        // switch, so a MOVE that starts scaling has already been checked for rotation with the old
        // isScaling value.
        return true;
    }

    /**
     * OpenGL渲染器
     * onSurfaceCreated->onSurfaceChanged->onDrawFrame->onDrawFrame->...
     */
    private static class STGLRenderer implements GLSurfaceView.Renderer {
        private int surfaceWidth;//宽
        private int surfaceHeight;//高
        private TextureDrawer textureDrawer;//纹理Drawer
        private ST3DMagicFilterProcessor filterProcessor;//滤镜处理器
        private boolean isNeedLoadResource = false;
        /**
         * True only after filterProcessor.loadResource succeeded; it gates rotation, scaling, user
         * info and filtering.
         */
        private boolean resourceHaseLoaded = false;
        private String resourcePath = null;
        /**
         * Blank texture of the surface size, drawn whenever no resource is loaded.
         */
        private int mRenderTextureId;
        private boolean isNeedAddUserInfo = false;
        private List<Sticker3DMagicConfigInfo.Sticker3DUserInfo> mUserInfoList;//用户信息

        public STGLRenderer() {
        }

        public void loadResource(String resourcePath) {
            isNeedLoadResource = true;
            this.resourcePath = resourcePath;
        }

        public synchronized void changeUserInfoList(List<Sticker3DMagicConfigInfo.Sticker3DUserInfo> userInfoList) {
            this.mUserInfoList = userInfoList;
            isNeedAddUserInfo = true;
        }

        public synchronized void setRotate(float deltaX, float deltaY) {
            if (resourceHaseLoaded && filterProcessor != null) {
                if (surfaceHeight * surfaceHeight > 0) {
                    // A drag across the full surface height or width maps to 180, with the
                    // vertical drag passed first; for example, a 270 px horizontal drag on a 1080
                    // px wide surface passes 45 as the second argument.
                    filterProcessor.setRotate(deltaY / surfaceHeight * 180.0f, deltaX / surfaceWidth * 180.0f);
                }
            }
        }

        public synchronized void setScale(float scale) {
            if (resourceHaseLoaded && filterProcessor != null) {
                filterProcessor.setScale(scale);
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Dropping the drawer makes onDrawFrame build a new drawer and texture for the new GL
            // context.
            textureDrawer = null;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Sizes are rounded down to a multiple of 4, e.g. 1082 becomes 1080.
            surfaceWidth = width / 4 * 4;
            surfaceHeight = height / 4 * 4;
            // The processor survives size changes and is only created again after
            // onSurfaceDestroyed has cleared it.
            if (filterProcessor == null) {
                filterProcessor = new ST3DMagicFilterProcessor();
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Created on the first frame after onSurfaceCreated, so the texture keeps the surface
            // size of that moment.
            if (textureDrawer == null) {
                textureDrawer = new TextureDrawer();  //初始化Drawer
                textureDrawer.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);//设置默认Coords
                mRenderTextureId = GlUtil.create2DTexture(surfaceWidth, surfaceHeight);
            }
            //首次加载素材
            if (isNeedLoadResource && !resourceHaseLoaded && !TextUtils.isEmpty(resourcePath)) {
                // The request is cleared before loading, so a failed load is not retried until
                // loadResource is called again; the blank texture is drawn in the meantime.
                isNeedLoadResource = false;
                resourceHaseLoaded = filterProcessor.loadResource(resourcePath);
            }
            int texID = mRenderTextureId;
            //与onSurfaceDestroyed中的释放互斥
            synchronized (this) {
                if (resourceHaseLoaded && filterProcessor != null) {
                    //用户信息有变更时通知滤镜处理器
                    if (isNeedAddUserInfo) {
                        // Read and cleared under the same lock that changeUserInfoList takes, so a
                        // list set in between is picked up on a later frame.
                        isNeedAddUserInfo = false;
                        filterProcessor.changeUserInfoList(mUserInfoList);
                    }
                    // The texture id returned by the filter chain replaces the blank texture for
                    // drawing.
                    texID = filterProcessor.passFilterChain(0, 0, surfaceWidth, surfaceHeight);
                }
            }
            //绘制纹理到屏幕
            textureDrawer.drawFrame(texID, surfaceWidth, surfaceHeight);
        }

        public void onSurfaceDestroyed() {
            synchronized (this) {
                if (filterProcessor != null) {
                    filterProcessor.release();
                    filterProcessor = null;
                }
                if (resourceHaseLoaded) {
                    resourceHaseLoaded = false;
                    // resourcePath and the user list are kept, so once a new surface recreates the
                    // processor, the next frame reloads the resource and sends the list again if
                    // one was set.
                    isNeedLoadResource = true;
                    isNeedAddUserInfo = mUserInfoList != null;
                }
            }
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        Logger.e("onScale: " + detector.getScaleFactor());
        float scaleFactor = detector.getScaleFactor();
        //初次缩放超出阈值才算缩放
        isScaling = isScaling || (Math.abs(scaleFactor - 1.0f) > 0.05f);
        if (isScaling) {
            // Passes the change relative to 1, so 1.06 becomes 0.06 and a shrinking pinch gives a
            // negative value.
            renderer.setScale(scaleFactor - 1.0f);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to report onScale for this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }
}
