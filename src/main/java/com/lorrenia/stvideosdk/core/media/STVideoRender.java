/*
 * Wraps a surface proxy that decodes into an input Surface and draws processed frames to an output
 * Surface, adding a filter stage per frame. When the proxy reports the input surface is created,
 * the GL-side filter processors are built, and they are released again when it is destroyed. Each
 * frame passes through optional grid clipping, an optional duet pre-filter chain fed by a second
 * decoded video, and a video play filter used when input and output aspect ratios differ.
 * setInputVideoSize and surface creation can happen in either order; the native size arguments are
 * pushed by whichever completes the preconditions last.
 */
package com.lorrenia.stvideosdk.core.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.STVideoDecodeServer;
import com.lorrenia.stvideosdk.core.common.ITimeCallback;
import com.lorrenia.stvideosdk.core.common.VideoMultiGrid;
import com.lorrenia.stvideosdk.core.common.VideoTemplateInfo;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.filter.FilterController;
import com.lorrenia.stvideosdk.core.filter.IFilterArgChangeListener;
import com.lorrenia.stvideosdk.core.filter.MultiTextureCombineFilter;
import com.lorrenia.stvideosdk.core.jni.STTextureCallback;
import com.lorrenia.stvideosdk.core.opengl.ClzPreviewTexture;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.GlUtil;
import com.lorrenia.stvideosdk.core.opengl.STIOSurfaceProxy;
import com.lorrenia.stvideosdk.core.processor.IFilterProcessor;
import com.lorrenia.stvideosdk.core.processor.STVideoGridClipProcessor;
import com.lorrenia.stvideosdk.core.processor.VideoEditFilterProcessor;
import com.lorrenia.stvideosdk.core.utils.Logger;
import com.lorrenia.stvideosdk.core.utils.MediaUtils;

import java.util.Locale;

/**
 * 负责视频显示相关的任务
 */
public class STVideoRender {

    /**
     * Argument id and filter id handed to mFilterProcessor when setTextureSizeArgForNative enables
     * the video play filter.
     */
    private static final int NATIVE_VPF_SET_SIZE = 101;
    private static final int NATIVE_VIDEO_PLAY_FILET_ID = 3001;

    private final STIOSurfaceProxy mIOSurfaceProxy;

    /**
     * True between input surface creation and destruction; lets a listener registered late still
     * receive the created event.
     */
    private boolean mIsGLEnvReady = false;

    private IFilterProcessor mFilterProcessor;
    private IFilterProcessor mPreFilterProcessor;
    private FilterController mFilterController;
    private STTextureCallback mTextureCallback;
    private int mInputTextureWidth = 0;
    private int mInputTextureHeight = 0;
    private int mOutputTextureWidth = 0;
    private int mOutputTextureHeight = 0;
    private STIOSurfaceProxy.OnInputSurfaceListener mOnInputSurfaceListener;

    /**
     * Recomputed on every setInputVideoSize call; gates both the per-frame play filter pass and
     * the native size arguments.
     */
    private boolean mIsNeedPassVideoPlayFilter = false;
    /**
     * Volatile because it is written from the proxy's surface callbacks and read inside
     * setTextureSizeArgForNative, which may be called from the caller's thread.
     */
    private volatile boolean mIsInputSurfaceCreated = false;
    private int mVideoPlayRenderType = 0;

    private boolean isEnableCellClip = false;
    private VideoMultiGrid mVideoMultiGrid;
    private ITimeCallback mTimeCallback;
    private STVideoGridClipProcessor mSTVideoGridClipProcessor;

    // 合唱视频预处理特效
    private boolean isEnablePreFilter = false;
    /**
     * Set once duet processing has run for the current DuetVideoInfo, so the decode server and
     * texture are created only once per setDuetVideoInfo call or surface lifetime.
     */
    private boolean hasProcessDuetVideo = false;
    private DuetVideoInfo mSrcDuetVideoInfo;
    private DuetVideoInfo mDuetVideoInfo;
    private int mVideoDecodeServerTextureId;
    private STVideoDecodeServer mVideoDecodeServer;
    /**
     * Timestamp of the previous duet frame update, compared against the current one to detect
     * jumps that need a seek.
     */
    private long mLastUpdateTime;
    /**
     * Threshold in milliseconds: with last update 1000 and current time 1200 the gap 200 exceeds
     * 150, so the decode server seeks before updating.
     */
    private final int VIDEO_DECODE_DIFF_NEED_SEEK_TIME = 150;

    private static final int[] S_REGISTER_FILTERS = new int[]{
    };

