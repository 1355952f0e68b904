/*
 * Drives a live camera pipeline: camera frames arrive as frame tasks, pass through either the
 * built-in filter chain or an external effect processor, are drawn to the display surface, and are
 * then handed to one selected encoder controller. Frame work happens in two steps. The render
 * handler produces the processed texture and stores it in msgArg1. The post-render listener reads
 * it back and encodes it. Encoder controllers are created by setters, one per encode mode. A
 * shared lock guards them together with the mode and the current selection, because the setters
 * and the frame callbacks touch the same fields. Optional side outputs include YUV conversion, an
 * image detector plugin, face-detect callbacks and debug face points.
 */
package com.lorrenia.stvideosdk.core;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.text.TextUtils;

import com.lorrenia.stvideosdk.core.camera.ICameraCallback;
import com.lorrenia.stvideosdk.core.common.IVideoErrorCallback;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import com.lorrenia.stvideosdk.core.common.OnFaceDetectListener;
import com.lorrenia.stvideosdk.core.common.OnProcessedFrameAvailableListener;
import com.lorrenia.stvideosdk.core.common.OnYUVFrameAvailableListener;
import com.lorrenia.stvideosdk.core.common.STFrameTask;
import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.common.STSchedulerFinishResult;
import com.lorrenia.stvideosdk.core.common.STSize;
import com.lorrenia.stvideosdk.core.controller.IEncoderController;
import com.lorrenia.stvideosdk.core.controller.STLiveEncoderController;
import com.lorrenia.stvideosdk.core.controller.STSoftwareEncoderController;
import com.lorrenia.stvideosdk.core.controller.STTextureEncoderController;
import com.lorrenia.stvideosdk.core.controller.STVideoController;
import com.lorrenia.stvideosdk.core.controller.STYUVFrameConvertController;
import com.lorrenia.stvideosdk.core.detector.IImageDetectorPlugin;
import com.lorrenia.stvideosdk.core.encoder.EncodeFrameWrapper;
import com.lorrenia.stvideosdk.core.encoder.EncoderConfig;
import com.lorrenia.stvideosdk.core.encoder.IEncodeTimeCallback;
import com.lorrenia.stvideosdk.core.encoder.IVideoEncoder;
import com.lorrenia.stvideosdk.core.encoder.IVideoYUVEncoder;
import com.lorrenia.stvideosdk.core.face_detect.STFaceData;
import com.lorrenia.stvideosdk.core.filter.FilterConfig;
import com.lorrenia.stvideosdk.core.filter.FilterFactory;
import com.lorrenia.stvideosdk.core.filter.FilterParam;
import com.lorrenia.stvideosdk.core.filter.OnSwitchPropsCompleteListener;
import com.lorrenia.stvideosdk.core.opengl.FacePointRenderWrapper;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.processor.IFilterProcessor;
import com.lorrenia.stvideosdk.core.processor.IVideoEffectProcessor;
import com.lorrenia.stvideosdk.core.processor.PreviewFilterProcessor;
import com.lorrenia.stvideosdk.core.utils.Logger;
import com.lorrenia.stvideosdk.core.utils.StatusConst;
import com.lorrenia.stvideosdk.core.utils.StatusMonitor;

import java.util.List;

/**
 * Beauty types above 10000 switch frame processing to the external IVideoEffectProcessor;
 * otherwise the PreviewFilterProcessor chain is used.
 */
public class STVideoLiveScheduler extends STVideoScheduler {

    /**
     * Owns the camera and feeds frame tasks to the GL scheduler; it is created once in the
     * constructor and released in onHandleFinishMsg.
     */
    private final STVideoController mVideoCameraController;
    /**
     * Created lazily from mVideoRatio in onSurfaceUpdate, then replaced with the frame's own size
     * whenever the render size or surface changes.
     */
    private STSize mCurrRenderTextureSize;
    private OnFaceDetectListener mFaceDetectListener;
    private FacePointRenderWrapper mFacePointRenderWrapper;

    /**
     * Stored ratio passed to the camera on open and used for the first render texture size;
     * changing it alone has no effect until openCamera, updateCameraHotConfig or a surface update
     * reads it.
     */
    private int mVideoRatio = 303;

    /**
     * Backs encode mode 0 and exists only after setCustomLiveEncoder was given a non-null encoder.
     */
    private STLiveEncoderController mVideoEncoderController = null;
    /**
     * Backs encode mode 1 and exists only after setVideoYUVEncoder was given a non-null encoder.
     */
    private STSoftwareEncoderController mSoftwareEncoderController = null;
    /**
     * Backs encode mode 2 and exists only after setOnProcessedFrameAvailableListener was given a
     * non-null listener.
     */
    private STTextureEncoderController mTextureEncoderController = null;
    /**
     * The controller that receives frames; null when the selected mode has no controller yet,
     * after an unknown mode value, or after teardown.
     */
    private IEncoderController mCurEncoderController = null;
    /**
     * Draws each rendered texture into the frame that is encoded; it is resized from the
     * post-render listener and also owns the front camera mirror toggle.
     */
    private EncodeFrameWrapper mEncodeFrameWrapper;
    // 0: hardware, 1: software, 2: texture
    private int mLiveEncodeType = 0;

