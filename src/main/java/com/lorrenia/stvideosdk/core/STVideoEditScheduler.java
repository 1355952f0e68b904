/*
 * Drives a video-editing preview in one of two modes: a single video played by an IVideoPlayer
 * into a preview texture, or a video template rendered by a MultipleVideoMixProcessor.
 * STRenderDriver runs on the main GL engine's looper and calls onFrameUpdate, which draws the
 * player's current frame into mFrameBuffer and posts a render message carrying the frame size and
 * play timestamp. onHandleRenderFrameMsg then refreshes texture coordinates if flagged, runs the
 * mix processor, serves queued picture requests and draws the result to the surface. Status and
 * seek requests for the mix processor are stored under the object's lock and applied on the next
 * rendered frame, and surface update and destroy start and stop the driver.
 */
package com.lorrenia.stvideosdk.core;

import android.content.Context;
import android.text.TextUtils;
import android.view.Surface;

import com.lorrenia.stvideosdk.core.common.ISurfaceHandleCallback;
import com.lorrenia.stvideosdk.core.common.ITakePictureCallback;
import com.lorrenia.stvideosdk.core.common.ITimeCallback;
import com.lorrenia.stvideosdk.core.common.OnFrameUpdateListener;
import com.lorrenia.stvideosdk.core.common.OnPlayReadyListener;
import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.common.VideoTemplateInfo;
import com.lorrenia.stvideosdk.core.controller.STRenderDriver;
import com.lorrenia.stvideosdk.core.controller.TakePictureController;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.filter.FilterConfig;
import com.lorrenia.stvideosdk.core.filter.IFilterArgChangeListener;
import com.lorrenia.stvideosdk.core.filter.MultipleVideoMixFilter;
import com.lorrenia.stvideosdk.core.jni.JNICaller;
import com.lorrenia.stvideosdk.core.media.IVideoPlayer;
import com.lorrenia.stvideosdk.core.media.SMVideoPlayer;
import com.lorrenia.stvideosdk.core.opengl.ClzPreviewTexture;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.STFrameBuffer;
import com.lorrenia.stvideosdk.core.processor.IFilterProcessor;
import com.lorrenia.stvideosdk.core.processor.MultipleVideoMixProcessor;
import com.lorrenia.stvideosdk.core.processor.VideoEditFilterProcessor;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.io.File;
import java.lang.ref.WeakReference;

public class STVideoEditScheduler extends STVideoScheduler implements OnFrameUpdateListener {

    /**
     * Handed to the base scheduler through getRegisteredFilters.
     */
    private static final int[] S_REGISTER_FILTERS = new int[]{3, 4};

    private ISurfaceHandleCallback mSurfaceHandleCallback;
    private OnPlayReadyListener mPlayReadyListener;
    private ITimeCallback mMultipleVideoMixPlatTimeCallback;

    private int mScaleType = 1;
    /**
     * Set by the size, scale-type and surface setters and cleared in onHandleRenderFrameMsg, which
     * recomputes the coordinates once; volatile so a change made on another thread is seen by the
     * render path.
     */
    private volatile boolean mIsNeedUpdateTextureCoordinates = false;
    /**
     * Stays 0 until setVideoSize; while either dimension is 0, onFrameUpdate consumes player
     * frames without drawing them.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mViewportWidth;
    private int mViewportHeight;

    private ClzPreviewTexture mPreviewTexture;
    private STFrameBuffer mFrameBuffer;
    private IVideoPlayer mVideoPlayer;
    private STRenderDriver mRenderDriver;

    private MultipleVideoMixFilter mMultipleVideoMixFilter = null;
    private MultipleVideoMixProcessor mMultipleVideoMixProcessor = null;
    /**
     * Set when the processor is created; its initialize call is deferred to the first render pass
     * in renderForMultipleVideoMixProcessor.
     */
    private boolean mNeedInitMultipleVideoMixProcessor = false;
    private boolean mMultipleVideoMixProcessorStatusChanged = false;
    /**
     * -1 until setStatus queues a value from 1 to 4; only read when
     * mMultipleVideoMixProcessorStatusChanged is true.
     */
    private int mMultipleVideoMixProcessorStatus = -1;
    private boolean mMultipleVideoMixProcessorNeedSeek = false;
    private int mMultipleVideoMixProcessorSeekTimeMs = 0;