    /**
     * Stores the context globally, then installs the proxy callbacks that own the GL-side objects;
     * nothing GL-related is built until the input surface exists.
     */
    public STVideoRender(Context ctx) {

        APP.INSTANCE.setContext(ctx);

        mIOSurfaceProxy = new STIOSurfaceProxy();
        mIOSurfaceProxy.setScaleType(0);
        mIOSurfaceProxy.setOnInputSurfaceListener(new STIOSurfaceProxy.OnInputSurfaceListener() {
            @Override
            public void onInputSurfaceCreated(Surface inputSurface) {

                // Processors and the texture callback are created here because the GL environment
                // only exists once the proxy has its input surface.
                mIsGLEnvReady = true;
                mFilterProcessor = new VideoEditFilterProcessor();
                mPreFilterProcessor = new VideoEditFilterProcessor();
                mFilterController = new FilterController(S_REGISTER_FILTERS);
                mTextureCallback = new STTextureCallback();

                mFilterProcessor.setImageTextureCallback(mTextureCallback);
                mPreFilterProcessor.setImageTextureCallback(mTextureCallback);

                mFilterController.setFilterArgChangeListener(new IFilterArgChangeListener() {
                    @Override
                    public void onFilterEnable(int filterId, boolean enable) {

                        mFilterProcessor.setFilterEnable(filterId, enable);
                    }

                    @Override
                    public void onFilterArgChange(int filterId, int argId, String args) {

                        mFilterProcessor.setFilterArgs(filterId, argId, args);
                    }
                });

                // Marked created before pushing sizes so that a size set earlier by
                // setInputVideoSize is applied now.
                mIsInputSurfaceCreated = true;
                setTextureSizeArgForNative();

                if (null != mOnInputSurfaceListener) {
                    mOnInputSurfaceListener.onInputSurfaceCreated(inputSurface);
                }
            }

            @Override
            public void onInputSurfaceDestroyed() {

                // Locked on the renderer so teardown cannot interleave with
                // setTextureSizeArgForNative, which takes the same lock.
                synchronized (STVideoRender.this) {
                    mIsInputSurfaceCreated = false;
                    mIsGLEnvReady = false;
                    releaseDuetVideoInGLThreadLocked();
                    hasProcessDuetVideo = false;
                    mTextureCallback.releaseAll();
                    mFilterProcessor.release();
                    mPreFilterProcessor.release();
                }

                // Nulled after release so the next frame with clipping enabled lazily builds a new
                // processor.
                if (null != mSTVideoGridClipProcessor) {
                    mSTVideoGridClipProcessor.release();
                    mSTVideoGridClipProcessor = null;
                }

                if (null != mOnInputSurfaceListener) {
                    mOnInputSurfaceListener.onInputSurfaceDestroyed();
                }
            }
        });

        mIOSurfaceProxy.setOnPassFilterListener(new STIOSurfaceProxy.OnPassFilterListener() {
            @Override
            public int onPassFilter(int texture, int textureWidth, int textureHeight) {

                // Each stage takes the previous stage's texture id and returns a new one; the
                // returned id is what the proxy draws.
                int finalTexture = texture;
                if (isEnableCellClip) {
                    // The grid clip processor is created on the first clipped frame, when the
                    // texture size is known to set the view rect.
                    if (mSTVideoGridClipProcessor == null) {
                        mSTVideoGridClipProcessor = new STVideoGridClipProcessor();

                        try {
                            mSTVideoGridClipProcessor.initialize(mVideoMultiGrid);
                            // If initialization throws, clipping is switched off for good and the
                            // raw texture is returned at once, so this frame also skips the duet
                            // and play filter stages.
                            mVideoMultiGrid.viewRect.setViewRect(textureWidth, textureHeight);
                        } catch (STVideoException ex) {
                            isEnableCellClip = false;
                            return finalTexture;
                        }
                    }

                    // Without a time callback frames are clipped as if at time 0.
                    long timeMills = 0;
                    if (mTimeCallback != null) {
                        timeMills = mTimeCallback.getTimestampMillis();
                    }
                    mSTVideoGridClipProcessor.updateFrame(timeMills);

                    finalTexture = mSTVideoGridClipProcessor.drawFrame(
                            finalTexture,
                            textureWidth,
                            textureHeight,
                            mVideoMultiGrid.viewRect.x,
                            mVideoMultiGrid.viewRect.y,
                            mVideoMultiGrid.viewRect.width,
                            mVideoMultiGrid.viewRect.height);
                }

                // 处理合唱视频特效
                if (mDuetVideoInfo != null && !hasProcessDuetVideo) {
                    // Flag is set before setup so a second frame does not repeat it; any previous
                    // decode server and texture are released first.
                    hasProcessDuetVideo = true;
                    releaseDuetVideoInGLThreadLocked();
                    // Receives the texture id passed in for this frame, not the grid-clipped
                    // result.
                    processDuetVideoInGLThread(texture);
                    if (!isEnablePreFilter) {
                        isEnablePreFilter = true;
                    }
                }

                // 处理预处理特效
                if (isEnablePreFilter) {
                    if (mVideoDecodeServer != null) {
                        long timeMills = 0;
                        if (mTimeCallback != null) {
                            timeMills = mTimeCallback.getTimestampMillis();
                        }
                        // Seeks only on jumps beyond the threshold; the first update seeks
                        // whenever the current time is over 150 because mLastUpdateTime starts at
                        // 0.
                        if (Math.abs(mLastUpdateTime - timeMills) > VIDEO_DECODE_DIFF_NEED_SEEK_TIME) {
                            mVideoDecodeServer.seek(timeMills);
                        }
                        mVideoDecodeServer.updateFrame(timeMills);
                        mLastUpdateTime = timeMills;
                    }
                    // Once enabled the pre-filter stays on, since nothing in this class sets
                    // isEnablePreFilter back to false.
                    finalTexture = mPreFilterProcessor.passFilterChain(
                            0,
                            finalTexture,
                            textureWidth,
                            textureHeight
                    );
                }

                // Runs last, after clipping and the pre-filter, so it sees their combined output.
                if (mIsNeedPassVideoPlayFilter) {
                    finalTexture = mFilterProcessor.passFilterChain(0,
                            finalTexture,
                            textureWidth,
                            textureHeight);
                }
                return finalTexture;
            }
        });
    }

