/*
 * Records the screen by mirroring a MediaProjection into a virtual display whose surface feeds a
 * texture that is created on the render thread. Each available frame is drawn, timestamped and
 * posted as a 1003 message, and the handler passes that texture to the encoder controller. The
 * constructor posts init, and setProjectionConfig blocks on a latch until init has created the
 * texture. setEncodeConfig builds the encoder on the GL scheduler's shared EGL context.
 * startRecord and stopRecord toggle the flag that lets frames through, while a frame-rate monitor
 * drops surplus frames. No filters or filter processor are used.
 */
package com.lorrenia.stvideosdk.core;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;

import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.controller.STVideoRecordController;
import com.lorrenia.stvideosdk.core.encoder.DefaultEncodeTimeCallback;
import com.lorrenia.stvideosdk.core.encoder.IEncodeTimeCallback;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.opengl.ClzPreviewTexture;
import com.lorrenia.stvideosdk.core.processor.IFilterProcessor;
import com.lorrenia.stvideosdk.core.utils.FrameRateMonitor;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 录制线程，SurfaceTexture分支
 */

public class ScreenshotScheduler extends STVideoScheduler {

    /**
     * This also serves as the virtual display's name.
     */
    private static final String TAG = "ScreenshotScheduler";

    ////////////////////////  构造方法相关  //////////////////////////////////

    public ScreenshotScheduler(Context context) {
        super(context);
        // Posts the init message, which creates mScreenVideoTexture on the render thread and then
        // opens mCountDownLatch.
        initRenderEnv();
        mGLScheduler.setPostRenderListener(null);
    }

    //////////////////////////  输入相关  //////////////////////////////////

    private FrameRateMonitor mFrameRateMonitor;

    /**
     * 录屏方式的视频输入
     * @param projection
     * @param width
     * @param height
     * @param screenDensity DisplayMetrics.densityDpi
     * @param frameRate 帧率
     */
    public void setProjectionConfig(MediaProjection projection, int width, int height, int screenDensity, int frameRate) throws STVideoException {

        // Waits up to 1000 ms for init to create the texture. A timeout or an interrupt is reported
        // as STVideoException.
        try {
            if (!mCountDownLatch.await(1000, TimeUnit.MILLISECONDS)) {
                throw new STVideoException("Create surface Failed!");
            }
        } catch (InterruptedException e) {
            throw new STVideoException("Create surface Failed!");
        }

        // The frame listener reads these sizes, and it forwards nothing while either one is zero.
        mTextureWidth = width;
        mTextureHeight = height;
        mFrameRateMonitor = new FrameRateMonitor(frameRate);
        // The texture's buffer size is matched to the virtual display, so frames arrive at the
        // requested width and height.
        mScreenVideoTexture.getSurfaceTexture().setDefaultBufferSize(width, height);
        Logger.e("setProjectionConfig()--->width = " + width + ", height = " + height + ", screenDensity = " + screenDensity);
        // A repeated call releases the previous display before mirroring into the same surface
        // again.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }
        mVirtualDisplay = projection.createVirtualDisplay(TAG,
                width,
                height,
                screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mScreenVideoTexture.getSurface(),
                null,
                null);
    }

    ///////////////////////////////////////////////////////////////////////

    /////////////////////////////  编码相关  ///////////////////////////////

    /**
     * 设置编码参数
     * @param width
     * @param height
     * @param buffRate
     */
    public void setEncodeConfig(int width, int height, int buffRate) {
        Logger.e("setEncodeConfig()--->encodeWidth = " + width + ", encodeHeight = " + height + ", bitRate = " + buffRate);
        // The lock serializes encoder replacement. Any previous controller is finished and
        // released before the new one takes its place.
        synchronized (this) {
            if (mVideoEncoderController != null) {
                mVideoEncoderController.finishRecord();
                mVideoEncoderController.release();
            }
            // Sharing the render thread's EGL context lets the encoder read the texture ids that
            // the frame listener produces.
            mVideoEncoderController = new STVideoRecordController(mGLScheduler.getSharedEGLContext());
            mVideoEncoderController.setVideoErrorCallback(mIVideoErrorCallback);
            mVideoEncoderController.setupRecord(width, height, buffRate);
        }
    }

    /**
     * 设置编码时间戳
     * @param timeCallback
     */
    public void setEncodeTimeCallback(IEncodeTimeCallback timeCallback) {
        mEncodeTimeCallback = timeCallback;
    }

    /**
     * 开始视频编码
     * @param videoOutPath 视频输出地址
     */
    public void startRecord(String videoOutPath) {
        // This does nothing until setEncodeConfig has run. The default clock is reset and resumed
        // so that its timestamps start again for each recording.
        if (mVideoEncoderController != null) {
            mDefaultEncodeTimeCallback.reset();
            mDefaultEncodeTimeCallback.resumeRecord();
            mIsStarRecord = true;
            mVideoEncoderController.startRecord(videoOutPath);
        }
    }

