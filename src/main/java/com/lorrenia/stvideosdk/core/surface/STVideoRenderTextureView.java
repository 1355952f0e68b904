/*
 * A TextureView that places STVideoRender between a video player and the screen. The view's own
 * SurfaceTexture becomes the render's output. getSurfaceTexture and the proxied listener callbacks
 * hand out the render's input SurfaceTexture, so a player that decodes into it has its frames
 * processed before display. Video and output sizes can be set before or after the input surface
 * exists. They are stored and forwarded once the input surface is created and both video
 * dimensions are positive. Destroying the view's SurfaceTexture releases the render.
 */
package com.lorrenia.stvideosdk.core.surface;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.lorrenia.stvideosdk.core.common.ITimeCallback;
import com.lorrenia.stvideosdk.core.common.VideoMultiGrid;
import com.lorrenia.stvideosdk.core.media.STVideoRender;
import com.lorrenia.stvideosdk.core.opengl.STIOSurfaceProxy;
import com.lorrenia.stvideosdk.core.utils.Logger;

/**
 * 功能：视频播放Render TextureView
 */
public class STVideoRenderTextureView extends TextureView {

    /**
     * Listener given by callers; it is never registered with TextureView and is called only from
     * mProxyListener.
     */
    private TextureView.SurfaceTextureListener mSetListener;

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mOutputTextureWidth = 0;
    private int mOutputTextureHeight = 0;
    private int mVideoPlayRenderType = 0;
    /**
     * Volatile so that a write from the input-surface callback is seen by any thread reading it in
     * isAvailable or setInputVideoSizeForRender.
     */
    private volatile boolean mInputSurfaceCreated = false;
    private STVideoRender mVideoRender;

    public STVideoRenderTextureView(Context context) {
        super(context);
        initRender(context);
    }