    /**
     * Replays the created event immediately if the surface already exists, passing the proxy's
     * current input surface.
     */
    public void setOnInputSurfaceListener(STIOSurfaceProxy.OnInputSurfaceListener onInputSurfaceListener) {
        mOnInputSurfaceListener = onInputSurfaceListener;
        if (mIsGLEnvReady && null != mOnInputSurfaceListener) {
            mOnInputSurfaceListener.onInputSurfaceCreated(mIOSurfaceProxy.getInputSurface());
        }
    }

    public void setOnOutputSurfaceListener(STIOSurfaceProxy.OnOutputSurfaceListener l) {
        mIOSurfaceProxy.setOnOutputSurfaceListener(l);
    }


    public Surface getInputSurface() {

        return mIOSurfaceProxy.getInputSurface();
    }

    /**
     * Returns null when the proxy has no preview texture yet.
     */
    public SurfaceTexture getInputSurfaceTexture() {
        ClzPreviewTexture previewTexture = mIOSurfaceProxy.getInputSurfaceTexture();
        if (previewTexture != null) {
            return previewTexture.getSurfaceTexture();
        }
        return null;
    }

    public void setInputVideoSize(int inputWidth, int inputHeight) {
        setInputVideoSize(inputWidth, inputHeight, 100);
    }

    /**
     * Output height is the longer input side and the width is scaled from it: input 1280x720 with
     * ratio 101 gives 960x1280, ratio 102 gives 720x1280.
     */
    public void setInputVideoSize(int inputWidth, int inputHeight, int outputRatio) {

        int widthOrig = Math.max(inputWidth, inputHeight);
        int outputWidth;
        if (outputRatio == 100) {
            outputWidth = widthOrig;
        } else if (outputRatio == 101) {
            outputWidth = widthOrig * 3 / 4;
        } else if (outputRatio == 102) {
            outputWidth = widthOrig * 9 / 16;
        }  else {
            // Any ratio other than 100, 101 or 102 yields width 0, which the five-argument
            // overload rejects with IllegalArgumentException.
            outputWidth = 0;
        }

        int outputHeight = widthOrig;
        setInputVideoSize(inputWidth, inputHeight, outputWidth, outputHeight);
    }

    public void setInputVideoSize(
            int inputWidth,
            int inputHeight,
            int outputWidth,
            int outputHeight
    ) {
        setInputVideoSize(
                inputWidth,
                inputHeight,
                outputWidth,
                outputHeight,
                0
        );
    }