    /**
     * Checked by switchFrontCameraMirror, so it must track the facing set by
     * setCameraDefaultConfig or switchCamera.
     */
    private boolean mIsFrontCamera = false;
    /**
     * Guards the three encoder controllers, the mode and mCurEncoderController, which are changed
     * by public setters and read per frame by the post-render listener.
     */
    private final Object mLiveEncoderLock  = new Object();
    /**
     * Records how far the current frame has progressed through rendering and encoding;
     * getRenderStatus reports the last step reached.
     */
    private StatusMonitor mStatusMonitor = new StatusMonitor(getClass().getSimpleName());

    /**
     * Kept so that encoder controllers created later receive the same callback.
     */
    private IVideoEventCallback mVideoEventCallback = null;
    private STYUVFrameConvertController mYUVFrameConvertController;
    private boolean mEnableYUVFrameConvert = false;

    /**
     * Values above 10000 select the external effect processor path through isThirdBeautySDK.
     */
    private int mBeautySDKType = 10000;
    private IVideoEffectProcessor mVideoEffectProcessor = null;

    private IImageDetectorPlugin mImageDetectorPlugin = null;

    private boolean mEnableFacePointDebug = false;

    //if updated, the RenderSize maybe not correct
    private boolean isSurfaceUpdated = false;
    /**
     * Surface size cached for the center-crop calculation done on the next frame.
     */
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;

    public STVideoLiveScheduler(Context context) {
        this(context, 10000, null);
    }

    /**
     * Rejects a beauty type above 10000 without a processor by throwing a RuntimeException, so
     * isThirdBeautySDK cannot be true with a null processor from here on.
     */
    public STVideoLiveScheduler(Context context, int beautySDKType, IVideoEffectProcessor videoEffectProcessor) {
        super(context);

        if (beautySDKType > 10000 && videoEffectProcessor == null) {
            throw new RuntimeException("the videoEffectProcessor can not be null when beautySDKType is " + beautySDKType);
        }
        mBeautySDKType = beautySDKType;
        mVideoEffectProcessor = videoEffectProcessor;

        // The frame queue size is fixed at 3. Every-frame GL finish is on only for the external
        // processor path.
        mEncodeFrameWrapper = new EncodeFrameWrapper();
        boolean enableGLFinishEveryFrame;
        int frameQueueSize = 3;
        if (beautySDKType > 10000) {
            enableGLFinishEveryFrame = true;
        } else {
            enableGLFinishEveryFrame = false;
        }

        Logger.e("STVideoLiveScheduler()-->>beautySDKType:" + beautySDKType + ", frameQueueSize: " + frameQueueSize +
                ", enableGLFinishEveryFrame: " + enableGLFinishEveryFrame);

        // mGLScheduler comes from the base constructor, which has already run at this point.
        mVideoCameraController = new STVideoController(mGLScheduler.getMainGLEngine(), frameQueueSize, enableGLFinishEveryFrame);

        // With the external processor, the camera controller's own face detection is turned off;
        // face data then comes from the processor in onHandleRenderFrameMsg.
        if (beautySDKType > 10000) {
            mVideoCameraController.enableFaceDetect(false);
        }

        // The camera controller and the filter processor share one face result manager.
        // mFilterProcessor must be set here because createFilterProcessor returns it.
        PreviewFilterProcessor previewFilterProcessor = new PreviewFilterProcessor();
        mVideoCameraController.setFaceResultManager(previewFilterProcessor.getFaceResultManager());
        mFilterProcessor = previewFilterProcessor;
        mYUVFrameConvertController = new STYUVFrameConvertController();

        // Field initializers, including postRenderListener, have run by the time the constructor
        // body executes, so the listener registered below is non-null.
        initRenderEnv();
        mGLScheduler.setPostRenderListener(postRenderListener);
    }

    /**
     * A non-null plugin forces GL finish on every frame. Passing null clears the plugin but leaves
     * that setting as it was.
     */
    public void setImageDetectorPlugin(IImageDetectorPlugin plugin) {
        mImageDetectorPlugin = plugin;
        mVideoCameraController.setImageDetectorPlugin(plugin);

        if (plugin != null) {
            mVideoCameraController.setEnableGLFinishEveryFrame(true);
        }
    }

