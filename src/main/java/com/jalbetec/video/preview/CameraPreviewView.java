/*
 * A SurfaceView that registers itself for its own holder's lifecycle events and relays them to one
 * ViewCallback. Creation passes the Surface with the view's current laid-out size, a size change
 * passes the new width and height, and destruction asks the callback to release its use of the
 * surface. A flag tracks whether the surface currently exists. Events raised while no callback is
 * set are not delivered, so a callback set after surfaceCreated should check isSurfaceCreated
 * rather than wait for createSurface.
 */
package com.jalbetec.video.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * <p>
 *     用于渲染视频的 SurfaceView
 * </p>
 */

public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreviewView";
    public static final int PREVIEW_WIDTH = 720;
    public static final int PREVIEW_HEIGHT = 1280;

    private boolean isSurfaceCreated = false;
    private ViewCallback viewCallback;

    public CameraPreviewView(Context context) {
        this(context, null);
    }

    public CameraPreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors end here, so every instance is subscribed to its holder's events from
     * construction.
     */
    public void init(Context context) {
        SurfaceHolder holder = this.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        final Surface surface = holder.getSurface();
        // These are the view's laid-out dimensions, not necessarily the surface buffer size;
        // surfaceChanged reports the buffer size afterwards.
        int videoWidth = getWidth();
        int videoHeight = getHeight();
        // The flag is set before the callback runs, so code inside createSurface already sees
        // isSurfaceCreated as true.
        isSurfaceCreated = true;
        if (viewCallback != null) {
            viewCallback.createSurface(surface, videoWidth, videoHeight);
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // 更新渲染模块的渲染宽高
        if (viewCallback != null) {
            // Called with the holder's format size after creation and on each later resize, so the
            // renderer can follow rotation or layout changes.
            viewCallback.resetRenderSize(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The flag is cleared before destroySurface runs, so code reacting to teardown already
        // sees the surface as gone.
        isSurfaceCreated = false;

        if (viewCallback != null) {
            viewCallback.destroySurface();
        }
    }

    /**
     * 设置 view surface 创建销毁的接口回调
     *
     * @param viewCallback
     */
    public void setCallback(ViewCallback viewCallback) {
        // Passing null detaches the listener; lifecycle events then update only the flag.
        this.viewCallback = viewCallback;
    }

    public interface ViewCallback {
        /**
         * surface view 创建了
         *
         * @param surface
         * @param videoWidth
         * @param videoHeight
         */
        void createSurface(Surface surface, int videoWidth, int videoHeight);

        /**
         * surface view 销毁了
         */
        void destroySurface();

        /**
         * 修正渲染窗口大小
         *
         * @param width
         * @param height
         */
        void resetRenderSize(int width, int height);

    }

    public boolean isSurfaceCreated() {
        return isSurfaceCreated;
    }
}