    private TakePictureController mTakePictureController;

    public STVideoEditScheduler(Context applicationContext) {
        super(applicationContext);
        // The driver is bound to the main GL engine's looper, so onFrameUpdate callbacks arrive on
        // that engine's thread.
        mRenderDriver = new STRenderDriver(mGLScheduler.getMainGLEngine().getLooper(), 25);
        mRenderDriver.setOnFrameUpdateListener(this);
        mTakePictureController = new TakePictureController();
        initRenderEnv();
    }

    public void setSurfaceHandleCallback(ISurfaceHandleCallback mSurfaceHandleCallback) {
        this.mSurfaceHandleCallback = mSurfaceHandleCallback;
    }

    public void setOnPlayReadyListener(OnPlayReadyListener playReadyListener) {
        mPlayReadyListener = playReadyListener;
    }

    /**
     * Only a real change raises the flag; setting the same type again leaves any pending recompute
     * as it is.
     */
    public void setScaleType(int scaleType) {
        boolean changed = mScaleType != scaleType;
        mScaleType = scaleType;
        if (changed) {
            mIsNeedUpdateTextureCoordinates = true;
        }
    }

    public void setVideoSize(int widthVideo, int heightVideo) {
        boolean changed = mVideoWidth != widthVideo || mVideoHeight != heightVideo;
        mVideoWidth = widthVideo;
        mVideoHeight = heightVideo;
        if (changed) {
            mIsNeedUpdateTextureCoordinates = true;
        }
    }

    public void takePicture(String fileName, ITakePictureCallback takePictureCallback) {
        mTakePictureController.addTakePictureTask(fileName, takePictureCallback);
    }

    /**
     * Filters whose parent type is 2 are refused with false before the filter controller is
     * reached; all others are passed to switchFilter.
     */
    public boolean setFilter(int filterType) {
        Logger.e("setFilter()--->>>filterType = " + filterType);
        if (FilterConfig.getFilterParentType(filterType) == 2) {
            return false;
        }
        return mFilterController.switchFilter(filterType);
    }

    /**
     * Validates the path before touching the current player, so a bad path leaves playback as it
     * was. The old player is stopped and released before being replaced, and message 1006 rebuilds
     * the preview texture and frame buffer on the render thread and gives the new player its
     * surface.
     */
    public void setSingleVideoPath(String videoPath, IVideoPlayer customVideoPlayer) throws STVideoException {
        if (TextUtils.isEmpty(videoPath)) {
            throw new STVideoException("The video path could not be null!");
        }
        if (!new File(videoPath).exists()) {
            throw new STVideoException("The video file is not exists!");
        }
        if (mVideoPlayer != null) {
            mVideoPlayer.stopPlay();
            mVideoPlayer.releasePlayer();
        }
        if (customVideoPlayer == null) {
            mVideoPlayer = new SMVideoPlayer();
        } else {
            mVideoPlayer = customVideoPlayer;
        }
        mVideoPlayer.setOnPlayReadyListener(mPlayReadyListener);
        mVideoPlayer.preparePlayer(videoPath);
        mGLScheduler.postRenderMsg(new STMessage(1006));
    }

    public void setPlayTimeCallback(ITimeCallback playTimeCallback) {
        this.mMultipleVideoMixPlatTimeCallback = playTimeCallback;
    }

    /**
     * The first call creates the mix filter and processor; later calls reuse them. The ready
     * listener gets the template's width and height whether or not updateVideoTemplateInfo
     * succeeded.
     */
    public boolean setVideoTemplate(VideoTemplateInfo videoTemplateInfo) throws STVideoException {
        if (videoTemplateInfo == null) {
            throw new STVideoException("The video template info could not be null!");
        }
        if (mMultipleVideoMixFilter == null) {
            initMultipleVideoMixFilter();
        }
        boolean result = mMultipleVideoMixFilter.updateVideoTemplateInfo(videoTemplateInfo);
        if (mPlayReadyListener != null) {
            mPlayReadyListener.onPlayReady(videoTemplateInfo.templateInfo.width, videoTemplateInfo.templateInfo.height);
        }
        return result;
    }