    public void setOnFaceDetectListener(OnFaceDetectListener listener) {
        this.mFaceDetectListener = listener;
    }

    public void setEnableFacePointDebug(boolean enableFacePointDebug) {
        mEnableFacePointDebug = enableFacePointDebug;
    }

    /**
     * Forwards the callback to the camera controller as well, so camera errors reach the same
     * callback as scheduler errors.
     */
    @Override
    public void setIVideoErrorCallback(IVideoErrorCallback errorCallback) {
        super.setIVideoErrorCallback(errorCallback);
        if (mVideoCameraController != null) {
            mVideoCameraController.setIVideoErrorCallback(errorCallback);
        }
    }

    public void setCameraCallback(ICameraCallback callback) {
        mVideoCameraController.setCameraCallback(callback);
    }

    /**
     * Forwards to each encoder controller that already exists. Controllers created afterwards pick
     * up the stored callback in their setters.
     */
    public void setVideoEventCallback(IVideoEventCallback videoEventCallback) {
        mVideoEventCallback = videoEventCallback;
        if (mVideoEncoderController != null) {
            mVideoEncoderController.setVideoEventCallback(videoEventCallback);
        }

        if (mSoftwareEncoderController != null) {
            mSoftwareEncoderController.setVideoEventCallback(mVideoEventCallback);
        }

        if (mTextureEncoderController != null) {
            mTextureEncoderController.setVideoEventCallback(mVideoEventCallback);
        }
    }

    /**
     * Only stores values; they are applied by the next openCamera.
     */
    public void setCameraDefaultConfig(boolean isFrontCamera, int videoRatio) {
        mIsFrontCamera = isFrontCamera;
        mVideoRatio = videoRatio;
    }

    /**
     * Unlike setCameraDefaultConfig, this applies the ratio immediately to the running camera.
     */
    public void updateCameraHotConfig(int videoRatio) {
        mVideoRatio = videoRatio;
        mVideoCameraController.updateCameraHotConfig(mVideoRatio);
    }

    public void setCameraMaxFrameRate(int fps){
        mVideoCameraController.setCameraMaxFrameRate(fps);
    }

    public void openCamera() {
        // Maps the stored facing flag to the android.hardware.Camera facing constant.
        int cameraType = mIsFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        mVideoCameraController.openCamera(cameraType, mVideoRatio);
    }

    public void closeCamera() {
        mVideoCameraController.closeCamera();
    }

    /**
     * Updates mIsFrontCamera too, which decides whether switchFrontCameraMirror can act.
     */
    public void switchCamera(boolean isFrontCamera) {
        mIsFrontCamera = isFrontCamera;
        int cameraType = isFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        mVideoCameraController.switchCamera(cameraType);
    }

    public void toggleFlashlight(boolean isOn) {
        mVideoCameraController.toggleFlashlight(isOn);
    }

    @Override
    public void updateSurface(Object surface, int width, int height) {
        super.updateSurface(surface, width, height);
    }

    @Override
    public void destroySurface() {
        super.destroySurface();
    }

    /**
     * Returns false for a null param. On the external processor path the processor handles the
     * whole change, and neither the face-filter switches nor the base class are involved.
     */
    @Override
    public boolean changeFilter(FilterParam param, OnSwitchPropsCompleteListener listener) {
        if (param == null) {
            return false;
        }

        if (isThirdBeautySDK()) {
            return mVideoEffectProcessor.changeFilter(param, listener);
        }

        // For filters of parent type 2, face filtering turns on unless the subtype equals the name
        // FilterConfig gives for 20001, in which case it turns off.
        if (FilterConfig.getFilterParentType(param.filterType) == 2) {
            if (!TextUtils.equals(param.filterSubType, FilterConfig.getFilterName(20001))) {
                mVideoCameraController.setEnableFaceFilter(true);
            } else {
                mVideoCameraController.setEnableFaceFilter(false);
            }
        }
        // Type 1, or parent type 1, with a positive level turns face filtering on; a level of 0 or
        // below leaves the current setting untouched rather than disabling it.
        if (param.filterType == 1 || FilterConfig.getFilterParentType(param.filterType) == 1) {
            if (param.level > 0) {
                mVideoCameraController.setEnableFaceFilter(true);
            }
        }

        // For filters that need face detection, stickers are enabled exactly when the param
        // carries a non-empty path, so an empty path switches them off.
        if (FilterFactory.isNeedFaceDetect(param.filterType)) {
            mVideoCameraController.setEnableSticker(!TextUtils.isEmpty(param.path));
        }
        return super.changeFilter(param, listener);
    }

    @Override
    public void closeAllPropsFilter() {
        super.closeAllPropsFilter();
    }