    /**
     * 停止视频编码
     */
    public void stopRecord() {
        if (mVideoEncoderController != null) {
            mIsStarRecord = false;
            mVideoEncoderController.stopRecord();
        }
    }

    //////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////  资源相关  ///////////////////////////

    public void release() {
        // The finish message only runs later on the render thread, while the display, the encoder
        // and the monitor are released here on the calling thread.
        super.postReleaseMsg();
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }
        if (mVideoEncoderController != null) {
            mVideoEncoderController.finishRecord();
            mVideoEncoderController.release();
        }
        if (mFrameRateMonitor != null) {
            mFrameRateMonitor.reset();
        }
        mIsStarRecord = false;
    }

    //////////////////////////////////////////////////////////////////////////

    ///////////////////////////////  内部的数据可回调相关  //////////////////////

    private IEncodeTimeCallback mEncodeTimeCallback;

    /**
     * The recording clock used while no encode time callback is set.
     */
    private final DefaultEncodeTimeCallback mDefaultEncodeTimeCallback = new DefaultEncodeTimeCallback();

    //////////////////////////////////////////////////////////////////////////

    //////////////////////////////  私有变量相关  ////////////////////////////

    private ClzPreviewTexture mScreenVideoTexture;

    private STVideoRecordController mVideoEncoderController;

    private VirtualDisplay mVirtualDisplay;

    private int mTextureWidth;

    private int mTextureHeight;

    private boolean mIsStarRecord = false;

    /**
     * Runs whenever the mirrored surface delivers a frame, and decides whether that frame is
     * encoded.
     */
    private ClzPreviewTexture.WhenFrameAvailableListener mFrameAvailableListener = new ClzPreviewTexture.WhenFrameAvailableListener() {

        @Override
        public void whenFrameAvailable(ClzPreviewTexture previewTexture) {
            // A skipped frame still calls updateTexImage to consume the pending image. The size
            // checks come first, so the listener never touches mFrameRateMonitor before
            // setProjectionConfig has created it.
            if (!(mTextureWidth != 0 && mTextureHeight != 0 && mIsStarRecord && !mFrameRateMonitor.isNeedSkip())) {
                previewTexture.updateTexImage();
                return;
            }
            // The frame is drawn at the texture size, and the id returned here is handed to the
            // encoder.
            int currentTextureId = previewTexture.drawFrame(mTextureWidth, mTextureHeight, false, false);

            // The default clock gives the timestamp when no time callback is set.
            long timeMs = mEncodeTimeCallback != null ? mEncodeTimeCallback.getTimestampMillis() : mDefaultEncodeTimeCallback.getTimestampMillis();
            // The encoder consumes the frame on the render thread, and only after init and before
            // finish.
            mGLScheduler.postRenderMsg(new STMessage(1003, new RenderMsg(currentTextureId, timeMs)));
            // Only forwarded frames are counted, which is what the monitor's skip decisions rely
            // on.
            mFrameRateMonitor.frameIncrease();
        }
    };

    /**
     * This latch has a count of one, so the single countDown in onHandleInitMsg releases every
     * waiter.
     */
    private CountDownLatch mCountDownLatch = new CountDownLatch(1);

    ///////////////////////////////////////////////////////////////////////////////

    /**
     * 以下为渲染线程执行代码
     */

    @Override
    protected int[] getRegisteredFilters() {
        // No filter ids are registered, so the FilterController is built with an empty list.
        return new int[0];
    }

    /**
     * Carries the texture id and its encode timestamp from the frame listener to the render
     * thread.
     */
    private static class RenderMsg {

        public long encodeTimeMs;

        public int textureId;

        public RenderMsg(int textureId, long encodeTimeMs){
            this.textureId = textureId;
            this.encodeTimeMs = encodeTimeMs;
        }
    }

    @Override
    protected boolean onHandleInitMsg(STMessage msg) {
        boolean hasInit = super.onHandleInitMsg(msg);
        // The texture is created after base init on the render thread, and only then is the latch
        // opened.
        mScreenVideoTexture = new ClzPreviewTexture(mFrameAvailableListener);

        mCountDownLatch.countDown();
        return hasInit;
    }

    @Override
    protected boolean onHandleRenderFrameMsg(STMessage msg) {
        // A frame that arrives before setEncodeConfig, or after release cleared nothing, is simply
        // dropped.
        if (mVideoEncoderController != null) {
            RenderMsg renderMsg = (RenderMsg) msg.msgObj;
            int textureId = renderMsg.textureId;
            long timeMs = renderMsg.encodeTimeMs;
            mVideoEncoderController.encodeAFrame(textureId, mTextureWidth, mTextureHeight, timeMs);
        }
        return false;
    }

    @Override
    protected IFilterProcessor createFilterProcessor() {
        // Returning null makes base init skip the texture callback and the filter-argument
        // listener hookups.
        return null;
    }
}