    public STVideoRenderTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRender(context);
    }

    public STVideoRenderTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRender(context);
    }

    public STVideoRenderTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initRender(context);
    }

    private void initRender(Context context) {
        //创建VideoRender
        mVideoRender = new STVideoRender(context);
        mVideoRender.setOnInputSurfaceListener(new STIOSurfaceProxy.OnInputSurfaceListener() {
            @Override
            public void onInputSurfaceCreated(Surface surface) {
                mInputSurfaceCreated = true;
                // Applies any size that was stored before the input surface existed.
                setInputVideoSizeForRender();
            }

            @Override
            public void onInputSurfaceDestroyed() {
            }
        });
        // Calls super directly because this class's override only stores the listener;
        // mProxyListener is already set here, since field initializers run before constructor
        // code.
        super.setSurfaceTextureListener(mProxyListener);
    }

    public void setInputVideoSize(int videoWidth, int videoHeight) {
        // Ratio type 100 gives a square output.
        setInputVideoSize(videoWidth, videoHeight, 100);
    }

    public void setInputVideoSize(int videoWidth, int videoHeight, int displayRatioType) {
        logMsg("setInputVideoSize()---->>videoWidth: " + videoWidth + ", videoHeight: " + videoHeight + ", displayRatioType: " + displayRatioType);
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        mOutputTextureWidth = 0;
        // Output height is the longer video side and the width follows the ratio type: for
        // 1280x720, type 100 gives 1280x1280, 101 gives 960x1280 and 102 gives 720x1280. Any other
        // type leaves the width at 0, and mVideoPlayRenderType keeps its previous value.
        mOutputTextureHeight = Math.max(videoWidth, videoHeight);
        //根据输出比例，找到对应的输出视频宽度
        if (displayRatioType == 100) {
            mOutputTextureWidth = mOutputTextureHeight;
        } else if (displayRatioType == 101) {
            mOutputTextureWidth = (mOutputTextureHeight * 3) / 4;
        } else if (displayRatioType == 102) {
            mOutputTextureWidth = (mOutputTextureHeight * 9) / 16;
        }
        setInputVideoSizeForRender();
    }

    public void setInputVideoSize(int videoWidth, int videoHeight,
                                  int outputTextureWidth, int outputTextureHeight, int videoPlayRenderType) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        mOutputTextureWidth = outputTextureWidth;
        mOutputTextureHeight = outputTextureHeight;
        mVideoPlayRenderType = videoPlayRenderType;
        setInputVideoSizeForRender();
    }

    private void setInputVideoSizeForRender() {
        // Until both conditions hold, the values only sit in the fields; the input-surface
        // callback retries this call.
        if (mInputSurfaceCreated && mVideoWidth > 0 && mVideoHeight > 0) {
            mVideoRender.setInputVideoSize(mVideoWidth, mVideoHeight,
                    mOutputTextureWidth, mOutputTextureHeight, mVideoPlayRenderType);
        }
    }

    @Override
    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        //外部设置的Listener由mProxyListener代理，回调中的SurfaceTexture为Render中的输入SurfaceTexture
        mSetListener = listener;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        //Video播放拿到此SurfaceTexture作为输出
        return mVideoRender.getInputSurfaceTexture();
    }

    @Override
    public boolean isAvailable() {
        // Requires both the view's own SurfaceTexture and the render's input surface.
        return mInputSurfaceCreated && super.isAvailable();
    }

    //设置多宫格视频
    public void setVideoMultiGrid(VideoMultiGrid videoMultiGrid) {
        mVideoRender.setVideoMultiGrid(videoMultiGrid);
    }

    //设置Duet视频信息
    public void setDuetVideoInfo(STVideoRender.DuetVideoInfo duetVideoInfoLeft, STVideoRender.DuetVideoInfo duetVideoInfoRight) {
        mVideoRender.setDuetVideoInfo(duetVideoInfoLeft, duetVideoInfoRight);
    }

    /**
     * 设置多宫格视频播放时间回调
     */
    public void setPlayVideoMultiGridTimeCallback(ITimeCallback callback) {
        mVideoRender.setPlayVideoMultiGridTimeCallback(callback);
    }

    /**
     * 设置视频播放时间回调
     */
    public void setPlayVideoTimeCallback(ITimeCallback callback) {
        mVideoRender.setPlayVideoTimeCallback(callback);
    }

    //使用SurfaceTextureListener代理上述的功能
    private final SurfaceTextureListener mProxyListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            logMsg("onSurfaceTextureAvailable(11)---->>width: " + width + ", height: " + height);
            // Each available or resize event wraps the view's SurfaceTexture in a new Surface and
            // passes it to the render as output, together with the view size.
            mVideoRender.updateSurface(new Surface(surface), width, height);
            if (mSetListener != null) {
                // The caller sees the render's input SurfaceTexture, not the view's own.
                mSetListener.onSurfaceTextureAvailable(
                        mVideoRender.getInputSurfaceTexture(), width, height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            logMsg("onSurfaceTextureSizeChanged(22)---->>width: " + width + ", height: " + height);
            mVideoRender.updateSurface(new Surface(surface), width, height);
            if (mSetListener != null) {
                mSetListener.onSurfaceTextureSizeChanged(
                        mVideoRender.getInputSurfaceTexture(), width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            logMsg("onSurfaceTextureDestroyed(33)---->>");
            boolean ret = true;
            if (mSetListener != null) {
                // The caller is notified first, while the input SurfaceTexture still exists; the
                // render then drops its output and is released. The caller's answer, or true when
                // there is no listener, tells TextureView whether to release the view's
                // SurfaceTexture.
                ret = mSetListener.onSurfaceTextureDestroyed(
                        mVideoRender.getInputSurfaceTexture());
            }
            mVideoRender.destroySurface();
            mVideoRender.release();
            return ret;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            if (mSetListener != null) {
                // Unlike the other callbacks, this one passes on the view's own SurfaceTexture.
                mSetListener.onSurfaceTextureUpdated(surface);
            }
        }
    };

    private void logMsg(String msg) {
        // Every message from this view is logged at error level.
        Logger.e(msg);
    }
}