    public void setOnCameraYUVFrameAvailableListener(OnYUVFrameAvailableListener listener) {
        mVideoCameraController.setOnYUVFrameAvailableListener(listener);
    }

    /**
     * Receives YUV converted from the processed texture, while the camera listener above receives
     * frames from the camera controller.
     */
    public void setOnFilterYUVFrameAvailableListener(OnYUVFrameAvailableListener listener) {
        mYUVFrameConvertController.setOnYUVFrameAvailableListener(listener);
    }

    /**
     * 注意必须大于0，否则为摄像头默认的size
     * @param width
     * @param height
     */
    public void setYUVOutputSize(int width, int height) {
        // The converter and the camera controller both get the same output size.
        mYUVFrameConvertController.updateOutputSize(width, height);
        mVideoCameraController.setYUVOutputSize(width, height);
    }

    /**
     * The local flag gates the per-frame call into mYUVFrameConvertController in
     * onHandleRenderFrameMsg.
     */
    public void setEnableYUVFrameConvert(boolean enable) {
        mEnableYUVFrameConvert = enable;
        mVideoCameraController.setEnableYUVFrameConvert(enable);
    }

    /**
     * Applies one format to the camera, the converter and the software encoder. A software encoder
     * controller created later by setVideoYUVEncoder is not given this format here.
     */
    public void updateYUVFormatType(int yuvFormatType, int yuvBTStandard) {
        mVideoCameraController.updateYUVFormatType(yuvFormatType, yuvBTStandard);
        mYUVFrameConvertController.updateYUVFormatType(yuvFormatType, yuvBTStandard);
        if (mSoftwareEncoderController != null) {
            mSoftwareEncoderController.updateYUVFormatType(yuvFormatType, yuvBTStandard);
        }
    }

    /**
     * 仅更新相机的YUV格式
     * @param yuvFormatType
     * @param yuvBTStandard
     */
    public void updateCameraYUVFormatType(int yuvFormatType, int yuvBTStandard) {
        if (mVideoCameraController != null) {
            mVideoCameraController.updateYUVFormatType(yuvFormatType, yuvBTStandard);
        }
    }

    /**
     * 仅更新滤镜输出的YUV格式
     * @param yuvFormatType
     * @param yuvBTStandard
     */
    public void updateFilterYUVFormatType(int yuvFormatType, int yuvBTStandard) {
        if (mYUVFrameConvertController != null) {
            mYUVFrameConvertController.updateYUVFormatType(yuvFormatType, yuvBTStandard);
        }
    }

    /**
     * 仅更新软编码器的YUV格式
     * @param yuvFormatType
     * @param yuvBTStandard
     */
    public void updateEncoderYUVFormatType(int yuvFormatType, int yuvBTStandard) {
        if (mSoftwareEncoderController != null) {
            mSoftwareEncoderController.updateYUVFormatType(yuvFormatType, yuvBTStandard);
        }
    }

    /*********************************************Live Encode Start**********************************************/
   public void setLiveEncodeType(int encodeType) {
        synchronized (mLiveEncoderLock) {
            mLiveEncodeType = encodeType;
            mCurEncoderController = null;
            switch (mLiveEncodeType) {
                case 0:
                    mCurEncoderController = mVideoEncoderController;
                    break;
                case 1:
                    mCurEncoderController = mSoftwareEncoderController;
                    break;
                case 2:
                    mCurEncoderController = mTextureEncoderController;
                    break;
            }
        }
    }

    /**
     * 使用自定义的编码器，一定要在setupLiveEncoder之前调用，否则自定义无效
     * @param encoder
     */
    public void setCustomLiveEncoder(IVideoEncoder encoder) {
        // Always releases the previous mode-0 controller first. Passing null only clears the
        // current selection when mode 0 is active. A new controller becomes current only when mode
        // 0 is active.
        synchronized (mLiveEncoderLock) {
            if (mVideoEncoderController != null) {
                mVideoEncoderController.release();
                mVideoEncoderController = null;
            }

            if (encoder == null) {
                if (mLiveEncodeType == 0) {
                    mCurEncoderController = null;
                }
                return;
            }

            // The controller is built on the GL scheduler's shared EGL context.
            mVideoEncoderController = new STLiveEncoderController(mGLScheduler.getSharedEGLContext());
            mVideoEncoderController.setVideoEventCallback(mVideoEventCallback);
            mVideoEncoderController.setCustomEncoder(encoder);

            if (mLiveEncodeType == 0) {
                mCurEncoderController = mVideoEncoderController;
            }
        }
    }

    public void setEncodeTimeCallback(IEncodeTimeCallback callback) {
        if (mVideoCameraController != null) {
            mVideoCameraController.setEncodeTimeCallback(callback);
        }
    }