    /**
     * The processor is not initialized here; mNeedInitMultipleVideoMixProcessor defers that to the
     * render path. The argument-change listener holds the processor only weakly.
     */
    private void initMultipleVideoMixFilter() {
        mMultipleVideoMixFilter = new MultipleVideoMixFilter();
        mMultipleVideoMixProcessor = new MultipleVideoMixProcessor();
        mMultipleVideoMixProcessor.setImageTextureCallback(mTextureCallback);
        mMultipleVideoMixFilter.setFilterArgChangeListener(new MultipleVideoMixFilterArgChangeListener(mMultipleVideoMixProcessor));
        mNeedInitMultipleVideoMixProcessor = true;
    }

    public void setStatus(int status) {
        // status: 1 start, 2 pause, 3 resume, 4 stop
        synchronized (this) {
            // A single-video player takes priority: when one exists, the status goes straight to
            // it and the mix processor is not told.
            if (mVideoPlayer != null) {
                if (status == 1) {
                    mVideoPlayer.startPlay();
                } else if (status == 2) {
                    mVideoPlayer.pausePlay();
                } else if (status == 3) {
                    mVideoPlayer.resumePlay();
                } else if (status == 4) {
                    mVideoPlayer.stopPlay();
                }
            } else if (mMultipleVideoMixProcessor != null) {
                // Values outside 1..4 are dropped; a valid one is only queued, and several calls
                // before the next frame leave just the last status.
                if (status >= 1 && status <= 4) {
                    synchronized (this) {
                        mMultipleVideoMixProcessorStatusChanged = true;
                        mMultipleVideoMixProcessorStatus = status;
                    }
                }
            }
        }
    }

    /**
     * Without a player the seek is always queued, even before any processor exists; a later call
     * before the next frame overwrites the time, so only the last seek is applied.
     */
    public void seekTo(int timeMs) {
        if (mVideoPlayer != null) {
            mVideoPlayer.seekTo(timeMs);
        } else {
            synchronized (this) {
                mMultipleVideoMixProcessorNeedSeek = true;
                mMultipleVideoMixProcessorSeekTimeMs = timeMs;
            }
        }
    }