    public void setInputVideoSize(
            int inputWidth,
            int inputHeight,
            int outputWidth,
            int outputHeight,
            int videoPlayRenderType
    ) {
        Logger.e("setInputVideoSize()-->inputVideoSize:(" + inputWidth + ", " + inputHeight + ")"
                + ", outputTextureSize:(" + outputWidth + ", " + outputHeight + ")"
                + ", renderType: " + videoPlayRenderType);

        // Rejects non-positive sizes before any field changes, so a failed call leaves the
        // previous sizes in place.
        if (inputWidth <= 0 || inputHeight <= 0) {
            throw new IllegalArgumentException("The video's width or height could not be zero or negative.");
        }
        if (outputWidth <= 0 || outputHeight <= 0) {
            throw new IllegalArgumentException("The expect output width or height could not be zero or negative.");
        }

        mInputTextureWidth = inputWidth;
        mInputTextureHeight = inputHeight;
        mOutputTextureWidth = outputWidth;
        mOutputTextureHeight = outputHeight;
        mVideoPlayRenderType = videoPlayRenderType;

        mIOSurfaceProxy.setInputTextureSize(mInputTextureWidth, mInputTextureHeight);
        mIOSurfaceProxy.setOutputTextureSize(mOutputTextureWidth, mOutputTextureHeight);

        // 大于 1% 就通过video play filter 处理
        mIsNeedPassVideoPlayFilter = (mInputTextureHeight * 100 / mInputTextureWidth)
                != (mOutputTextureHeight * 100 / mOutputTextureWidth);

        // The flag above compares integer percentages of height over width: input 1920x1080 gives
        // 56 and output 1080x1920 gives 177, so the play filter is needed, while 1280x720 into
        // 1920x1080 gives 56 and 56 and skips it.
        setTextureSizeArgForNative();
    }

    public void forceUpdateOneFrame() {

        mIOSurfaceProxy.forceUpdateOneFrame();
    }

    public void updateSurface(Surface outputSurface, int outputWidth, int outputHeight) {
        mIOSurfaceProxy.updateSurface(outputSurface, outputWidth, outputHeight);
    }

    /**
     * Enables clipping on every call; the processor is built lazily on the next frame using this
     * grid.
     */
    public void setVideoMultiGrid(VideoMultiGrid videoMultiGrid) {
        mVideoMultiGrid = videoMultiGrid;
        isEnableCellClip = true;
    }

    /**
     * Shares mTimeCallback with setPlayVideoTimeCallback, so the last one set drives both grid
     * clipping and duet decoding.
     */
    public void setPlayVideoMultiGridTimeCallback(ITimeCallback timeCallback) {
        mTimeCallback = timeCallback;
    }

    /**
     * Clearing the processed flag makes the next frame rebuild the duet decode server with these
     * settings.
     */
    public void setDuetVideoInfo(DuetVideoInfo srcDuetVideoInfo, DuetVideoInfo destDuetVideoInfo) {
        mSrcDuetVideoInfo = srcDuetVideoInfo;
        mDuetVideoInfo = destDuetVideoInfo;
        hasProcessDuetVideo = false;
    }

    public void setPlayVideoTimeCallback(ITimeCallback timeCallback) {
        mTimeCallback = timeCallback;
    }

    /**
     * Surface teardown goes through the proxy, whose destroyed callback releases the processors.
     */
    public void destroySurface() {

        mIOSurfaceProxy.destroySurface();
    }

    public void release() {

        mIOSurfaceProxy.release();
    }

    /**
     * Sends sizes only when the surface exists, all four sizes are nonzero and the aspect ratios
     * differ; a later call is needed if any of these changes.
     */
    private void setTextureSizeArgForNative() {
        synchronized (this) {
            boolean inputOutputSizeHasBeenInit = isInputOutputSizeReady();
            if (mIsInputSurfaceCreated && inputOutputSizeHasBeenInit && mIsNeedPassVideoPlayFilter) {
                // Arguments are comma-separated in the order input width, input height, output
                // width, output height, render type, formatted with Locale.US so digits stay
                // ASCII.
                String filterArgs = String.format(Locale.US, "%d,%d,%d,%d,%d",
                        mInputTextureWidth,
                        mInputTextureHeight,
                        mOutputTextureWidth,
                        mOutputTextureHeight,
                        mVideoPlayRenderType);
                mFilterProcessor.setFilterArgs(NATIVE_VIDEO_PLAY_FILET_ID, NATIVE_VPF_SET_SIZE, filterArgs);
                mFilterProcessor.setFilterEnable(NATIVE_VIDEO_PLAY_FILET_ID, true);
            }
        }
    }

    /**
     * All four sizes start at 0 and are only set together after validation, so nonzero means
     * setInputVideoSize has succeeded.
     */
    private boolean isInputOutputSizeReady() {
        return mInputTextureWidth != 0 && mInputTextureHeight != 0
                && mOutputTextureWidth != 0 && mOutputTextureHeight != 0;
    }