    /**
     * Only the software and mode-0 controllers receive the config; the texture controller is not
     * configured here.
     */
    public void setupLiveEncoder(EncoderConfig config) {
        synchronized (mLiveEncoderLock) {
            if (mSoftwareEncoderController != null) {
                mSoftwareEncoderController.setupEncoder(config);
            }

            if (mVideoEncoderController != null) {
                mVideoEncoderController.setupEncoder(config);
            }
        }
    }

    /**
     * 热配置编码器的大小和码率，需要在setupLiveEncoder之后调用
     * @param config
     */
    public void hotConfigEncoder(EncoderConfig config) {
        // Ignores null configs and any config whose width or height is zero, for example 1280 by
        // 0.
        if (config == null || config.getWidth() * config.getHeight() == 0) {
            return;
        }

        synchronized (mLiveEncoderLock) {
            if (mSoftwareEncoderController != null) {
                mSoftwareEncoderController.hotConfigEncoder(config);
            }

            if (mVideoEncoderController != null) {
                mVideoEncoderController.hotConfigEncoder(config);
            }
        }
    }

    /**
     * 设置编码的最大帧率
     * @param maxFrameRate
     */
    public void setMaxFrameRate(int maxFrameRate) {
        // When the software controller is also the current one, it receives the rate twice. A
        // mode-0 or texture controller gets it only while it is current.
        synchronized (mLiveEncoderLock) {
            if (mSoftwareEncoderController != null) {
                mSoftwareEncoderController.setMaxFrameRate(maxFrameRate);
            }

            if (mCurEncoderController != null) {
                mCurEncoderController.setMaxFrameRate(maxFrameRate);
            }
        }
    }

    /**
     * 前置摄像头时，切换镜像
     * @return 切换状态
     */
    public boolean switchFrontCameraMirror() {
        // Returns false without touching the wrapper when the back camera is active.
        if (!mIsFrontCamera) {
            return false;
        }

        return mEncodeFrameWrapper.switchFrontCameraMirror();
    }

    /**
     * 强制生成关键帧，仅对硬编码和软编码有效
     */
    public void forceGenKeyFrame() {
        // Reaches the software and mode-0 controllers whether or not they are current.
        synchronized (mLiveEncoderLock) {
            if (mSoftwareEncoderController != null) {
                mSoftwareEncoderController.forceGenKeyFrame();
            }

            if (mVideoEncoderController != null) {
                mVideoEncoderController.forceGenKeyFrame();
            }
        }
    }

    /**
     * Throws IllegalStateException when no controller is selected for the current mode. The
     * wrapper flag is set before that check.
     */
    public void startLive() {
        mEncodeFrameWrapper.enableEncode(true);

        synchronized (mLiveEncoderLock) {
            if (mCurEncoderController == null) {
                throw new IllegalStateException("There is not setup encoder!");
            }
            mCurEncoderController.startEncode();
        }
    }

    /**
     * Same precondition as startLive: a selected controller is required, otherwise
     * IllegalStateException.
     */
    public void stopLive() {
        mEncodeFrameWrapper.enableEncode(false);

        synchronized (mLiveEncoderLock) {
            if (mCurEncoderController == null) {
                throw new IllegalStateException("There is not setup encoder!");
            }
            mCurEncoderController.stopEncode();
        }
    }

    public EGLContext getSharedEGLContext() {
        return mGLScheduler.getSharedEGLContext();
    }

    /**
     * Works like setCustomLiveEncoder but for mode 2. Processed textures reach the listener
     * through a texture encoder controller on the shared EGL context.
     */
    public void setOnProcessedFrameAvailableListener(OnProcessedFrameAvailableListener listener) {
        synchronized (mLiveEncoderLock) {
            if (mTextureEncoderController != null) {
                mTextureEncoderController.release();
                mTextureEncoderController = null;
            }

            if (listener == null) {
                if (mLiveEncodeType == 2) {
                    mCurEncoderController = null;
                }
                return;
            }

            mTextureEncoderController = new STTextureEncoderController(mGLScheduler.getSharedEGLContext());
            mTextureEncoderController.setVideoEventCallback(mVideoEventCallback);
            mTextureEncoderController.setOnProcessedFrameAvailableListener(listener);

            if (mLiveEncodeType == 2) {
                mCurEncoderController = mTextureEncoderController;
            }
        }
    }