    /**
     * Returns 0 whenever no single-video player is set, which includes template mode; getDuration
     * below follows the same rule.
     */
    public long getCurrentPosition() {
        if (mVideoPlayer != null) {
            return mVideoPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    public long getDuration() {
        if (mVideoPlayer != null) {
            return mVideoPlayer.getDuration();
        } else {
            return 0;
        }
    }

    public void updateSurface(Surface surface, int surfaceWidth, int surfaceHeight) {
        super.updateSurface(surface, surfaceWidth, surfaceHeight);
    }

    @Override
    public void destroySurface() {
        super.destroySurface();
    }

    /**
     * Picture requests are released at once; the rest of the teardown runs on the render thread
     * and ends in onHandleFinishMsg.
     */
    public void release() {
        mTakePictureController.release();
        super.postReleaseMsg();
    }

    /**
     * Forwards filter enable and argument changes to the processor; because the reference is weak,
     * the listener does not keep the processor alive, and calls arriving after it is collected are
     * dropped.
     */
    private static class MultipleVideoMixFilterArgChangeListener implements IFilterArgChangeListener {

        private WeakReference<MultipleVideoMixProcessor> weakMultipleVideoMixProcessor;

        private MultipleVideoMixFilterArgChangeListener(MultipleVideoMixProcessor multipleVideoMixProcessor) {
            weakMultipleVideoMixProcessor = new WeakReference<>(multipleVideoMixProcessor);
        }

        @Override
        public void onFilterEnable(int filterTemplateIndex, boolean isEnable) {
            MultipleVideoMixProcessor multipleVideoMixProcessor = weakMultipleVideoMixProcessor.get();
            if (multipleVideoMixProcessor != null) {
                multipleVideoMixProcessor.setFilterEnable(filterTemplateIndex, isEnable);
            }
        }

        @Override
        public void onFilterArgChange(int filterTemplateIndex, int filterArgIndex, String value) {
            MultipleVideoMixProcessor multipleVideoMixProcessor = weakMultipleVideoMixProcessor.get();
            if (multipleVideoMixProcessor != null) {
                multipleVideoMixProcessor.setFilterArgs(filterTemplateIndex, filterArgIndex, value);
            }
        }
    }

    @Override
    public void onFrameUpdate() {
        // In template mode there is no player, so nothing is drawn here but the render message is
        // still posted, carrying the mix timestamp.
        if (mVideoPlayer != null) {
            // If the surface is gone, the preview texture is not created yet or the video size is
            // not known yet, any pending frame is still consumed with updateTexImage but not drawn,
            // and no render message is posted for it.
            if (mIsSurfaceDestroyed || mPreviewTexture == null || mVideoWidth == 0 || mVideoHeight == 0) {
                Logger.e("whenFrameAvailable()--->Illegal Arguments : w = "
                        + mVideoWidth + ", h = " + mVideoHeight);
                if (mPreviewTexture != null) {
                    mPreviewTexture.updateTexImage();
                }
                return;
            }
            // Fills mFrameBuffer, whose output texture onHandleRenderFrameMsg then reads as its
            // input texture.
            mPreviewTexture.drawFrame(mFrameBuffer, mVideoWidth, mVideoHeight, false, false);
        }
        // Stays 0 when no time callback is set, so the processor receives a zero timestamp.
        long timestampMillis = 0;
        if (mMultipleVideoMixPlatTimeCallback != null) {
            timestampMillis = mMultipleVideoMixPlatTimeCallback.getTimestampMillis();
        }
        // The size is captured now, so the processor works with the size at post time even if
        // setVideoSize changes it before the message runs.
        mGLScheduler.postRenderMsg(new STMessage(1003,
                new RenderFrameBean(mVideoWidth, mVideoHeight, timestampMillis)));
    }

    @Override
    protected boolean handleOtherMessage(STMessage msg) {
        // Runs on the render thread because it arrives through postRenderMsg. The old texture and
        // buffer are released first, then the new preview texture's Surface is given to the player
        // so decoded frames land in it.
        if (msg.msgWhat == 1006) {
            if (mPreviewTexture != null) {
                mPreviewTexture.release();
            }
            if (mFrameBuffer != null) {
                mFrameBuffer.releaseFrameBuffer(true);
            }
            mFrameBuffer = new STFrameBuffer();
            mPreviewTexture = new ClzPreviewTexture(null);
            if (mVideoPlayer != null) {
                mVideoPlayer.setSurface(mPreviewTexture.getSurface());
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean onHandleRenderFrameMsg(STMessage msg) {
        // -1 when no frame buffer exists, as in template mode before any single video is set.
        int inputTextureId = mFrameBuffer != null ? mFrameBuffer.mOutputTextureId : -1;

        // Scale type 1 center-crops using the video and viewport sizes; any other value uses
        // GLCoordsHelper's default coordinates.
        if (mIsNeedUpdateTextureCoordinates) {
            mIsNeedUpdateTextureCoordinates = false;
            if (mScaleType == 1) {
                float[] textureCoordinates = GLCoordsHelper.getCenterCroppedTextureCoordinates(mVideoWidth, mVideoHeight, mViewportWidth, mViewportHeight);
                mSurfaceRender.updateTextureCoordinates(textureCoordinates);
            } else {
                mSurfaceRender.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);
            }
        }

        RenderFrameBean renderFrameBean = (RenderFrameBean) msg.msgObj;
        int outputTextureId = renderForMultipleVideoMixProcessor(inputTextureId, renderFrameBean);

        // The picture is taken from the processed texture, before it is drawn, using the current
        // video size rather than the size in the message.
        mTakePictureController.handleTakePictureTask(outputTextureId, mVideoWidth, mVideoHeight);
        mSurfaceRender.drawFrame(outputTextureId);
        return true;
    }

    private int renderForMultipleVideoMixProcessor(int inputTextureId, RenderFrameBean renderFrameBean) {
        // Order per frame: initialize once, apply a queued status, then a queued seek, then
        // process. Without a processor the input texture is returned unchanged.
        if (mMultipleVideoMixProcessor != null) {
            if (mNeedInitMultipleVideoMixProcessor) {
                mMultipleVideoMixProcessor.initialize();
                mNeedInitMultipleVideoMixProcessor = false;
            }
            // Each flag is read and cleared under the same lock that setStatus and seekTo use, so
            // a request made meanwhile is neither lost nor applied twice.
            synchronized (this) {
                if (mMultipleVideoMixProcessorStatusChanged) {
                    mMultipleVideoMixProcessor.setStatus(mMultipleVideoMixProcessorStatus);
                    mMultipleVideoMixProcessorStatusChanged = false;
                }
            }
            synchronized (this) {
                if (mMultipleVideoMixProcessorNeedSeek) {
                    mMultipleVideoMixProcessor.seekPlayTime(mMultipleVideoMixProcessorSeekTimeMs);
                    mMultipleVideoMixProcessorNeedSeek = false;
                }
            }
            inputTextureId = mMultipleVideoMixProcessor.process(inputTextureId,
                    renderFrameBean.width, renderFrameBean.height, renderFrameBean.timestampMsOfPlay);
        }
        return inputTextureId;
    }

    @Override
    protected void onSurfaceUpdate(Object renderObject, int surfaceWidth, int surfaceHeight) {
        super.onSurfaceUpdate(renderObject, surfaceWidth, surfaceHeight);
        if (isDebug) {
            JNICaller.registerFilterArgChangeListener(mFilterArgChangeListener);
        }
        // Only a change in surface size raises the flag; the same size reported again causes no
        // recompute.
        boolean changed = mViewportWidth != surfaceWidth || mViewportHeight != surfaceHeight;
        mViewportWidth = surfaceWidth;
        mViewportHeight = surfaceHeight;
        if (changed) {
            mIsNeedUpdateTextureCoordinates = true;
        }
        // The driver is started on every surface update, so frame callbacks begin only once a
        // surface exists.
        mRenderDriver.start();
        // 外部surface相关回调
        if (mSurfaceHandleCallback != null) {
            mSurfaceHandleCallback.onHandleSurfaceUpdate(renderObject, surfaceWidth, surfaceHeight);
        }
    }

    @Override
    protected void onSurfaceDestroyed() {
        // Stopped before the base class handles the destroyed surface, so no new frame callbacks
        // are driven during that teardown.
        mRenderDriver.stop();
        super.onSurfaceDestroyed();
        if (isDebug) {
            JNICaller.unregisterFilterArgChangeListener(mFilterArgChangeListener);
        }
        // 外部surface相关回调
        if (mSurfaceHandleCallback != null) {
            mSurfaceHandleCallback.onHandleSurfaceDestroyed();
        }
    }

    @Override
    protected boolean onHandleInitMsg(STMessage msg) {
        return super.onHandleInitMsg(msg);
    }

    @Override
    protected boolean onHandleFinishMsg(STMessage msg) {
        // Teardown order: stop frame callbacks, stop and release the player under the lock that
        // setStatus uses, free the GL texture and buffer, release the processor, then let the base
        // class finish.
        mRenderDriver.stop();
        synchronized (this) {
            if (mVideoPlayer != null) {
                mVideoPlayer.stopPlay();
                mVideoPlayer.releasePlayer();
                mVideoPlayer = null;
            }
        }
        if (mPreviewTexture != null) {
            mPreviewTexture.release();
            mPreviewTexture = null;
        }
        if (mFrameBuffer != null) {
            mFrameBuffer.releaseFrameBuffer(true);
        }
        mFrameBuffer = null;
        if (mMultipleVideoMixProcessor != null) {
            mMultipleVideoMixProcessor.release();
        }
        return super.onHandleFinishMsg(msg);
    }

    @Override
    protected int[] getRegisteredFilters() {
        return S_REGISTER_FILTERS;
    }

    @Override
    protected IFilterProcessor createFilterProcessor() {
        return new VideoEditFilterProcessor();
    }

    /**
     * Carries the frame size and play timestamp from onFrameUpdate to onHandleRenderFrameMsg
     * inside the message's msgObj.
     */
    private static class RenderFrameBean {
        int width;
        int height;
        long timestampMsOfPlay;

        private RenderFrameBean(int width, int height, long timestampMsOfPlay) {
            this.width = width;
            this.height = height;
            this.timestampMsOfPlay = timestampMsOfPlay;
        }
    }
}
