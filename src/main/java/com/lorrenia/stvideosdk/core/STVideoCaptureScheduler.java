/*
 * Runs camera capture for recording: each camera frame arrives as a render message on the GL
 * scheduler and goes through the filter chain, an optional third-party effect processor, optional
 * multi-video mixing and optional grid clipping. The result is drawn to the preview surface, and
 * the chosen record texture is handed to the post-render listener for encoding. In duet mode
 * (capture mode 1), frames from an external player surface are drawn into a second texture, and
 * the combine filter 5100 places them beside or above the camera image in one enlarged texture.
 * Setters called from other threads leave pending state (status, seek, encode-size flag, encoder
 * reference) that the render and post-render steps read, partly under synchronized(this).
 * setupRecord must come before startRecord for anything to be encoded, and finishRecord drops the
 * encoder so setupRecord is needed again.
 */
package com.lorrenia.stvideosdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Surface;

import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.camera.ICameraCallback;
import com.lorrenia.stvideosdk.core.common.IFirstPartVideoRatioChangeListener;
import com.lorrenia.stvideosdk.core.common.ISurfaceHandleCallback;
import com.lorrenia.stvideosdk.core.common.ITakePictureCallback;
import com.lorrenia.stvideosdk.core.common.ITimeCallback;
import com.lorrenia.stvideosdk.core.common.IVideoEncodeCallback;
import com.lorrenia.stvideosdk.core.common.IVideoErrorCallback;
import com.lorrenia.stvideosdk.core.common.OnFaceDetectListener;
import com.lorrenia.stvideosdk.core.common.STFrameTask;
import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.common.STSchedulerFinishResult;
import com.lorrenia.stvideosdk.core.common.STSize;
import com.lorrenia.stvideosdk.core.common.VideoMultiGrid;
import com.lorrenia.stvideosdk.core.common.VideoTemplateInfo;
import com.lorrenia.stvideosdk.core.controller.STVideoController;
import com.lorrenia.stvideosdk.core.controller.STVideoRecordController;
import com.lorrenia.stvideosdk.core.controller.TakePictureController;
import com.lorrenia.stvideosdk.core.encoder.EncodeFrameWrapper;
import com.lorrenia.stvideosdk.core.encoder.IEncodeTimeCallback;
import com.lorrenia.stvideosdk.core.exception.STFaceEngineException;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.face_detect.FDEngineParam;
import com.lorrenia.stvideosdk.core.face_detect.FaceDetectEngine;
import com.lorrenia.stvideosdk.core.filter.CombineCoordinatesUtils;
import com.lorrenia.stvideosdk.core.filter.FilterConfig;
import com.lorrenia.stvideosdk.core.filter.FilterFactory;
import com.lorrenia.stvideosdk.core.filter.FilterParam;
import com.lorrenia.stvideosdk.core.filter.IFilterArgChangeListener;
import com.lorrenia.stvideosdk.core.filter.MultipleVideoMixFilter;
import com.lorrenia.stvideosdk.core.filter.OnSwitchPropsCompleteListener;
import com.lorrenia.stvideosdk.core.jni.JNICaller;
import com.lorrenia.stvideosdk.core.opengl.ClzPreviewTexture;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.processor.IFilterProcessor;
import com.lorrenia.stvideosdk.core.processor.IVideoEffectProcessor;
import com.lorrenia.stvideosdk.core.processor.MultipleVideoMixProcessor;
import com.lorrenia.stvideosdk.core.processor.PreviewFilterProcessor;
import com.lorrenia.stvideosdk.core.processor.STVideoGridClipProcessor;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class STVideoCaptureScheduler extends STVideoScheduler {
    /**
     * Share of the combined texture given to the first part when no ratio listener is set, so duet
     * mode splits evenly by default.
     */
    private static final float FIRST_PART_RATIO = 0.5f;

    /**
     * Defaults used for every size field below until setVideoSize or onSurfaceUpdate replaces
     * them.
     */
    private static final int DEFAULT_WIDTH = 576;
    private static final int DEFAULT_HEIGHT = 1024;

    /**
     * Opens the camera and produces the frame tasks that reach onHandleRenderFrameMsg; created
     * once in the constructor and released in onHandleFinishMsg.
     */
    private final STVideoController mVideoController;
    private final TakePictureController mTakePictureController;
    /**
     * Null until setupRecord and set back to null by finishRecord; each caller checks for null,
     * and the swap and the encode step both lock on this scheduler.
     */
    private STVideoRecordController mVideoEncoderController;

    /**
     * Passed to openCamera and to STSize.getTextureSize; replaced only by setDefaultCamera, so it
     * also fixes the camera part's size in the combine layout.
     */
    private int mVideoRatio = 303;
    /**
     * Read by onSurfaceUpdate to choose which texture dimension doubles, and by
     * updateCombineFilterArgs to choose which side holds the video.
     */
    protected int mVideoPositionType = 1;
    protected int mVideoScaleType = 1;
    protected int mCameraScaleType = 1;
    private boolean mIsFrontCamera = false;
    private boolean mIsFlashLightOn = false;
    /**
     * Starts at 0 while getRatioOfFirstPart returns 0.5 without a listener, so the first duet
     * frame always sees a change and pushes combine coordinates.
     */
    protected float mFirstPartRatio = 0.0f;

    /**
     * Polled on every duet render frame, so the split can move while recording.
     */
    protected IFirstPartVideoRatioChangeListener mFirstPartVideoRatioChangeListener;
    private ISurfaceHandleCallback mSurfaceHandleCallback;
    private OnFaceDetectListener mOnFaceDetectListener;

    /**
     * 1 for duet, 0 for a single video
     */
    protected int mCaptureMode;
    /**
     * Counted down once, in onHandleInitMsg after the extra video texture exists;
     * getVideoInputSurface waits on it.
     */
    private CountDownLatch mCountDownLatch;
    /**
     * Texture whose surface is given to the player in duet mode; it is drawn once per duet frame
     * at the video size.
     */
    private ClzPreviewTexture mExtraVideoTexture;
    /**
     * Starts at -1 so the first id returned by drawFrame always differs and is sent to the combine
     * filter.
     */
    private int mExtraVideoTextureId = -1;

    /**
     * Size of the player's video, set by setVideoSize and used for the video part's coordinates
     * and for drawing the extra texture.
     */
    private int mVideoWidth = DEFAULT_WIDTH;
    private int mVideoHeight = DEFAULT_HEIGHT;
    /**
     * Surface size from the last onSurfaceUpdate; preview coordinates crop or fit into it.
     */
    private int mViewWidth = DEFAULT_WIDTH;
    private int mViewHeight = DEFAULT_HEIGHT;
    /**
     * Single-part texture size taken from the video ratio; the post-render step encodes at this
     * size when only self video is recorded in duet mode.
     */
    private int mTextureWidthFromVideoRatio = DEFAULT_WIDTH;
    private int mTextureHeightFromVideoRatio = DEFAULT_HEIGHT;
    /**
     * Size of the whole rendered texture: equal to the single-part size in single mode and doubled
     * along one axis in duet mode.
     */
    private int mFinalTextureWidth = DEFAULT_WIDTH;
    private int mFinalTextureHeight = DEFAULT_HEIGHT;
    /**
     * Set by setupRecord and setNeedEncodeSelfVideo, then cleared by the post-render step after it
     * re-initializes the encode wrapper at the current size.
     */
    private boolean isEncodeSizeChanged = false;

    /**
     * Template filter and processor, both created lazily by initMultipleVideoMixFilter; the
     * processor's own initialize must run on the render thread, so it is deferred through the flag
     * below.
     */
    private MultipleVideoMixFilter mMultipleVideoMixFilter = null;
    private MultipleVideoMixProcessor mMultipleVideoMixProcessor = null;
    private boolean mNeedInitMultipleVideoMixProcessor = false;
    /**
     * Status and seek requests are written by callers under the lock and consumed by the next
     * render frame, which clears the flags.
     */
    private boolean mMultipleVideoMixProcessorStatusChanged = false;
    private int mMultipleVideoMixProcessorStatus = -1;
    private boolean mMultipleVideoMixProcessorNeedSeek = false;
    private int mMultipleVideoMixProcessorSeekTimeMs = 0;

    /**
     * Template whose width and height size the mixed preview; cleared while a new template is
     * loaded so frames in between use the normal layout.
     */
    private VideoTemplateInfo mCurMultipleVideoTemplateInfo;
    /**
     * When false, the camera-only or combined texture is recorded instead of the mixed output,
     * while the preview may still show the mix.
     */
    private boolean mMultipleVideoMixIsEncodeMixedImage = true;
    private boolean mMultipleVideoMixIsShowMixedImage = true;

    /**
     * Draws the record texture into the frame sent to the encoder; recording calls switch it on
     * and off, and it is re-initialized whenever the encode size flag is set.
     */
    private EncodeFrameWrapper mEncodeFrameWrapper;

    /**
     * Set by setVideoMultiGrid and cleared if the clip processor fails to initialize; the
     * processor itself is built on the first clipped frame.
     */
    private boolean isEnableCellClip = false;
    private VideoMultiGrid mVideoMultiGrid;
    private STVideoGridClipProcessor mSTVideoGridClipProcessor;

    /**
     * Values above 10000 select the third-party path; the constructor rejects such a value without
     * an effect processor.
     */
    private int mBeautySDKType = 10000;
    private IVideoEffectProcessor mVideoEffectProcessor = null;

    /**
     * Decides whether the encoder gets only the filtered camera image or the same frame shown in
     * the preview.
     */
    private boolean needEncodeSelfVideo = false;

    /**
     * Single-video mode with the built-in beauty path.
     */
    public STVideoCaptureScheduler(Context context) {
        this(context, 0);
    }

    /**
     * Built-in beauty path with no effect processor.
     */
    public STVideoCaptureScheduler(Context context, int captureMode) {
        this(context, captureMode, 10000, null);
    }

    /**
     * create instance of STVideoCaptureScheduler
     *
     * @param context
     * @param captureMode          1 for duet, 0 to record a single video
     * @param beautySDKType        10000 for the built-in beauty, a greater value to use a third-party beauty sdk
     * @param videoEffectProcessor must not be null when beautySDKType is greater than 10000
     */
    public STVideoCaptureScheduler(Context context, int captureMode, int beautySDKType, IVideoEffectProcessor videoEffectProcessor) {
        // Validates the beauty arguments, builds the controllers and the preview filter processor,
        // prepares the render environment and hooks the post-render listener; field initializers
        // such as postRenderListener run before this body, so the listener is already set here.
        super(context);
        if (beautySDKType > 10000 && videoEffectProcessor == null) {
            throw new RuntimeException("the videoEffectProcessor can not be null when beautySDKType is " + beautySDKType);
        }
        mBeautySDKType = beautySDKType;
        mVideoEffectProcessor = videoEffectProcessor;
        mCaptureMode = captureMode;
        mCountDownLatch = new CountDownLatch(1);
        mEncodeFrameWrapper = new EncodeFrameWrapper();
        // Frame queue depth handed to the video controller; frames come back to it through
        // returnRenderedFrameTask after post-render.
        int frameQueueSize = 3;
        Logger.e("STVideoCaptureScheduler()-->>beautySDKType:" + beautySDKType + ", frameQueueSize: " + frameQueueSize
                + ", enableGLFinishEveryFrame: " + (beautySDKType > 10000));
        // The third argument is true only for a third-party SDK, the case the log line labels
        // enableGLFinishEveryFrame.
        mVideoController = new STVideoController(
                mGLScheduler.getMainGLEngine(), frameQueueSize, beautySDKType > 10000);
        // With a third-party SDK the built-in face detection starts off; enableFaceDetect can
        // still turn it on later.
        if (beautySDKType > 10000) {
            mVideoController.enableFaceDetect(false);
        }
        mTakePictureController = new TakePictureController();

        PreviewFilterProcessor previewFilterProcessor = new PreviewFilterProcessor();
        // The controller writes face results into the preview processor's manager, which the
        // processor's face filters read; the processor becomes mFilterProcessor and its filters
        // are set up later in createFilterProcessor.
        mVideoController.setFaceResultManager(previewFilterProcessor.getFaceResultManager());
        mFilterProcessor = previewFilterProcessor;

        initRenderEnv();
        // Post-render messages go to postRenderListener, which encodes the texture stored in
        // msgArg1 by onHandleRenderFrameMsg.
        mGLScheduler.setPostRenderListener(postRenderListener);
    }

    public void setCameraCallback(ICameraCallback callback) {
        mVideoController.setCameraCallback(callback);
    }

    /**
     * Forwarded only while the video controller exists.
     */
    public void setPlayTimeCallback(ITimeCallback callback) {
        if (mVideoController != null) {
            mVideoController.setPlayTimeCallback(callback);
        }
    }

    /**
     * Called after this scheduler has handled a surface update or destruction, so the callback
     * sees sizes and combine settings already applied.
     */
    public void setSurfaceHandleCallback(ISurfaceHandleCallback surfaceHandleCallback) {
        mSurfaceHandleCallback = surfaceHandleCallback;
    }

    /**
     * Stored in the base class for later setupRecord calls and also forwarded to an encoder that
     * already exists.
     */
    @Override
    public void setIVideoErrorCallback(final IVideoErrorCallback videoErrorCallback) {
        super.setIVideoErrorCallback(videoErrorCallback);
        if (mVideoEncoderController != null) {
            mVideoEncoderController.setVideoErrorCallback(videoErrorCallback);
        }
    }

    /**
     * Same pattern as the error callback: kept for future encoders and pushed to the current one.
     */
    @Override
    public void setVideoEncodeCallback(final IVideoEncodeCallback videoEncodeCallback) {
        super.setVideoEncodeCallback(videoEncodeCallback);
        if (mVideoEncoderController != null) {
            mVideoEncoderController.setVideoEncodeCallback(videoEncodeCallback);
        }
    }

    /**
     * update new surface
     */
    @Override
    public void updateSurface(Object surfaceObj, int viewWidth, int viewHeight) {
        mGLScheduler.updateSurface(surfaceObj, viewWidth, viewHeight);
    }

    /**
     * destroy surface
     */
    @Override
    public void destroySurface() {
        mGLScheduler.destroySurface();
    }

    /**
     * Sets up the shared face engine singleton with the application context from APP rather than
     * the context given to this scheduler.
     */
    @Deprecated
    public void setupFaceDetect(FDEngineParam param) throws STFaceEngineException {
        FaceDetectEngine.getInstance().setup(APP.INSTANCE.getContext(), param);
    }

    /**
     * sets the camera facing and video ratio used by startCameraPreview
     */
    public void setDefaultCamera(boolean isFrontCamera, int videoRatio) {
        // Stored only; the camera uses them at the next startCameraPreview, and the ratio also
        // feeds later texture-size and combine calculations.
        mIsFrontCamera = isFrontCamera;
        mVideoRatio = videoRatio;
    }

    public void startCameraPreview() {
        // The facing flag maps to camera index 1 for front and 0 for back.
        mVideoController.openCamera(mIsFrontCamera ? 1 : 0, mVideoRatio);
    }

    public void stopCameraPreview() {
        mVideoController.closeCamera();
    }

    public void setCameraExposure(int exposure) {
        mVideoController.setCameraExposure(exposure);
    }

    public void switchCamera(boolean isFrontCamera) {
        // Keeps the stored facing in step, so a later startCameraPreview reopens the same side.
        mIsFrontCamera = isFrontCamera;
        mVideoController.switchCamera(isFrontCamera ? 1 : 0);
    }

    public boolean isFrontCamera() {
        return mIsFrontCamera;
    }

    public void toggleFlashlight(boolean on) {
        // Records the requested state; isFlashLightOn reports this value, not a reading from the
        // camera.
        mIsFlashLightOn = on;
        mVideoController.toggleFlashlight(on);
    }

    public boolean isFlashLightOn() {
        return mIsFlashLightOn;
    }

    public void takePicture(String savePath, ITakePictureCallback callback) {
        // Only queues the request; each rendered frame passes its record texture to
        // handleTakePictureTask, so the picture matches what would be encoded.
        mTakePictureController.addTakePictureTask(savePath, callback);
    }

    /**
     * sets up the video encoder used to save the recording
     *
     * @param encodeWidth
     * @param encodeHeight
     * @param videoBitRate
     */
    public void setupRecord(int encodeWidth, int encodeHeight, int videoBitRate) {
        // Builds a new encoder on the GL scheduler's shared EGL context so it can read textures
        // rendered on the GL thread, copies the stored callbacks, and flags the encode wrapper for
        // re-initialization; the lock orders this against the post-render encode and finishRecord.
        synchronized (this) {
            mVideoEncoderController = new STVideoRecordController(mGLScheduler.getSharedEGLContext());
            mVideoEncoderController.setVideoErrorCallback(mIVideoErrorCallback);
            mVideoEncoderController.setVideoEncodeCallback(mEncodeCallback);
            mVideoEncoderController.setupRecord(encodeWidth, encodeHeight, videoBitRate);
            isEncodeSizeChanged = true;
        }
    }

    /**
     * No effect until the video controller exists.
     */
    public void setEncodeTimeCallback(IEncodeTimeCallback callback) {
        if (mVideoController != null) {
            mVideoController.setEncodeTimeCallback(callback);
        }
    }

    /**
     * Ignored before setupRecord or after finishRecord, since the encoder is null then.
     */
    public void setRecordSpeed(int speed) {
        if (mVideoEncoderController != null) {
            mVideoEncoderController.setRecordSpeed(speed);
        }
    }

    public void setWatermark(Bitmap watermark, Rect watermarkPos) {
        if (mVideoEncoderController != null) {
            mVideoEncoderController.setWatermark(watermark, watermarkPos);
        }
    }

    /**
     * control whether only self's video is encoded instead of the combined duet frame;
     * the value is false by default.
     *
     * @param needEncode whether need encode self's video
     */
    public void setNeedEncodeSelfVideo(boolean needEncode) {
        // The encode size depends on this flag (single-part size versus full texture size), so the
        // wrapper is re-initialized on the next post-render.
        needEncodeSelfVideo = needEncode;
        isEncodeSizeChanged = true;
    }

    /**
     * Camera controller first, then the encode wrapper, then the encoder; the post-render step
     * encodes only frames whose task is marked recording.
     */
    public void startRecord(String savePath) {
        mVideoController.startRecord();
        mEncodeFrameWrapper.enableEncode(true);
        if (mVideoEncoderController != null) {
            mVideoEncoderController.startRecord(savePath);
        }
    }

    public void pauseRecord() {
        // Encoding is disabled before the encoder and camera controller pause, the reverse of
        // startRecord.
        mEncodeFrameWrapper.enableEncode(false);
        if (mVideoEncoderController != null) {
            mVideoEncoderController.pauseRecord();
        }
        mVideoController.pauseRecord();
    }

    public void resumeRecord() {
        // Same order as startRecord: controller, wrapper, encoder.
        mVideoController.resumeRecord();
        mEncodeFrameWrapper.enableEncode(true);
        if (mVideoEncoderController != null) {
            mVideoEncoderController.resumeRecord();
        }
    }

    public void stopRecord() {
        // Stops feeding the wrapper before stopping the encoder and then the camera controller.
        mEncodeFrameWrapper.enableEncode(false);
        if (mVideoEncoderController != null) {
            mVideoEncoderController.stopRecord();
        }
        mVideoController.stopRecord();
    }

    public void finishRecord() {
        // Finishes and releases the encoder and clears the reference under the lock, so a
        // post-render encode running at the same time either completes first or finds null; the
        // camera controller's recording state is not touched here.
        mEncodeFrameWrapper.enableEncode(false);
        if (mVideoEncoderController != null) {
            synchronized (this) {
                mVideoEncoderController.finishRecord();
                mVideoEncoderController.release();
                mVideoEncoderController = null;
            }
        }
    }

    /**
     * Returns false for null params. With a third-party SDK the call goes straight to the effect
     * processor, skipping the face filter and sticker switches. Otherwise parent type 2 turns the
     * face filter on unless the subtype is the name of filter 20001, type 1 or parent type 1 with
     * a level above 0 turns it on, a level of 0 leaves it as it was, and face-detect filters
     * enable stickers only for a non-empty path.
     */
    @Override
    public boolean changeFilter(FilterParam params, OnSwitchPropsCompleteListener completeListener) {
        if (params == null) {
            return false;
        }
        /**
         * If the videoEffectProcessor is enable, deal with it respectively
         */
        if (isThirdBeautySDK()) {
            return mVideoEffectProcessor.changeFilter(params, completeListener);
        }

        if (FilterConfig.getFilterParentType(params.filterType) == 2) {
            if (!TextUtils.equals(params.filterSubType, FilterConfig.getFilterName(20001))) {
                mVideoController.setEnableFaceFilter(true);
            } else {
                mVideoController.setEnableFaceFilter(false);
            }
        }

        if ((params.filterType == 1 || FilterConfig.getFilterParentType(params.filterType) == 1) && params.level > 0) {
            mVideoController.setEnableFaceFilter(true);
        }

        if (FilterFactory.isNeedFaceDetect(params.filterType)) {
            //here to control CameraController.enableSticker
            mVideoController.setEnableSticker(!TextUtils.isEmpty(params.path));
        }

        return super.changeFilter(params, completeListener);
    }

    @Override
    public void closeAllPropsFilter() {
        super.closeAllPropsFilter();
    }

    /**
     * Passed straight to the camera controller; it also decides whether face data reaches the
     * face-detect listener.
     */
    public void enableFaceDetect(boolean enable) {
        mVideoController.enableFaceDetect(enable);
    }

    /**
     * Called on every rendered frame with that frame's face data and detect image, on the render
     * thread.
     */
    public void setFaceDetectListener(OnFaceDetectListener onFaceDetectListener) {
        mOnFaceDetectListener = onFaceDetectListener;
    }

    /**
     * Creates the template filter and processor together; argument and enable changes on the
     * filter are relayed to the processor, and the processor's initialize waits for the render
     * thread through mNeedInitMultipleVideoMixProcessor.
     */
    private void initMultipleVideoMixFilter() {
        mMultipleVideoMixFilter = new MultipleVideoMixFilter();
        mMultipleVideoMixProcessor = new MultipleVideoMixProcessor();
        mMultipleVideoMixProcessor.setImageTextureCallback(mTextureCallback);
        mMultipleVideoMixFilter.setFilterArgChangeListener(new IFilterArgChangeListener() {
            @Override
            public void onFilterEnable(int filterType, boolean enable) {
                if (mMultipleVideoMixProcessor != null) {
                    mMultipleVideoMixProcessor.setFilterEnable(filterType, enable);
                }
            }

            @Override
            public void onFilterArgChange(int filterType, int argIndex, String arg) {
                if (mMultipleVideoMixProcessor != null) {
                    mMultipleVideoMixProcessor.setFilterArgs(filterType, argIndex, arg);
                }
            }
        });

        mNeedInitMultipleVideoMixProcessor = true;
    }

    /**
     * switches the props on the filter thread and reports the result to the listener
     */
    private boolean handleMultipleVideoProps(final int filterType, final String configPath, final OnSwitchPropsCompleteListener completeListener) {
        // Creates the template objects on first use, then switches props on the filter thread; it
        // always returns true at once, and the real outcome reaches the listener only after the
        // switch runs.
        if (mMultipleVideoMixFilter == null) {
            initMultipleVideoMixFilter();
        }
        mSetFilterThread.runTask(new Runnable() {
            @Override
            public void run() {
                boolean switchResult = mFilterController.switchProps(filterType, configPath);
                if (completeListener != null){
                    completeListener.onSwitchPropsComplete(filterType, configPath, switchResult);
                }
            }
        });
        return true;
    }

    /**
     * Read on every render frame while mixing is active, so the recorded source changes from the
     * next frame.
     */
    public void setIsEncodeMixedImage(boolean isEncodeMixedImage) {
        mMultipleVideoMixIsEncodeMixedImage = isEncodeMixedImage;
    }

    /**
     * Read every frame; setVideoTemplate and updateVideoTemplateInfo also overwrite it.
     */
    public void setIsShowMixedImage(boolean isShowMixedImage) {
        mMultipleVideoMixIsShowMixedImage = isShowMixedImage;
    }

    /**
     * 获取当前的VideoTemplateInfo
     */
    public VideoTemplateInfo getVideoTemplateInfo() {
        // Null until a template filter has been created by setVideoTemplate or prop handling.
        if (mMultipleVideoMixFilter != null) {
            return mMultipleVideoMixFilter.getVideoTemplateInfo();
        }
        return null;
    }

    /**
     * 指定模板
     */
    public VideoTemplateInfo setVideoTemplate(String configPath) {
        // Creates the template objects if needed and clears the current template first so frames
        // during the switch use the normal layout. An empty path always hides the mixed image,
        // otherwise it is shown only if the change succeeded, and the returned info is read back
        // from the filter.
        if (mMultipleVideoMixFilter == null) {
            initMultipleVideoMixFilter();
        }

        mCurMultipleVideoTemplateInfo = null;

        boolean setSuccessd = mMultipleVideoMixFilter.changeFilter(configPath);
        mMultipleVideoMixIsShowMixedImage = TextUtils.isEmpty(configPath) ? false : setSuccessd;
        mCurMultipleVideoTemplateInfo = mMultipleVideoMixFilter.getVideoTemplateInfo();
        return mCurMultipleVideoTemplateInfo;
    }

    /**
     * 设置全局状态，取值范围 1 到 4
     *
     * @param status
     */
    public void setStatusForMultipleVideoMix(int status) {
        // Ignored when no processor exists yet or the status is outside 1 to 4 (for example, 5 is
        // dropped); a valid value is applied to the processor on the next render frame.
        if (mMultipleVideoMixProcessor != null) {
            if (status < 1 || status > 4) {
                return;
            }

            synchronized (this) {
                mMultipleVideoMixProcessorStatusChanged = true;
                mMultipleVideoMixProcessorStatus = status;
            }
        }
    }

    /**
     * 跳转时间，传相对于整个视频长度时间的当前进度，单位ms
     *
     * @param seekTime
     */
    public void seekForMultipleVideoMix(int seekTime) {
        // Only the latest request before the next frame is kept; the flag stays set until a render
        // frame runs with the processor present.
        synchronized (this) {
            mMultipleVideoMixProcessorNeedSeek = true;
            mMultipleVideoMixProcessorSeekTimeMs = seekTime;
        }
    }

    /**
     * 更新根据VideoTemplateInfo
     */
    public boolean updateVideoTemplateInfo(VideoTemplateInfo videoTemplateInfo) {
        // Works only after a template filter exists; the given info becomes the current template
        // and the mixed image is shown again whatever the update returns.
        if (mMultipleVideoMixFilter != null) {
            mCurMultipleVideoTemplateInfo = videoTemplateInfo;
            boolean result = mMultipleVideoMixFilter.updateVideoTemplateInfo(videoTemplateInfo);
            mMultipleVideoMixIsShowMixedImage = true;
            return result;
        }
        return false;
    }

    /**
     * set VideoMultiGrid for record
     *
     * @param multiGrid grid info for multiple video
     */
    public void setVideoMultiGrid(VideoMultiGrid multiGrid) {
        // Clipping starts on the next render frame; the clip processor is initialized from the
        // grid held at that first clipped frame, and viewRect is sized from that frame.
        mVideoMultiGrid = multiGrid;
        isEnableCellClip = true;
    }

    /**
     * the default position type is 1;
     *
     * @param videoPositionType 0: video left of camera, 1: camera left of video, 2: video above camera, 3: camera above video
     * @param videoScaleType    video scale type
     * @param cameraScaleType   camera scale type
     */
    public void setVideoShowType(int videoPositionType, int videoScaleType, int cameraScaleType) {
        // Texture doubling picks up the position at the next onSurfaceUpdate; the combine regions
        // at the next updateCombineFilterArgs call.
        this.mVideoPositionType = videoPositionType;
        this.mVideoScaleType = videoScaleType;
        this.mCameraScaleType = cameraScaleType;
    }

    /**
     * @return surface for player
     */
    public Surface getVideoInputSurface() {
        // Throws outside duet mode, then blocks the caller for up to 1000 ms until the GL init
        // message has created the extra texture; returns null if the wait is interrupted.
        checkCaptureMode();
        try {
            mCountDownLatch.await(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        return mExtraVideoTexture.getSurface();
    }

    /**
     * @param w the width of  the video which is output from the MediaPlayer
     * @param h the height of  the video which is output from the MediaPlayer
     */
    public void setVideoSize(int w, int h) {
        // Throws outside duet mode; the new size is used for the extra texture at once, and
        // combine coordinates are recomputed now unless the surface is destroyed, in which case
        // the next onSurfaceUpdate does it.
        checkCaptureMode();
        Logger.e("setVideoSize()-->>videoSize:" + "(" + w + ", " + h + ")" + "<===>surfaceSize:"
                + "(" + mViewWidth + ", " + mViewHeight + ")" + ", mIsSurfaceDestroyed = " + mIsSurfaceDestroyed);
        mVideoWidth = w;
        mVideoHeight = h;

        if (!mIsSurfaceDestroyed) {
            updateCombineFilterArgs(mFirstPartRatio);
        }
    }

    public void setCaptureMode(int mode, IFirstPartVideoRatioChangeListener listener) {
        // Render frames read the mode immediately, but the doubled texture size and the combine
        // filter switch change only at the next onSurfaceUpdate.
        mCaptureMode = mode;
        mFirstPartVideoRatioChangeListener = listener;
    }

    public float getCameraFPS() {
        return mVideoController.getCameraFPS();
    }

    @Override
    public float getRenderFPS() {
        return super.getRenderFPS();
    }

    public float getEncodeFPS() {
        // 0 when no encoder has been set up or it was already finished.
        return (mVideoEncoderController == null) ? 0 : mVideoEncoderController.getEncoderAvgFPS();
    }

    public STSchedulerFinishResult getSchedulerFinishResult() {
        // Collects average rates and the camera preview size at the moment of the call; the
        // encoder rate is 0 once finishRecord has cleared it.
        STSchedulerFinishResult finishResult = new STSchedulerFinishResult();
        finishResult.renderAvgFPS = super.getRenderAvgFPS();
        finishResult.cameraAvgFPS = mVideoController.getCameraAvgFPS();
        finishResult.encoderAvgFPS = mVideoEncoderController == null ? 0 : mVideoEncoderController.getEncoderAvgFPS();
        finishResult.cameraWidth = mVideoController.getCameraPreviewWidth();
        finishResult.cameraHeight = mVideoController.getCameraPreviewHeight();

        return finishResult;
    }

    public void release() {
        // Queues release on the scheduler; the picture controller is released directly on the
        // caller's thread.
        super.postReleaseMsg();
        mTakePictureController.release();
    }

    @Override
    protected int[] getRegisteredFilters() {
        return S_REGISTER_FILTERS;
    }

    /**
     * Filter ids this scheduler registers with the base class.
     */
    private static final int[] S_REGISTER_FILTERS = new int[]{1, 2, 3, 4, 5, 6, 8, 9};

    @Override
    protected IFilterProcessor createFilterProcessor() {
        /**
         * for preview
         */
        mFilterProcessor.initFilters();
        return mFilterProcessor;
    }

    @Override
    protected void onSurfaceUpdate(Object surface, int width, int height) {
        super.onSurfaceUpdate(surface, width, height);
        if (isDebug) {
            // In debug builds, native filter argument changes reach this scheduler's listener
            // while a surface exists; onSurfaceDestroyed unregisters it.
            JNICaller.registerFilterArgChangeListener(mFilterArgChangeListener);
        }

        mViewWidth = width;
        mViewHeight = height;

        STSize textureSize = STSize.getTextureSize(mVideoRatio);
        mTextureWidthFromVideoRatio = textureSize.width;
        mTextureHeightFromVideoRatio = textureSize.height;
        mFinalTextureWidth = textureSize.width;
        mFinalTextureHeight = textureSize.height;
        /**
         * In duet mode video and camera share one texture:
         * side by side (position 0, 1) doubles the width, stacked (position 2, 3) doubles the height.
         */
        if (mCaptureMode == 1) {
            switch (mVideoPositionType) {
                case 2:
                case 3:
                    mFinalTextureHeight = textureSize.width * 2;
                    break;
                case 0:
                case 1:
                    mFinalTextureWidth = textureSize.width * 2;
                    break;
            }
            Logger.e("onExtraVideoSizeChanged()-->>textureSize:" + "(" + textureSize.width + ", " + textureSize.height + ")"
                    + "<===>FinalTextureSize:" + "(" + mFinalTextureWidth + ", " + mFinalTextureHeight + ")"
                    + "<===>ViewSize:" + "(" + mViewWidth + ", " + mViewHeight + ")"
                    + "<===>VideoSize:" + "(" + mVideoWidth + ", " + mVideoHeight + ")");

            mFilterProcessor.setFilterEnable(5100, true);
            updateCombineFilterArgs(mFirstPartRatio);
        } else {
            // Outside duet mode the combine filter is switched off, so the chain outputs only the
            // camera image.
            mFilterProcessor.setFilterEnable(5100, false);
        }
        mSurfaceRender.updateTextureCoordinates(
                GLCoordsHelper.getCenterCroppedTextureCoordinates(mFinalTextureWidth, mFinalTextureHeight
                        , mViewWidth, mViewHeight));

        if (mSurfaceHandleCallback != null) {
            mSurfaceHandleCallback.onHandleSurfaceUpdate(surface, width, height);
        }
    }

    @Override
    protected void onSurfaceDestroyed() {
        // Base handling runs before the debug listener is removed and the outside callback is
        // told.
        super.onSurfaceDestroyed();
        if (isDebug) {
            JNICaller.unregisterFilterArgChangeListener(mFilterArgChangeListener);
        }
        if (mSurfaceHandleCallback != null) {
            mSurfaceHandleCallback.onHandleSurfaceDestroyed();
        }
    }

    @Override
    protected boolean onHandleInitMsg(STMessage msg) {
        boolean result = super.onHandleInitMsg(msg);
        mExtraVideoTexture = new ClzPreviewTexture(null);
        mCountDownLatch.countDown();
        return result;
    }

    @Override
    protected boolean onHandleRenderFrameMsg(STMessage msg) {
        STFrameTask taskParam = (STFrameTask) msg.msgObj;
        if (taskParam != null) {
            if (mCaptureMode == 1) {
                /**
                 * for changing first part ratio immediately
                 */
                float firstPartRatio = getRatioOfFirstPart();
                if (firstPartRatio != mFirstPartRatio) {
                    mFirstPartRatio = firstPartRatio;
                    updateCombineFilterArgs(mFirstPartRatio);
                }
                // Pulls the latest player frame into the extra texture at the video size; when the
                // texture id changes, the combine filter gets the new id through argument 103.
                int extraVideoTextureId = mExtraVideoTexture.drawFrame(mVideoWidth, mVideoHeight, false, false);
                if (mExtraVideoTextureId != extraVideoTextureId) {
                    // hand the new video texture to the combine filter
                    mFilterProcessor.setFilterArgs(5100, 103, String.valueOf(extraVideoTextureId));
                    mExtraVideoTextureId = extraVideoTextureId;
                }
            }

            int cameraOutputOESTextureId = taskParam.getOutputTextureId();
            int cameraProcessedOESTextureId;
            int displayTextureId;
            // The effect processor replaces the built-in beauty; single mode shows its output
            // directly, and only duet mode runs the filter chain to combine it with the video.
            if (isThirdBeautySDK()) {
                // the third-party processor does the beauty work; the filter chain only runs in duet mode
                cameraProcessedOESTextureId = mVideoEffectProcessor.processTexture(cameraOutputOESTextureId,
                        taskParam.getWidth(), taskParam.getHeight());
                if (mCaptureMode == 1) {
                    displayTextureId = mFilterProcessor.passFilterChain(taskParam.faceKeyPointsId, cameraProcessedOESTextureId
                            , taskParam.getWidth(), taskParam.getHeight());
                } else {
                    displayTextureId = cameraProcessedOESTextureId;
                }
            } else {
                /*
                 * When self's video is encoded in duet mode, the camera frame is filtered once more
                 * with the combine filter disabled, so the encoder gets only the camera image.
                 */
                if (mCaptureMode == 1 && needEncodeSelfVideo) {
                    mFilterProcessor.setFilterEnable(5100, false);
                    cameraProcessedOESTextureId = mFilterProcessor.passFilterChain(taskParam.faceKeyPointsId, cameraOutputOESTextureId
                            , taskParam.getWidth(), taskParam.getHeight());
                    mFilterProcessor.setFilterEnable(5100, true);
                } else {
                    cameraProcessedOESTextureId = cameraOutputOESTextureId;
                }

                // The preview always filters the raw camera texture with the combine filter in its
                // normal state, so in duet mode it shows the combined frame even when a separate
                // self-only texture was made above.
                displayTextureId = mFilterProcessor.passFilterChain(taskParam.faceKeyPointsId, cameraOutputOESTextureId
                        , taskParam.getWidth(), taskParam.getHeight());
            }

            if (mOnFaceDetectListener != null) {
                mOnFaceDetectListener.onFaceDetect(taskParam.getFaceData(), taskParam.getDetectImage());
            }

            // for recording
            if (!needEncodeSelfVideo) {
                cameraProcessedOESTextureId = displayTextureId;
            }

            /**
             * for multiple video mix
             */
            int recordTextureId;
            int clipSourceTextureId;
            if (mMultipleVideoMixProcessor != null) {
                // First frame after the template objects were created: the processor is
                // initialized here on the render thread.
                if (mNeedInitMultipleVideoMixProcessor) {
                    mMultipleVideoMixProcessor.initialize();
                    mNeedInitMultipleVideoMixProcessor = false;
                }

                synchronized (this) {
                    // Pending status and seek requests are applied under the same lock their
                    // setters use, and their flags are cleared.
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

                // Mixes the current display texture at the task's play timestamp.
                recordTextureId = mMultipleVideoMixProcessor.process(displayTextureId
                        , taskParam.getWidth(), taskParam.getHeight(), taskParam.timestampMsOfPlay);

                if (mMultipleVideoMixIsShowMixedImage && mCurMultipleVideoTemplateInfo != null) {
                    // Mixed preview fits the template's width and height inside the view with
                    // default texture coordinates, instead of cropping.
                    mSurfaceRender.updateVertexCoordinates(GLCoordsHelper.getCenterInsideVertexCoordinates(
                            mCurMultipleVideoTemplateInfo.templateInfo.width
                            , mCurMultipleVideoTemplateInfo.templateInfo.height, mViewWidth, mViewHeight));
                    mSurfaceRender.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);
                    displayTextureId = recordTextureId;
                } else {
                    // Restores default vertices and the center crop, which an earlier mixed frame
                    // may have replaced.
                    mSurfaceRender.updateVertexCoordinates(GLCoordsHelper.DEFAULT_VERTEX_COORDS);
                    mSurfaceRender.updateTextureCoordinates(
                            GLCoordsHelper.getCenterCroppedTextureCoordinates(mFinalTextureWidth, mFinalTextureHeight
                                    , mViewWidth, mViewHeight));
                }

                /**
                 * by default the mixed image is encoded
                 */
                clipSourceTextureId = recordTextureId;
                if (!mMultipleVideoMixIsEncodeMixedImage) {
                    recordTextureId = cameraProcessedOESTextureId;
                }
            } else {
                // Without mixing, recording uses the camera-processed texture and clipping uses
                // the preview texture.
                recordTextureId = cameraProcessedOESTextureId;
                clipSourceTextureId = displayTextureId;
            }

            /**
             * for multiple using,according to = VideoMultiGrid
             * verify the grid is effective
             */
            if (isEnableCellClip) {
                // Built once on the first clipped frame. On failure clipping is turned off; debug
                // builds throw, and with an error callback the error is reported and the frame
                // ends without drawing or encoding.
                if (mSTVideoGridClipProcessor == null) {
                    mSTVideoGridClipProcessor = new STVideoGridClipProcessor();
                    try {
                        mSTVideoGridClipProcessor.initialize(mVideoMultiGrid);
                        mVideoMultiGrid.viewRect.setViewRect(taskParam.getWidth(), taskParam.getHeight());
                    } catch (STVideoException e) {
                        isEnableCellClip = false;
                        if (isDebug) {
                            throw new RuntimeException(e);
                        } else if (mIVideoErrorCallback != null) {
                            mIVideoErrorCallback.onVideoError(e.getErrCode(), e);
                            return true;
                        }
                    }

                }
                // Updates the grid state for the play timestamp, then draws only the viewRect
                // region of the clip source as the new preview texture.
                mSTVideoGridClipProcessor.updateFrame(taskParam.timestampMsOfPlay);
                /**
                 * LAYERS COMBINE * according to = VideoMultiGrid
                 * <br/>the output surface include only current part
                 */
                displayTextureId = mSTVideoGridClipProcessor.drawFrame(clipSourceTextureId,
                        taskParam.getWidth(), taskParam.getHeight(),
                        mVideoMultiGrid.viewRect.x, mVideoMultiGrid.viewRect.y,
                        mVideoMultiGrid.viewRect.width,
                        mVideoMultiGrid.viewRect.height);
            }

            // Preview draw comes after all layout changes above, so coordinates set in this frame
            // apply to it.
            mSurfaceRender.drawFrame(displayTextureId);

            // Pending picture requests are served from the record texture at the camera frame
            // size.
            mTakePictureController.handleTakePictureTask(recordTextureId, taskParam.getWidth(), taskParam.getHeight());
            msg.msgArg1 = recordTextureId;
        }
        return true;
    }

    private float getRatioOfFirstPart() {
        // Default 0.5, replaced by the listener's value whenever a listener is set.
        float result = FIRST_PART_RATIO;
        /**
         * for changing first part ratio immediately
         */
        if (mFirstPartVideoRatioChangeListener != null) {
            result = mFirstPartVideoRatioChangeListener.getRatioOfFirstPart();
        }
        return result;
    }

    @Override
    protected boolean onHandleFinishMsg(STMessage msg) {
        // the video controller is released before the base scheduler finishes
        mVideoController.release();
        // Remaining GL objects are released after the base finish; the effect processor passed to
        // the constructor is released here as well.
        boolean result = super.onHandleFinishMsg(msg);
        if (mExtraVideoTexture != null) {
            mExtraVideoTexture.release();
        }
        mEncodeFrameWrapper.release();
        if (mMultipleVideoMixProcessor != null) {
            mMultipleVideoMixProcessor.release();
        }
        if (mSTVideoGridClipProcessor != null) {
            mSTVideoGridClipProcessor.release();
        }
        if (mVideoEffectProcessor != null) {
            mVideoEffectProcessor.release();
        }
        return result;
    }

    /**
     * Runs after each render frame: picks the encode size, re-initializes the encode wrapper when
     * flagged, and while the task is recording draws the record texture from msgArg1 through the
     * wrapper and sends it to the encoder under the lock used by setupRecord and finishRecord.
     */
    private STGLScheduler.IPostRenderListener postRenderListener = new STGLScheduler.IPostRenderListener() {
        @Override
        public void onHandlePostRenderMsg(STMessage msg) {
            STFrameTask taskParam = (STFrameTask) msg.msgObj;

            int textureWidth = mFinalTextureWidth;
            int textureHeight = mFinalTextureHeight;
            // In duet mode with self video the record texture holds only the camera part, so the
            // single-part size is used instead of the doubled one.
            if (mCaptureMode == 1 && needEncodeSelfVideo) {
                textureWidth = mTextureWidthFromVideoRatio;
                textureHeight = mTextureHeightFromVideoRatio;
            }

            if (taskParam != null) {
                if (isEncodeSizeChanged) {
                    mEncodeFrameWrapper.checkInit(textureWidth, textureHeight);
                    isEncodeSizeChanged = false;
                }

                int textureId = msg.msgArg1;
                if (taskParam.isRecording) {
                    textureId = mEncodeFrameWrapper.drawFrame(textureId, textureWidth, textureHeight);

                    synchronized (STVideoCaptureScheduler.this) {
                        if (mVideoEncoderController != null) {
                            mVideoEncoderController.encodeAFrame(
                                    textureId, textureWidth, textureHeight, taskParam.timestampMsOfEncode);
                        }
                    }
                }
                // Every non-null task is handed back here, recording or not.
                taskParam.returnRenderedFrameTask();
            }
        }
    };

    /**
     * Update the areas of video and camera in the combine filter according to the position type;
     * the first part takes firstPartRatio of the texture, the second part the rest.
     */
    protected void updateCombineFilterArgs(float firstPartRatio) {
        // Argument 101 always gets the camera region and 102 the video region; positions 0 and 2
        // put the video first, 1 and 3 the camera first. The camera part is sized from the video
        // ratio and the video part from setVideoSize. For example, a ratio of 0.5 gives each part
        // half of the final texture; with 0.6 at position 1 the camera takes 60% on the left and
        // the video 40% on the right. Any other position value leaves both arguments unchanged.
        float secondPartRatio = 1.0f - firstPartRatio;
        if (mVideoPositionType == 0) {

            String firstArg = CombineCoordinatesUtils.getLeftCoordinatesStr(firstPartRatio,
                    mVideoScaleType, mVideoWidth, mVideoHeight, mFinalTextureWidth, mFinalTextureHeight);
            Logger.e("firstArg = " + firstArg);
            mFilterProcessor.setFilterArgs(5100, 102, firstArg);
            STSize cameraSize = STSize.getTextureSize(mVideoRatio);
            String secondArg = CombineCoordinatesUtils.getRightCoordinatesStr(secondPartRatio,
                    mCameraScaleType, cameraSize.width, cameraSize.height, mFinalTextureWidth, mFinalTextureHeight);
            Logger.e("secondArg = " + secondArg);
            mFilterProcessor.setFilterArgs(5100, 101, secondArg);
        } else if (mVideoPositionType == 1) {
            STSize cameraSize = STSize.getTextureSize(mVideoRatio);
            String firstArg = CombineCoordinatesUtils.getLeftCoordinatesStr(firstPartRatio,
                    mCameraScaleType, cameraSize.width, cameraSize.height, mFinalTextureWidth, mFinalTextureHeight);
            Logger.e("firstArg = " + firstArg);
            mFilterProcessor.setFilterArgs(5100, 101, firstArg);

            String secondArg = CombineCoordinatesUtils.getRightCoordinatesStr(secondPartRatio,
                    mVideoScaleType, mVideoWidth, mVideoHeight, mFinalTextureWidth, mFinalTextureHeight);
            Logger.e("secondArg = " + secondArg);
            mFilterProcessor.setFilterArgs(5100, 102, secondArg);
        } else if (mVideoPositionType == 2) {

            String firstArg = CombineCoordinatesUtils.getTopCoordinatesStr(firstPartRatio,
                    mVideoScaleType, mVideoWidth, mVideoHeight, mFinalTextureWidth, mFinalTextureHeight);
            Logger.e("firstArg = " + firstArg);
            mFilterProcessor.setFilterArgs(5100, 102, firstArg);
            STSize cameraSize = STSize.getTextureSize(mVideoRatio);
            String secondArg = CombineCoordinatesUtils.getBottomCoordinatesStr(secondPartRatio,
                    mCameraScaleType, cameraSize.width, cameraSize.height, mFinalTextureWidth, mFinalTextureHeight);
            Logger.e("secondArg = " + secondArg);
            mFilterProcessor.setFilterArgs(5100, 101, secondArg);
        } else if (mVideoPositionType == 3) {
            STSize cameraSize = STSize.getTextureSize(mVideoRatio);
            String firstArg = CombineCoordinatesUtils.getTopCoordinatesStr(firstPartRatio,
                    mCameraScaleType, cameraSize.width, cameraSize.height, mFinalTextureWidth, mFinalTextureHeight);
            Logger.e("firstArg = " + firstArg);
            mFilterProcessor.setFilterArgs(5100, 101, firstArg);

            String secondArg = CombineCoordinatesUtils.getBottomCoordinatesStr(secondPartRatio,
                    mVideoScaleType, mVideoWidth, mVideoHeight, mFinalTextureWidth, mFinalTextureHeight);
            Logger.e("secondArg = " + secondArg);
            mFilterProcessor.setFilterArgs(5100, 102, secondArg);
        }
    }

    /**
     * Throws unless the capture mode is duet (1)
     */
    private void checkCaptureMode() {
        // Guards getVideoInputSurface and setVideoSize, which depend on the extra video texture
        // and combine filter that exist only in duet mode.
        if (mCaptureMode != 1) {
            throw new IllegalStateException("This is not duet mode!");
        }
    }

    /**
     * Whether the Third BeautySDK is valid
     *
     * @return true if a third-party beauty sdk with an effect processor is used
     */
    private boolean isThirdBeautySDK() {
        // The constructor already requires a processor for types above 10000 and the fields are
        // not reassigned afterwards, so this matches a type above 10000.
        return mBeautySDKType > 10000 && mVideoEffectProcessor != null;
    }
}