    /**
     * Does nothing unless both source and destination duet infos are set; reads each video's size
     * from its file path.
     */
    private void processDuetVideoInGLThread(int texture) {
        if (mDuetVideoInfo != null && mSrcDuetVideoInfo != null) {
            float srcTexturePercent = mSrcDuetVideoInfo.percent;
            float destTexturePercent = mDuetVideoInfo.percent;

            MediaUtils.VideoDescription srcVideoInfo = MediaUtils.getVideoInfo(mSrcDuetVideoInfo.path);
            MediaUtils.VideoDescription destVideoInfo = MediaUtils.getVideoInfo(mDuetVideoInfo.path);

            // Enables filter 5150 on the pre-filter processor, then gives it one argument string
            // per side under argument id 104.
            mPreFilterProcessor.setFilterEnable(5150, true);

            // The decode server renders the destination video into a texture sized to that video
            // and is started right away.
            mVideoDecodeServerTextureId = GlUtil.create2DTexture(destVideoInfo.width, destVideoInfo.height);
            mVideoDecodeServer = new STVideoDecodeServer();
            VideoTemplateInfo.MaterialInfo materialInfo = new VideoTemplateInfo.MaterialInfo();
            materialInfo.path = mDuetVideoInfo.path;
            materialInfo.width = destVideoInfo.width;
            materialInfo.height = destVideoInfo.height;
            mVideoDecodeServer.init(mVideoDecodeServerTextureId, materialInfo);
            mVideoDecodeServer.start();

            float[] srcTextureVertexCoordinates = GLCoordsHelper.getHorizontalSplitVertexCoordinates(
                    mSrcDuetVideoInfo.alignment == DuetVideoInfo.ALIGNMENT_LEFT, srcTexturePercent);
            float[] destTextureVertexCoordinates = GLCoordsHelper.getHorizontalSplitVertexCoordinates(
                    mDuetVideoInfo.alignment == DuetVideoInfo.ALIGNMENT_LEFT, destTexturePercent);

            // Each side is center-cropped to its share of the input width: input width 1080 with
            // percent 0.5 gives a 540-pixel-wide target at full input height.
            float[] srcImageTextureCoordinates = GLCoordsHelper.getCenterCroppedTextureCoordinates(srcVideoInfo.width, srcVideoInfo.height,
                    (int)(mInputTextureWidth * srcTexturePercent), mInputTextureHeight);
            float[] destImageTextureCoordinates = GLCoordsHelper.getCenterCroppedTextureCoordinates(destVideoInfo.width, destVideoInfo.height,
                    (int)(mInputTextureWidth * destTexturePercent), mInputTextureHeight, false, true);

            // The source side uses the incoming frame texture and the destination side uses the
            // decode server's texture, each tagged with its DuetVideoInfo index.
            String srcFilterArgs = MultiTextureCombineFilter.buildFilterArgs(mSrcDuetVideoInfo.index, texture,
                    srcTextureVertexCoordinates, srcImageTextureCoordinates);
            String destFilterArgs = MultiTextureCombineFilter.buildFilterArgs(mDuetVideoInfo.index, mVideoDecodeServerTextureId,
                    destTextureVertexCoordinates, destImageTextureCoordinates);

            mPreFilterProcessor.setFilterArgs(5150,
                    104,
                    srcFilterArgs);
            mPreFilterProcessor.setFilterArgs(5150,
                    104,
                    destFilterArgs);
        }
    }

    /**
     * Called both from the frame callback and under the renderer lock on surface destruction; it
     * must run on the GL thread because it deletes a texture.
     */
    private void releaseDuetVideoInGLThreadLocked() {
        if (mVideoDecodeServer != null) {
            mVideoDecodeServer.release();
            mVideoDecodeServer = null;
        }

        // Texture id 0 means nothing is allocated, so it is skipped and reset after release to
        // avoid a second delete.
        if (mVideoDecodeServerTextureId > 0) {
            GlUtil.releaseTexture(mVideoDecodeServerTextureId);
            mVideoDecodeServerTextureId = 0;
        }
    }

    /**
     * Describes one side of a duet: the video path, its index in the combine filter, which side it
     * aligns to and the fraction of the width it takes.
     */
    public static class DuetVideoInfo {
        public String path;
        public int index;
        public int alignment;
        public float percent;

        public final static int ALIGNMENT_LEFT = 0;
        public final static int ALIGNMENT_RIGHT = 1;
        public final static int ALIGNMENT_TOP = 2;
        public final static int ALIGNMENT_BOTTOM = 3;
    }
}