    /**
     * 使用自定义的软编，一定要在setupLiveEncoder之前调用，否则自定义软编无效
     * @param encoder
     */
    public void setVideoYUVEncoder(IVideoYUVEncoder encoder, int cameraPreviewWidth, int cameraPreviewHeight) {
        // Replaces the mode-1 controller. The preview size is handed to the new controller along
        // with the encoder.
        synchronized (mLiveEncoderLock) {
            if (mSoftwareEncoderController != null) {
                mSoftwareEncoderController.release();
                mSoftwareEncoderController = null;
            }

            if (encoder == null) {
                if (mLiveEncodeType == 1) {
                    mCurEncoderController = null;
                }
                return;
            }

            mSoftwareEncoderController = new STSoftwareEncoderController(mGLScheduler.getSharedEGLContext());
            mSoftwareEncoderController.setVideoEventCallback(mVideoEventCallback);
            mSoftwareEncoderController.setVideoYUVEncoder(encoder, cameraPreviewWidth, cameraPreviewHeight);

            if (mLiveEncodeType == 1) {
                mCurEncoderController = mSoftwareEncoderController;
            }
        }
    }
    /*********************************************Live Encode END**********************************************/

    //获取相机的帧率
    public float getCameraFPS() {
        return mVideoCameraController.getCameraFPS();
    }

    @Override
    public float getRenderFPS() {
        return super.getRenderFPS();
    }

    /**
     * Returns -1 when no encoder controller is selected.
     */
    public float getEncodeFPS() {
        synchronized (mLiveEncoderLock) {
            return mCurEncoderController != null ? mCurEncoderController.getEncodeFPS() : -1;
        }
    }

    public int getCameraStatus() {
        return mVideoCameraController.getCurrentStatus();
    }

    public int getRenderStatus() {
        return mStatusMonitor.getStatus();
    }

    /**
     * Returns 0 when no encoder controller is selected.
     */
    public int getEncodeStatus() {
        synchronized (mLiveEncoderLock) {
            return mCurEncoderController != null ? mCurEncoderController.getCurrentStatus() : 0;
        }
    }

    /**
     * Only posts a release message through the base class; the resources owned here are freed in
     * onHandleFinishMsg.
     */
    public void release() {
        super.postReleaseMsg();
    }

    //STVideoScheduler abstract start
    @Override
    protected int[] getRegisteredFilters() {
        return S_REGISTER_FILTERS;
    }

    @Override
    protected IFilterProcessor createFilterProcessor() {
        // Initialises filters on the processor assigned in the constructor and returns that same
        // instance.
        mFilterProcessor.initFilters();
        return mFilterProcessor;
    }

    @Override
    protected void onSurfaceUpdate(Object surface, int width, int height) {
        super.onSurfaceUpdate(surface, width, height);
        // The size from mVideoRatio is used only until the first frame handled after this update
        // replaces it with the real frame size.
        if (mCurrRenderTextureSize == null) {
            mCurrRenderTextureSize = STSize.getRenderTextureSize(mVideoRatio);
        }

        Logger.e("-----> onSurfaceUpdate()-->>textureSize:(" + mCurrRenderTextureSize.width +", " + mCurrRenderTextureSize.height +")" +
                "<===>surfaceSize:(" + width +", " + height +")");

        mSurfaceWidth = width;
        mSurfaceHeight = height;
        // Makes the next rendered frame recompute the crop coordinates even if its size is
        // unchanged.
        isSurfaceUpdated = true;
    }

    @Override
    protected boolean onHandleRenderFrameMsg(STMessage msg) {
        // Status steps: LIVE_RENDER_BEGIN here, LIVE_RENDER_AFTER_PASS_FILTER on exit, and the
        // post-render listener continues from there.
        mStatusMonitor.setStatus(StatusConst.LIVE_RENDER_BEGIN);
        STFrameTask task = (STFrameTask) msg.msgObj;
        if (task != null) {
            int oesTextureId = task.getOutputTextureId();

            //beauty and filter process
            int renderTextureId;
            // On the external path, the processor's face data is copied into the task so that the
            // later consumers read from the task the same way on both paths.
            if (isThirdBeautySDK()) {
                renderTextureId = mVideoEffectProcessor.processTexture(oesTextureId, task.getWidth(), task.getHeight());
                STFaceData faceData = mVideoEffectProcessor.getFaceData();
                task.faceNum = faceData.faceNum;
                updateFaceRectArray(faceData.faceNum, faceData.facePoints, task.faceRectArray);
                task.detectFacePointList = faceData.facePoints;
            } else {
                // The built-in chain uses face key points that the camera controller already
                // attached to the task.
                renderTextureId = mFilterProcessor.passFilterChain(task.faceKeyPointsId, oesTextureId, task.getWidth(),
                        task.getHeight());
            }

            // The task flag is left set here because the post-render listener needs it to resize
            // the encode wrapper, and the listener clears it. The surface flag is cleared here.
            if (task.isRenderSizeChanged || isSurfaceUpdated) {
                isSurfaceUpdated = false;
                // render with center crop
                mCurrRenderTextureSize = new STSize(task.getWidth(), task.getHeight());
                // Crop coordinates depend on both frame and surface size, so either change
                // invalidates them.
                float[] centerCroppedTextureCoordinates = GLCoordsHelper.getCenterCroppedTextureCoordinates(task.getWidth(),
                        task.getHeight(), mSurfaceWidth, mSurfaceHeight);
                mSurfaceRender.updateTextureCoordinates(centerCroppedTextureCoordinates);
                Logger.e("-----> onHandleRenderFrameMsg()-->>textureSize:(" + mCurrRenderTextureSize.width +", " +
                        mCurrRenderTextureSize.height +")<===>surfaceSize:(" + mSurfaceWidth +", " + mSurfaceHeight +")");
            }

            // The debug overlay draws onto the processed texture, so the points also appear in the
            // display, YUV and encoded output.
            if (canDrawFacePoints(task)) {
                if (mFacePointRenderWrapper == null) {
                    mFacePointRenderWrapper = new FacePointRenderWrapper();
                }

                renderTextureId = mFacePointRenderWrapper.drawFrame(renderTextureId, task.getWidth(), task.getHeight(),
                        task.faceNum, task.detectFacePointList, getFacePointCoordType(),
                        getFacePointCoordWidth(task), getFacePointCoordHeight(task));
            }
            // Skips the display draw while the surface is destroyed; encoding and side outputs
            // still receive the frame.
            if (!mIsSurfaceDestroyed) {
                mSurfaceRender.drawFrame(renderTextureId);
            }
            // The post-render listener reads msgArg1 as the texture to encode.
            msg.msgArg1 = renderTextureId;

            if (mEnableYUVFrameConvert) {
                mYUVFrameConvertController.processFrame(renderTextureId, task.getWidth(), task.getHeight(), task.faceNum,
                        task.faceRectArray, task.timestampMsOfEncode);
            }

            if (mImageDetectorPlugin != null && mImageDetectorPlugin.isNeedDetectData()) {
                // existFace is derived as faceNum differing from -1, so a count of 0 still yields
                // true.
                boolean existFace = task.faceNum != -1;
                mImageDetectorPlugin.detectorFaceData(existFace, task.faceNum, task.faceRectArray, task.detectFacePointList);
                mImageDetectorPlugin.detectorPerform();
            }

            //callback for face detect
            if (mFaceDetectListener != null) {
                mFaceDetectListener.onFaceDetect(task.getFaceData(), task.getDetectImage());
            }
        }
        mStatusMonitor.setStatus(StatusConst.LIVE_RENDER_AFTER_PASS_FILTER);
        return false;
    }

    // computes the bounding box of each face's points
    private void updateFaceRectArray(int faceNum, List<float[]> facePoints, Rect[] faceRectArray) {
        int pointNum;
        float[] points;
        for(int i = 0; i < faceNum; i++) {
            points = facePoints.get(i);
            // Seeding with the first point rather than extreme values keeps every bound inside the
            // point set.
            float left = points[0];
            float right = points[0];
            float top = points[1];
            float bottom = points[1];
            pointNum = points.length / 2;

            for (int j = 0; j < pointNum; j++) {
                float x = points[2 * j + 0];
                float y = points[2 * j + 1];
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
            }

            if (i < faceRectArray.length) {
                faceRectArray[i].left = (int) left;
                faceRectArray[i].top = (int) top;
                faceRectArray[i].right = (int) right;
                faceRectArray[i].bottom = (int) bottom;
            }
        }
    }

    /**
     * Requires the debug flag, at least one face and a point list with an entry for each face, so
     * the renderer is never given fewer point arrays than faceNum.
     */
    private boolean canDrawFacePoints(STFrameTask frameTask) {
        return mEnableFacePointDebug && frameTask != null &&
                frameTask.faceNum > 0 && frameTask.detectFacePointList != null && frameTask.detectFacePointList.size() >= frameTask.faceNum;
    }

    /**
     * The face point renderer receives coordinate type 2 on both processing paths.
     */
    private int getFacePointCoordType() {
        isThirdBeautySDK();
        return 2;
    }

    /**
     * External processor points use the frame size. Built-in points use the detect image width
     * when it is positive and fall back to the frame width otherwise. A null task gives 0.
     */
    private int getFacePointCoordWidth(STFrameTask frameTask) {
        if (isThirdBeautySDK()) {
            return frameTask != null ? frameTask.getWidth() : 0;
        }

        if (frameTask != null && frameTask.getDetectImage() != null &&  frameTask.getDetectImage().width > 0) {
            return frameTask.getDetectImage().width;
        }

        return frameTask != null ? frameTask.getWidth() : 0;
    }

    /**
     * Same fallback order as getFacePointCoordWidth, applied to height.
     */
    private int getFacePointCoordHeight(STFrameTask frameTask) {
        if (isThirdBeautySDK()) {
            return frameTask != null ? frameTask.getHeight() : 0;
        }

        if (frameTask != null && frameTask.getDetectImage() != null && frameTask.getDetectImage().height > 0) {
            return frameTask.getDetectImage().height;
        }

        return frameTask != null ? frameTask.getHeight() : 0;
    }

    @Override
    protected boolean onHandleFinishMsg(STMessage msg) {
        // Clearing mCurEncoderController under the lock first means a concurrent post-render call
        // finds no encoder before any controller is released. The controller fields themselves
        // keep their released instances.
        synchronized (mLiveEncoderLock) {
            mCurEncoderController = null;
            if (mVideoEncoderController != null) {
                mVideoEncoderController.release();
            }

            if (mSoftwareEncoderController != null) {
                mSoftwareEncoderController.release();
            }

            if (mTextureEncoderController != null) {
                mTextureEncoderController.release();
            }
        }

        if (mEncodeFrameWrapper != null) {
            mEncodeFrameWrapper.release();
        }

        if (mFacePointRenderWrapper != null) {
            mFacePointRenderWrapper.release();
            mFacePointRenderWrapper = null;
        }

        if (mYUVFrameConvertController != null) {
            mYUVFrameConvertController.release();
        }

        if (mVideoEffectProcessor != null) {
            mVideoEffectProcessor.release();
        }

        // The camera controller is released last, just before the base class handles the finish
        // message.
        mVideoCameraController.release();
        return super.onHandleFinishMsg(msg);
    }

    public void enableTimestampRender(boolean enable) {
        if (mVideoCameraController != null) {
            mVideoCameraController.enableTimestampRender(enable);
        }
    }

    /**
     * Both conditions are needed: the type alone is not enough, because the processor may be null.
     */
    private boolean isThirdBeautySDK() {
        return  mBeautySDKType > 10000 && mVideoEffectProcessor != null;
    }

    //STVideoScheduler abstract end
    private STGLScheduler.IPostRenderListener postRenderListener = new STGLScheduler.IPostRenderListener() {
        @Override
        public void onHandlePostRenderMsg(STMessage msg) {
            mStatusMonitor.setStatus(StatusConst.LIVE_RENDER_AFTER_REND_TO_VIEW);
            STFrameTask task = (STFrameTask) msg.msgObj;
            if (task != null) {
                int textureId = msg.msgArg1;
                if (task.isRenderSizeChanged) {
                    // Clearing the flag after checkInit makes the wrapper resize once for each
                    // size change.
                    mEncodeFrameWrapper.checkInit(task.getWidth(), task.getHeight());
                    task.isRenderSizeChanged = false;
                }

                mStatusMonitor.setStatus(StatusConst.LIVE_RENDER_BEFORE_REND_ENCODE_FBO);
                synchronized (mLiveEncoderLock) {
                    if (mCurEncoderController != null) {
                        // The texture that goes to the encoder is the wrapper's output, not the
                        // display texture.
                        textureId = mEncodeFrameWrapper.drawFrame(textureId, task.getWidth(), task.getHeight());
                        mStatusMonitor.setStatus(StatusConst.LIVE_RENDER_SEND_MSG_TO_ENCODE);
                        mCurEncoderController.encodeAFrame(textureId, task.getWidth(), task.getHeight(), task.faceNum, task.faceRectArray,
                                task.timestampMsOfEncode);
                    }
                }

                // Returned outside the lock and regardless of encoding, so the frame is handed
                // back even when no encoder is selected.
                task.returnRenderedFrameTask();
            }

            mStatusMonitor.setStatus(StatusConst.LIVE_RENDER_ALL_END);
        }
    };

    /**
     * 获取录制之后的视频信息，包括渲染帧率、相机帧率、宽高
     */
    public STSchedulerFinishResult getSchedulerFinishResult() {
        // encoderAvgFPS is always reported as 0; the render and camera averages and the preview
        // size come from the base scheduler and the camera controller.
        STSchedulerFinishResult result = new STSchedulerFinishResult();
        result.renderAvgFPS = super.getRenderAvgFPS();
        result.cameraAvgFPS = mVideoCameraController.getCameraAvgFPS();
        result.encoderAvgFPS = 0;
        result.cameraWidth = mVideoCameraController.getCameraPreviewWidth();
        result.cameraHeight = mVideoCameraController.getCameraPreviewHeight();
        return result;
    }


    /**
     * Returned by getRegisteredFilters as the filter types this scheduler registers.
     */
    private static final int[] S_REGISTER_FILTERS = {1, 2, 3, 4, 5, 6, 8, 9};
}
