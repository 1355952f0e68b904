/*
 * Drives one camera through a dedicated sub GL engine. Public calls post task objects to that
 * engine's thread, where the camera is opened, switched, closed or released, and an integer status
 * moves between closed (4), opened (0), starting preview (1) and previewing (2). Each preview
 * frame reaches drawFrameInCM through the frame listener, which drops the frame on a pending
 * size-ratio change, on the frame-rate cap or when no free frame task is left, and otherwise draws
 * it into a frame task's buffer. A detect task from STFrameTaskController is then filled with
 * timestamps, the recording flag and, when enabled and ready, face detection results from the
 * detect-size image. The task is optionally converted to YUV and posted to the main GL engine.
 */
package com.lorrenia.stvideosdk.core.controller;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.ImageReader;
import android.text.TextUtils;
import android.view.Surface;

import com.lorrenia.stvideosdk.core.camera.CameraConfigInfo;
import com.lorrenia.stvideosdk.core.camera.ICameraCallback;
import com.lorrenia.stvideosdk.core.camera.VideoCamera;
import com.lorrenia.stvideosdk.core.common.ITimeCallback;
import com.lorrenia.stvideosdk.core.common.IVideoErrorCallback;
import com.lorrenia.stvideosdk.core.common.OnYUVFrameAvailableListener;
import com.lorrenia.stvideosdk.core.common.STFrameTask;
import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.common.STSize;
import com.lorrenia.stvideosdk.core.detector.IImageDetectorPlugin;
import com.lorrenia.stvideosdk.core.encoder.DefaultEncodeTimeCallback;
import com.lorrenia.stvideosdk.core.encoder.IEncodeTimeCallback;
import com.lorrenia.stvideosdk.core.engine.STMainGLEngine;
import com.lorrenia.stvideosdk.core.engine.STSubGLEngine;
import com.lorrenia.stvideosdk.core.exception.STCameraException;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.face_detect.FDEngineParam;
import com.lorrenia.stvideosdk.core.face_detect.FaceDetectEngine;
import com.lorrenia.stvideosdk.core.face_detect.FaceDetector;
import com.lorrenia.stvideosdk.core.opengl.ClzPreviewTexture;
import com.lorrenia.stvideosdk.core.opengl.STGLImageReader;
import com.lorrenia.stvideosdk.core.opengl.TextureDrawer;
import com.lorrenia.stvideosdk.core.utils.FPSMonitor;
import com.lorrenia.stvideosdk.core.utils.FrameRateMonitor;
import com.lorrenia.stvideosdk.core.utils.Logger;
import com.lorrenia.stvideosdk.core.utils.OrientationChangeManager;
import com.lorrenia.stvideosdk.core.utils.StatusConst;
import com.lorrenia.stvideosdk.core.utils.StatusMonitor;

import java.nio.ByteBuffer;

/**
 * GUIDE
 * <p>
 * 该Controller用来处理相机相关内容，包括相机的打开，关闭，前后摄像头切换，闪光灯，曝光度，人脸检测等。
 * <p>
 * 处理逻辑
 * <p>
 * CameraController中持有一个单独的SubEGLEngine，相机数据的处理（绘制、人脸检测、YUV转换）都在该线程中完成，
 * 处理完成后的帧任务通过消息发送给GLEngine。
 */
public class STVideoController {

    /**
     * Number of configCamera attempts in openCameraImpl: a first failure is retried once, and a
     * second failure is reported through onOpenCameraFailed.
     */
    private static final int OPEN_CAMERA_RETRY_COUNT = 2;

    /**
     * 相机回调
     */
    private ICameraCallback mCameraCallback;

    /**
     * Source of encode timestamps in drawFrameInCM. startRecord falls back to
     * mDefaultEncodeTimeCallback when none was set, and with no callback at all the wall clock in
     * milliseconds is used.
     */
    private IEncodeTimeCallback mEncodeTimeCallback;

    /**
     * Source of play timestamps; while unset, every frame gets a play timestamp of 0.
     */
    private ITimeCallback mPlayTimeCallback;

    /**
     * 视频错误回调
     **/
    protected IVideoErrorCallback mIVideoErrorCallback;
    /**
     * Set by UpdateCameraHotConfigTask on the sub engine thread when the requested ratio differs,
     * and cleared by drawFrameInCM after it applies changeCameraHotConfig on the next frame.
     */
    private boolean mSizeRatioChanged = false;
    /**
     * Ratio key passed to STSize to derive the detect, texture and render sizes; switchCameraImp
     * also reuses it when it has to open a closed camera.
     */
    private int mSizeRatio;

    /**
     * 检测的预览图片尺寸
     */
    private STSize mDetectImgSize;
    /**
     * Built from the camera config with texture height passed first and texture width second; the
     * open, reopen and switch paths all use this same order.
     */
    private STSize mCameraPreviewSize;
    /**
     * Size the preview texture is processed at; drawFrame and the YUV conversion both use it.
     */
    private STSize mTextureSize;
    /**
     * Render size passed to drawFrame next to the texture size.
     */
    private STSize mRenderTextureSize;

    /**
     * Used with mSTGLImageReader by readData to pull the detect image from a task's output
     * texture; both are created in setupAndStartPreview and released and nulled in
     * closeCameraImpl.
     */
    private TextureDrawer mSurfaceDrawer;
    private STGLImageReader mSTGLImageReader;

    /**
     * The camera renders into this texture, and its frame listener drives drawFrameInCM; it is
     * null after closeCameraImpl.
     */
    ClzPreviewTexture mPreviewTexture;
    private ClzPreviewTexture.WhenFrameAvailableListener mWhenFrameAvailableListener = new WhenFrameAvailableListenerImpl(this);

    /**
     * 闪光灯切换任务
     */
    private final ToggleFlashlightTask mToggleFlashlightTask = new ToggleFlashlightTask(this);

    /**
     * 相机状态：4 关闭，0 已打开，1 开始预览，2 预览中
     */
    private int mCameraStatus = 4;

    /**
     * 是否需要人脸检测（实时特效、实时美颜）
     */
    private volatile boolean mIsNeedFaceDetect = true;

    /**
     * 系统相机的errorCode
     */
    private int mSysCameraErrorCode = -1;

    /**
     * 检测图像输出目标，SubGLEngine的输出Surface
     */
    private ImageReader mImageReader = null;
    /**
     * Surface of mImageReader given to the sub engine as its output; it is replaced whenever the
     * reader is recreated and nulled only in releaseImpl.
     */
    private Surface mSubEngineSurface = null;

    /**
     * 相机数据处理用的SubGLEngine
     */
    private STSubGLEngine mSubGLEngine;

    /**
     * FPS监视器
     */
    private FPSMonitor mFPSMonitor = new FPSMonitor();

    /**
     * 相机
     */
    private VideoCamera mVideoCamera;

    /**
     * GL线程引用，用于传递相机上拿到的数据
     */
    private STMainGLEngine mMainGLEngine;

    /**
     * 人脸美颜检测开关
     */
    private boolean mEnableFaceFilter = false;

    /**
     * 动态贴纸开关
     */
    private boolean mEnableSticker = false;

    /**
     * 是否正在录制
     */
    private boolean mIsRecording = false;

    /**
     * 人脸检测引擎是否就绪
     */
    private boolean mIsFaceEngineReady = false;

    /**
     * 状态监视器
     */
    private StatusMonitor mStatusMonitor = new StatusMonitor(getClass().getSimpleName());

    /**
     * 创建一个用于帧队列缓存的Controller
     */
    private STFrameTaskController mFrameTaskController;

    /**
     * 编码时间回调，默认采用这个
     */
    private DefaultEncodeTimeCallback mDefaultEncodeTimeCallback;

    /**
     * 人脸检测器
     */
    private FaceDetector mFaceDetector;

    /**
     * Element 1 becomes the task's face count and is reset to -1 before each detect; element 0
     * equal to 1 sets the last readData argument on the following frame.
     */
    private int[] mFaceDetectResultArr = new int[2];
    /**
     * These three output arrays are filled by detectFaceKeyPoints, shared across frames and copied
     * into every detect task, so a frame that skips detection carries the values last written.
     */
    private float[] mFaceRectFloatArr = new float[12];
    private float[] mFaceAngleFloatArr = new float[9];
    private float[] mMyFacePointFloatArr = new float[636];

    /**
     * Colour format code sent with the detect image to both the plugin and the face detector.
     */
    private static final int DETECT_IMAGE_COLOR_FORMAT = 5;

    /**
     * 限制外部的相机预览FPS
     */
    private FrameRateMonitor mCameraFrameRateMonitor;

    /**
     * 相机最大FPS
     */
    private static final int DEFAULT_MAX_FPS = 30;

    /**
     * YUV帧转换
     */
    private STYUVFrameConvertController mYUVFrameConvertController;

    /**
     * 是否允许YUV帧转换能力
     */
    private boolean mEnableYUVFrameConvert = false;

    /**
     * 每帧绘制后是否需要执行gl.finish()
     */
    private boolean mEnableGLFinishEveryFrame = false;

    /**
     * Raised on every openCameraImpl call and on each applied ratio change; drawFrameInCM copies
     * it into the next detect task and clears it.
     */
    private boolean mPendingRenderSizeChanged = false;

    /**
     * Receives the detect image whenever it reports that it needs data, whether or not face
     * detection runs.
     */
    private IImageDetectorPlugin mImageDetectorPlugin = null;

    /**
     * Passed through as the last drawFrame argument.
     */
    private boolean enableTimestampRender;

    /**
     * Records the system error code and reports it when a video error callback is set. A code
     * above 0 makes the next openCameraImpl call on an open camera reopen it; -1 means none is
     * pending.
     */
    private Camera.ErrorCallback mSysCameraErrorCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera camera) {
            Logger.e("onError()--->>error = " + error);
            mSysCameraErrorCode = error;
            if (mIVideoErrorCallback != null) {
                mIVideoErrorCallback.onVideoError(4099, new STVideoException(4099, "System camera run error with error code : " + error));
            }
        }
    };

    /**
     * Defaults to 3 cached frame tasks and no finish after each frame.
     */
    public STVideoController(STMainGLEngine mainGLEngine) {
        this(mainGLEngine, 3, false);
    }

    /**
     * 创建一个接受一个GL的控制器
     *
     * @param mainGLEngine
     * @param encodeDelayFrameCount         帧任务缓存数
     * @param isDrawNoFaceDetectFrameAlways 是否每帧绘制后执行gl.finish()
     */
    public STVideoController(STMainGLEngine mainGLEngine, int encodeDelayFrameCount, boolean isDrawNoFaceDetectFrameAlways) {
        mEnableGLFinishEveryFrame = isDrawNoFaceDetectFrameAlways;

        mMainGLEngine = mainGLEngine;
        // The sub engine is created from the main engine's EGL context, which is read once here.
        mSubGLEngine = new STSubGLEngine(mMainGLEngine.getEGLContext());
        mVideoCamera = new VideoCamera();
        // Covers the first open; reopenCameraBecauseOfError registers the callback again after
        // reconfiguring.
        mVideoCamera.setCameraErrorCallbcak(mSysCameraErrorCallback);

        mFrameTaskController = new STFrameTaskController(encodeDelayFrameCount);
        mDefaultEncodeTimeCallback = new DefaultEncodeTimeCallback();
        mFaceDetector = new FaceDetector();
        // Caps accepted preview frames at DEFAULT_MAX_FPS until setCameraMaxFrameRate changes it.
        mCameraFrameRateMonitor = new FrameRateMonitor(DEFAULT_MAX_FPS);
        mYUVFrameConvertController = new STYUVFrameConvertController();
    }

    public void setIVideoErrorCallback(IVideoErrorCallback iVideoErrorCallback) {
        mIVideoErrorCallback = iVideoErrorCallback;
    }

    public void setCameraCallback(ICameraCallback cameraCallback) {
        mCameraCallback = cameraCallback;
    }

    public void setEncodeTimeCallback(IEncodeTimeCallback encodeTimeCallback) {
        mEncodeTimeCallback = encodeTimeCallback;
    }

    public void setPlayTimeCallback(ITimeCallback playTimeCallback) {
        mPlayTimeCallback = playTimeCallback;
    }

    /**
     * Detection is needed when either the filter or the sticker switch is on; this recomputation
     * overwrites any value set directly by enableFaceDetect.
     */
    public void setEnableFaceFilter(boolean enable) {//开关人脸检测
        mEnableFaceFilter = enable;
        checkNeedFaceDetect();
    }

    public void setEnableSticker(boolean enable) {
        mEnableSticker = enable;
        checkNeedFaceDetect();
    }

    /**
     * Writes the volatile flag directly, bypassing the two switches until either is set again. For
     * example, enableFaceDetect(true) followed by setEnableSticker(false) with the filter off
     * leaves detection off.
     */
    public void enableFaceDetect(boolean enable) {//单独开关人脸检测
        mIsNeedFaceDetect = enable;
    }

    public void setFaceResultManager(long faceResultManager) {
        Logger.e("setFaceResultManager()--->>faceResultManagerInstance = " + faceResultManager);
        mFaceDetector.setFaceResultManager(faceResultManager);
    }

    /**
     * Posted, so the limit changes on the sub engine thread in queue order after earlier posted
     * tasks.
     */
    public void setCameraMaxFrameRate(final int max) {
        postRunnable(new Runnable() {
            @Override
            public void run() {
                mCameraFrameRateMonitor.setFrameRate(max);
            }
        });
    }

    /**
     * 设置YUV帧回调接口
     *
     * @param onYUVFrameAvailableListener
     */
    public void setOnYUVFrameAvailableListener(OnYUVFrameAvailableListener onYUVFrameAvailableListener) {
        mYUVFrameConvertController.setOnYUVFrameAvailableListener(onYUVFrameAvailableListener);
    }

    public void updateYUVFormatType(int yuvFormatType, int yuvBTStandard) {
        mYUVFrameConvertController.updateYUVFormatType(yuvFormatType, yuvBTStandard);
    }

    public void setYUVOutputSize(int width, int height) {
        mYUVFrameConvertController.updateOutputSize(width, height);
    }

    /**
     * Checked for each detect task in drawFrameInCM; when on, the task's output texture goes to
     * the YUV converter before the task is posted.
     */
    public void setEnableYUVFrameConvert(boolean enable) {
        mEnableYUVFrameConvert = enable;
    }

    public void setImageDetectorPlugin(IImageDetectorPlugin imageDetectorPlugin) {
        mImageDetectorPlugin = imageDetectorPlugin;
    }

    /**
     * Read on every drawFrame call, so the change applies from the next frame.
     */
    public void setEnableGLFinishEveryFrame(boolean enable) {
        mEnableGLFinishEveryFrame = enable;
    }

    private void checkNeedFaceDetect() {
        mIsNeedFaceDetect = mEnableFaceFilter || mEnableSticker; //美颜和动态贴纸两个开关
    }

    public int getCurrentStatus() {
        return mStatusMonitor.getStatus();
    }

    /**
     * 获取当前FPS
     */
    public float getCameraFPS() {
        return mFPSMonitor.getFPS();
    }

    /**
     * 获取平均FPS
     */
    public float getCameraAvgFPS() {
        return mFPSMonitor.getAvgFPS();
    }

    /**
     * Returns 0 when there is no camera object; otherwise the value comes straight from
     * VideoCamera.
     */
    public int getCameraPreviewWidth() {
        if (mVideoCamera == null) {
            return 0;
        }
        return mVideoCamera.getPreviewWidth();
    }

    public int getCameraPreviewHeight() {
        if (mVideoCamera == null) {
            return 0;
        }
        return mVideoCamera.getPreviewHeight();
    }

    /**
     * 开始录制
     */
    public void startRecord() {
        // A custom callback stays in use, while the reset and resume below always act on the
        // default callback.
        if (mEncodeTimeCallback == null) {
            mEncodeTimeCallback = mDefaultEncodeTimeCallback;
        }
        mDefaultEncodeTimeCallback.reset();
        mDefaultEncodeTimeCallback.resumeRecord();
        // This flag is copied into each detect task in drawFrameInCM.
        mIsRecording = true;
    }

    /**
     * 暂停录制
     */
    public void pauseRecord() {
        // Only the default callback and the recording flag change; a custom encode time callback
        // is not told.
        mDefaultEncodeTimeCallback.pauseRecord();
        mIsRecording = false;
    }

    /**
     * 继续录制
     */
    public void resumeRecord() {
        mDefaultEncodeTimeCallback.resumeRecord();
        mIsRecording = true;
    }

    /**
     * 结束录制
     */
    public void stopRecord() {
        // Same steps as pauseRecord; the default callback is reset only by the next startRecord.
        mDefaultEncodeTimeCallback.pauseRecord();
        mIsRecording = false;
    }


    /**
     * 设置人脸检测
     */
    protected void setupFaceDetect() {
        // Initialises the detector once until releaseImpl clears the flag. An empty binary path or
        // an STVideoException leaves it not ready, and frames are then drawn without detection. It
        // reads mDetectImgSize, which openCameraImpl sets before calling this.
        if (!mIsFaceEngineReady) {
            FDEngineParam param = FaceDetectEngine.getInstance().getFDEngineParam();
            try {
                if (!TextUtils.isEmpty(param.getBinaryPath())) {
                    mFaceDetector.init(param.getBinaryPath(), param.getPathType(), mDetectImgSize.width, mDetectImgSize.height);
                    mFaceDetector.clearDetectedFaces();
                    mIsFaceEngineReady = true;
                }
            } catch (STVideoException e) {
                e.printStackTrace();
            }
        }
        Logger.e("setupFaceDetect()--->>mIsFaceEngineReady = " + mIsFaceEngineReady);
    }

    /**
     * 设置Preview对应的SurfaceTexture
     */
    private void setupAndStartPreview() {
        Logger.e("setupAndStartPreview()--->>");
        //创建ImageReader，其Surface作为SubGLEngine的输出端
        if (mImageReader != null) {
            mImageReader.close();
        }
        // Single-image RGBA_8888 reader at the detect size; any earlier reader is closed first and
        // its Surface becomes the sub engine's output.
        mImageReader = ImageReader.newInstance(mDetectImgSize.width, mDetectImgSize.height, PixelFormat.RGBA_8888, 1);
        mSubEngineSurface = mImageReader.getSurface();
        mSubGLEngine.handleUpdateSurfaceInGLThread(mSubEngineSurface, mDetectImgSize.width, mDetectImgSize.height);
        mSurfaceDrawer = new TextureDrawer();
        mSTGLImageReader = new STGLImageReader();
        //相机预览用的SurfaceTexture
        mPreviewTexture = new ClzPreviewTexture(mWhenFrameAvailableListener);
        // A failure here is only reported through onSetPreviewTextureCallback and is not thrown,
        // so openCameraImpl still moves the status to 1.
        try {
            //使用相机返回的预览宽高
            mPreviewTexture.updateSize(mCameraPreviewSize.width, mCameraPreviewSize.height,
                    mTextureSize.width, mTextureSize.height);
            mVideoCamera.setPreviewTexture(mPreviewTexture);
        } catch (final Exception e) {
            if (mCameraCallback != null) {
                mCameraCallback.onSetPreviewTextureCallback(new STCameraException(1004, "Set preview texture failed!", e));
            }
        }
    }

    /**
     * 打开相机
     *
     * @param cameraFacing
     * @param sizeRatio
     */
    public void openCamera(int cameraFacing, int sizeRatio) {
        // Runs later on the sub engine thread; the result arrives through the camera callback, not
        // as a return value.
        postRunnable(new OpenCameraTask(this, cameraFacing, sizeRatio));
    }

    /**
     * 关闭摄像头，等待执行完成
     */
    public void closeCamera() {
        // Blocks the caller until the close has run on the sub engine thread or 200 ms have
        // passed.
        postRunnableWithWait(new CloseCameraTask(this));
    }

    /**
     * 设置视频曝光度，仅在预览中生效
     *
     * @param exposure
     */
    public void setCameraExposure(int exposure) {
        // The previewing check happens when the task runs, so a value sent before the first frame
        // arrives is dropped.
        postRunnable(new SetCameraExposureTask(this, exposure));
    }

    /**
     * 切换前后摄像头
     *
     * @param cameraFacing
     */
    public void switchCamera(int cameraFacing) {
        postRunnable(new SwitchCameraTask(this, cameraFacing));
    }

    /**
     * 此方法控制闪光灯是否需要开启
     *
     * @param isOpen //是否开启
     */
    public void toggleFlashlight(boolean isOpen) {
        // One shared task is reused, and removing it first leaves at most one pending toggle, so
        // rapid calls collapse to the last requested state.
        mSubGLEngine.removeCallbacks(mToggleFlashlightTask);
        mToggleFlashlightTask.setOpenFlashlight(isOpen);
        postRunnable(mToggleFlashlightTask);
    }

    //更新相机尺寸比例，在下一帧到来时生效
    public void updateCameraHotConfig(int newSizeRatio) {
        // Only records the ratio; the sizes change when the next frame reaches drawFrameInCM, and
        // that frame is dropped. Example: with ratio 1, update(2) sets the flag, and the next
        // frame recreates the ImageReader at the ratio 2 detect size and is discarded.
        postRunnable(new UpdateCameraHotConfigTask(this, newSizeRatio));
    }

    /**
     * Rebuilds the three sizes from mSizeRatio and replaces the detect reader while keeping the
     * camera preview size. It expects mPreviewTexture to exist, and its callers reach it only when
     * the status is not 4.
     */
    private void changeCameraHotConfig() {
        mDetectImgSize = STSize.getFaceDetectSize(mSizeRatio);
        mTextureSize = STSize.getTextureSize(mSizeRatio);
        mRenderTextureSize = STSize.getRenderTextureSize(mSizeRatio);
        //重新创建，并分配Surface
        if (mImageReader != null) {
            mImageReader.close();
        }
        mImageReader = ImageReader.newInstance(mDetectImgSize.width, mDetectImgSize.height, PixelFormat.RGBA_8888, 1);
        mSubEngineSurface = mImageReader.getSurface();
        //重新设置一下SurfaceTexture的宽高
        mPreviewTexture.updateSize(mCameraPreviewSize.width, mCameraPreviewSize.height, mTextureSize.width, mTextureSize.height);
        //重新传递给subEGLEngine
        mSubGLEngine.handleUpdateSurfaceInGLThread(mSubEngineSurface, mDetectImgSize.width, mDetectImgSize.height);
    }

    private void openCameraImpl(int cameraFacing, int sizeRatio) {
        Logger.e("openCameraImpl()--->>cameraFacingId = " + cameraFacing + ", sizeRatio = " + sizeRatio + ", mCameraStatus = " + mCameraStatus);
        mStatusMonitor.setStatus(StatusConst.CAMERA_OPEN_BEGIN);
        // The ratio is stored even when the camera is closed; an open camera with a new ratio gets
        // its sizes rebuilt at once.
        boolean ratioChanged = mSizeRatio != sizeRatio;
        mSizeRatio = sizeRatio;
        if (mCameraStatus != 4 && ratioChanged) {
            changeCameraHotConfig();
        }
        mPendingRenderSizeChanged = true;//将当前的渲染区域尺寸变化通知编码线程
        // A full open only happens from the closed state (4). In any other state this call only
        // recovers from a system camera error recorded by mSysCameraErrorCallback. Otherwise it
        // only applies a changed size ratio and sets the pending render-size flag.
        if (mCameraStatus == 4) {
            mDetectImgSize = STSize.getFaceDetectSize(sizeRatio);//检测图像尺寸
            mTextureSize = STSize.getTextureSize(sizeRatio);//纹理处理尺寸
            mRenderTextureSize = STSize.getRenderTextureSize(sizeRatio);//渲染尺寸

            CameraConfigInfo cameraInfo = null;
            STCameraException exception = null;
            // Each attempt releases the camera before configuring it. The first failure sets
            // retryCount to 1, clears the exception and loops; a second failure sets it to 2 and
            // breaks with the exception kept.
            int retryCount = 0;
            while (true) {
                try {
                    mVideoCamera.releaseCamera();
                    cameraInfo = mVideoCamera.configCamera(cameraFacing, sizeRatio);
                    break;
                } catch (STCameraException e) {
                    e.printStackTrace();
                    exception = e;
                    retryCount++;
                    if (retryCount < OPEN_CAMERA_RETRY_COUNT) {
                        exception = null;
                    } else break;
                }
            }

            // On failure the status stays 4 and the monitor stays at open-begin.
            if (exception != null) {
                if (mCameraCallback != null) {
                    mCameraCallback.onOpenCameraFailed(exception);
                }
                return;
            }

            mCameraPreviewSize = new STSize(cameraInfo.getTextureHeight(), cameraInfo.getTextureWidth());
            // FPS counts restart for the newly opened camera.
            mFPSMonitor.reset();
            mCameraStatus = 0;//成功置为Opened
            mStatusMonitor.setStatus(StatusConst.CAMERA_OPEN_SUCCESS);
            // Status 0 holds only while the detector and preview are set up; it then moves to 1,
            // so the first frame listener call promotes it to 2.
            setupFaceDetect();//设置人脸检测
            setupAndStartPreview();//设置SurfaceTexture,开启相机数据
            mCameraStatus = 1;
            mStatusMonitor.setStatus(StatusConst.CAMERA_START_PREVIEWING);

            // The callback receives 0 although the status is now 1; the move to 2 is reported
            // later by the frame listener.
            if (mCameraCallback != null) {//回调
                mCameraCallback.onCameraStatusChanged(0);
            }
        } else {
            // The error code is cleared after the reopen attempt, whether it succeeded or was
            // reported as failed.
            if (mSysCameraErrorCode > 0) {
                //出现相机错误，关闭相机，打开相机修复
                reopenCameraBecauseOfError(cameraFacing, sizeRatio);
                mSysCameraErrorCode = -1;
            }
        }
    }

    /**
     * Reopens the camera without recreating the preview texture, ImageReader or face detector,
     * reusing mPreviewTexture and mTextureSize; the monitor passes through closed and open-begin
     * on the way.
     */
    private void reopenCameraBecauseOfError(int cameraFacing, int sizeRatio) {
        Logger.e("reopenCameraBecauseOfError()--->>");
        try {
            mVideoCamera.releaseCamera();
            mCameraStatus = 4;
            mStatusMonitor.setStatus(StatusConst.CAMERA_CLOSED);

            mStatusMonitor.setStatus(StatusConst.CAMERA_OPEN_BEGIN);
            CameraConfigInfo cameraInfo = mVideoCamera.configCamera(cameraFacing, sizeRatio);
            mVideoCamera.setCameraErrorCallbcak(mSysCameraErrorCallback);
            mCameraPreviewSize = new STSize(cameraInfo.getTextureHeight(), cameraInfo.getTextureWidth());

            //成功置为Opened
            mCameraStatus = 0;
            mStatusMonitor.setStatus(StatusConst.CAMERA_OPEN_SUCCESS);
            try {
                //使用相机返回的预览宽高
                mPreviewTexture.updateSize(mCameraPreviewSize.width, mCameraPreviewSize.height, mTextureSize.width, mTextureSize.height);
                mVideoCamera.setPreviewTexture(mPreviewTexture);
            } catch (final Exception e) {
                if (mCameraCallback != null) {
                    mCameraCallback.onSetPreviewTextureCallback(new STCameraException(1004, "Set preview texture failed!", e));
                }
            }
            // Returning to 1 lets the next frame promote the status to 2; unlike openCameraImpl,
            // no status change callback is sent here.
            mCameraStatus = 1;
            mStatusMonitor.setStatus(StatusConst.CAMERA_START_PREVIEWING);

        } catch (STCameraException e) {
            // The camera could not be reopened; release the preview resources like a normal close.
            mCameraStatus = 0;
            closeCameraImpl();
            if (mCameraCallback != null) {
                mCameraCallback.onOpenCameraFailed(e);
            }
        }
    }

    /**
     * Does nothing if the camera is already closed. The preview texture and drawing helpers are
     * released before the camera, then the sub engine surface is destroyed. The ImageReader stays
     * open; it is closed on the next open, ratio change or release.
     */
    private void closeCameraImpl() {
        if (mCameraStatus != 4) {
            Logger.e("closeCameraImpl()--->>");
            mStatusMonitor.setStatus(StatusConst.CAMERA_CLOSE_BEGIN);
            // Setting 4 before any release means the frame listener, which draws only in status 2,
            // stops drawing from this point.
            mCameraStatus = 4;
            if (mPreviewTexture != null) {
                mPreviewTexture.release(true);//尽快释放SurfaceTexture
                mPreviewTexture = null;
            }
            if (mSurfaceDrawer != null) {
                mSurfaceDrawer.release();
                mSurfaceDrawer = null;
            }
            if (mSTGLImageReader != null) {
                mSTGLImageReader.release();
                mSTGLImageReader = null;
            }
            // The camera is released only after the texture and the GL helpers.
            mVideoCamera.releaseCamera();
            mStatusMonitor.setStatus(StatusConst.CAMERA_CLOSED);

            mSubGLEngine.handleDestroySurfaceInGLThread();
            mStatusMonitor.setStatus(StatusConst.CAMERA_CLOSE_END);

            if (mCameraCallback != null) {
                mCameraCallback.onCameraStatusChanged(4);
            }
        }
    }

    /**
     * Reached only through SetCameraExposureTask, which has already checked for status 2.
     */
    private void setCameraExposureImp(int exposureValue) {
        Logger.e("setCameraExposureImp()--->>" + exposureValue);
        mVideoCamera.setCameraExposure(exposureValue);
    }

    /**
     * A closed camera is fully opened with the current ratio instead. Otherwise only the facing is
     * reconfigured and the preview size is updated in place; a config failure returns before the
     * texture is touched and leaves the status unchanged.
     */
    private void switchCameraImp(int cameraFacing) {
        Logger.e("switchCameraImp()--->>" + cameraFacing);
        if (mCameraStatus == 4) {
            openCameraImpl(cameraFacing, mSizeRatio);
        } else {
            mStatusMonitor.setStatus(StatusConst.CAMERA_SWITCH_BEGIN);
            CameraConfigInfo cameraInfo = null;
            try {
                cameraInfo = mVideoCamera.configCamera(cameraFacing);
                mFPSMonitor.reset();
                mCameraPreviewSize.update(cameraInfo.getTextureHeight(), cameraInfo.getTextureWidth());
            } catch (STCameraException e) {
                if (mCameraCallback != null) {
                    mCameraCallback.onSwitchCameraFailed(e);
                }
                return;
            }

            try {
                //使用相机返回的预览宽高
                mPreviewTexture.updateSize(mCameraPreviewSize.width, mCameraPreviewSize.height, mTextureSize.width, mTextureSize.height);
                mVideoCamera.setPreviewTexture(mPreviewTexture);

                // The callback receives 3 on success, while mCameraStatus itself does not change
                // on a switch.
                mStatusMonitor.setStatus(StatusConst.CAMERA_SWITCH_SUCCESS);

                if (mCameraCallback != null) {
                    mCameraCallback.onCameraStatusChanged(3);
                }

            } catch (final Exception e) {
                if (mCameraCallback != null) {
                    mCameraCallback.onSetPreviewTextureCallback(new STCameraException(1004, "Set preview texture failed when switch camera!", e));
                }
            }
        }
    }

    /**
     * No status is checked here; a failure goes only to onToggleFlashlightFailed.
     */
    private void toggleFlashlightImp(boolean isOpen) {
        Logger.e("toggleFlashlightImp()--->>" + isOpen);
        try {
            mVideoCamera.toggleFlashlight(isOpen);
        } catch (STCameraException e) {
            if (mCameraCallback != null) {
                mCameraCallback.onToggleFlashlightFailed(e);
            }
        }
    }

    /**
     * Detection is turned off first on the calling thread, so frames drawn before the release task
     * runs skip it through the volatile flag; the caller waits up to 3000 ms.
     */
    public void release() {
        mIsNeedFaceDetect = false;
        postRunnableWithWait(new ReleaseTask(this), 3000);
    }

    /**
     * closeCameraImpl runs first, then the reader, frame tasks, detector and YUV converter are
     * released, and the sub engine's own release comes last.
     */
    private void releaseImpl() {
        Logger.e("releaseImpl()--->>");
        mStatusMonitor.setStatus(StatusConst.CAMERA_RELEASE_BEGIN);
        closeCameraImpl();
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
            mSubEngineSurface = null;
        }
        mFrameTaskController.release();
        // Clearing the flag with the detector means a later setupFaceDetect initialises it again.
        mIsFaceEngineReady = false;
        mFaceDetector.release();
        if (mYUVFrameConvertController != null) {
            mYUVFrameConvertController.release();
        }
        mSubGLEngine.handleReleaseInGLThread();
        mStatusMonitor.setStatus(StatusConst.CAMERA_RELEASE_END);
    }

    /**
     * Each early return discards the frame with updateTexImage(null), so nothing is drawn and no
     * task is used. The checks run in order: pending ratio change, frame-rate cap, then free task.
     */
    private void drawFrameInCM(ClzPreviewTexture texture) {
        //1.先处理用户触发的尺寸变化，更新尺寸并忽略本次数据
        if (mSizeRatioChanged) {
            changeCameraHotConfig();
            mSizeRatioChanged = false;
            //将当前的渲染区域尺寸变化通知编码线程
            mPendingRenderSizeChanged = true;
            //抛弃本次数据
            texture.updateTexImage(null);
            return;
        }
        mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_AVAILABLE);
        //2.看看是否需要skip一下，限制FPS
        if (mCameraFrameRateMonitor.isNeedSkip()) {
            //告诉相机抛弃本次数据
            texture.updateTexImage(null);
            mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_DROP_BY_MAX_FPS);
            return;
        }
        // Both counters advance only for frames that passed the cap, so getCameraFPS reflects
        // accepted frames, not camera delivery.
        mCameraFrameRateMonitor.frameIncrease();
        mFPSMonitor.frameIncrease();
        //3.拿一个空闲的帧任务,看返回值判断一下是否能拿到，如果拿不到，那么帧就丢弃了
        STFrameTask frameTask = mFrameTaskController.getFreeFrameTask();
        // Null when every task is busy; the frame is dropped.
        if (frameTask == null) {
            texture.updateTexImage(null);
            mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_DROP);
            return;
        }
        mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_HANDLE_BEGIN);
        //4.取时间戳
        long encodeTimestampMs = getEncodeTimestampMs();
        long playTimestampMs = getPlayTimestampMs();
        //5.拿一下录制标志位,是否正在录制
        boolean isRecording = mIsRecording;

        // Copied and cleared so the change is carried by one detect task only.
        boolean isRenderSizeChanged = mPendingRenderSizeChanged;
        mPendingRenderSizeChanged = false;
        mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_HANDLE_DRAW_BEGIN);
        //6.绘制进帧缓冲
        texture.drawFrame(frameTask.stFrameBuffer, mTextureSize.width, mTextureSize.height, mRenderTextureSize.width, mRenderTextureSize.height, mEnableGLFinishEveryFrame, !mIsFaceEngineReady, enableTimestampRender);

        mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_HANDLE_DRAW_END);
        //7. 如有需要，直接在当前GLThread中进行人脸检测，检测完成后，将帧任务连同检测数据交给GLEngine
        STFrameTask detectTask = mFrameTaskController.getDetectFrameTask();
        mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_HANDLE_GET_DETECT_TASK);
        // The detect task need not be the task drawn above; STFrameTaskController, built with
        // encodeDelayFrameCount, decides which task is ready, and when none is, nothing is posted
        // for this frame.
        if (detectTask != null) {
            detectTask.timestampMsOfEncode = encodeTimestampMs;
            detectTask.timestampMsOfPlay = playTimestampMs;
            detectTask.isRecording = isRecording;
            // Reset so a frame without detection reports faceNum -1.
            mFaceDetectResultArr[1] = -1;
            mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_HANDLE_DETECT_BEGIN);
            //获取当前手机方向
            int angle = OrientationChangeManager.getCurPhoneOrientation();
            ByteBuffer buffer;
            // Detection needs both the volatile switch and a ready engine; readData's last
            // argument comes from element 0 of the previous detect result.
            if (mIsNeedFaceDetect && mIsFaceEngineReady) {
                buffer = mSTGLImageReader.readData(mSurfaceDrawer, detectTask.getOutputTextureId(), mDetectImgSize.width, mDetectImgSize.height, mFaceDetectResultArr[0] == 1);
                // The same buffer goes to the plugin first and then to the face detector.
                if (mImageDetectorPlugin != null && mImageDetectorPlugin.isNeedDetectData()) {
                    mImageDetectorPlugin.detectorImageData(buffer, mDetectImgSize.width, mDetectImgSize.height, DETECT_IMAGE_COLOR_FORMAT, angle);
                }

                detectTask.faceKeyPointsId = mFaceDetector.detectFaceKeyPoints(buffer, mDetectImgSize.width,
                        mDetectImgSize.height, DETECT_IMAGE_COLOR_FORMAT, angle,
                        mFaceDetectResultArr, mFaceRectFloatArr, mFaceAngleFloatArr, mMyFacePointFloatArr, true, true);

                detectTask.updateDetectImage(buffer, mDetectImgSize.width, mDetectImgSize.height);
            } else {
                // Without face detection, the image is read only when the plugin asks for it.
                if (mImageDetectorPlugin != null && mImageDetectorPlugin.isNeedDetectData()) {
                    buffer = mSTGLImageReader.readData(mSurfaceDrawer, detectTask.getOutputTextureId(), mDetectImgSize.width, mDetectImgSize.height, mFaceDetectResultArr[0] == 1);
                    mImageDetectorPlugin.detectorImageData(buffer, mDetectImgSize.width, mDetectImgSize.height, DETECT_IMAGE_COLOR_FORMAT, angle);
                }

                // A skipped detection is marked by a key point id of -1 together with faceNum -1.
                detectTask.faceKeyPointsId = -1;
            }
            detectTask.faceNum = mFaceDetectResultArr[1];
            detectTask.setFaceRectArr(mFaceRectFloatArr);
            detectTask.setFaceAngle(mFaceAngleFloatArr);
            detectTask.setFacePoints(mMyFacePointFloatArr);
            detectTask.detectFacePointList = detectTask.mSDKfacePointList;
            detectTask.isRenderSizeChanged = isRenderSizeChanged;
            //更新状态
            mFrameTaskController.updateFrameStatusToPendingRender(detectTask);
            mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_HANDLE_DETECT_END);

            if (mEnableYUVFrameConvert) {
                mYUVFrameConvertController.processFrame(detectTask.stFrameBuffer.mOutputTextureId, mTextureSize.width, mTextureSize.height, detectTask.faceNum, detectTask.faceRectArray, encodeTimestampMs);
            }

            //发送给GL线程渲染
            mMainGLEngine.postGLMessage(new STMessage(1003, detectTask));
        }
        mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_AVAILABLE_END);
    }

    /**
     * With no callback set, the wall clock is used; startRecord installs the default callback.
     */
    private long getEncodeTimestampMs() {
        if (mEncodeTimeCallback != null) {
            return mEncodeTimeCallback.getTimestampMillis();
        } else {
            return System.currentTimeMillis();
        }
    }

    private long getPlayTimestampMs() {
        if (mPlayTimeCallback != null) {
            return mPlayTimeCallback.getTimestampMillis();
        } else {
            return 0;
        }
    }

    //在相机的GL线程中执行
    final void postRunnable(final Runnable r) {
        // Every posted task runs in order on the sub engine's GL thread.
        mSubGLEngine.postGLRunnable(r);
    }

    //等待执行完成，默认超时200ms
    final void postRunnableWithWait(final Runnable r) {
        // Waits at most 200 ms for the task to run.
        postRunnableWithWait(r, 200);
    }

    final void postRunnableWithWait(final Runnable r, final long timeoutMills) {
        mSubGLEngine.postGLRunnableWaitExecuted(r, timeoutMills);
    }

    public void enableTimestampRender(boolean enable) {
        enableTimestampRender = enable;
    }

    /**
     * Holds an explicit controller reference instead of being an inner class.
     */
    private static class WhenFrameAvailableListenerImpl implements ClzPreviewTexture.WhenFrameAvailableListener {
        private final STVideoController videoController;

        public WhenFrameAvailableListenerImpl(final STVideoController videoController) {
            this.videoController = videoController;
        }

        @Override
        public void whenFrameAvailable(ClzPreviewTexture texture) {
            // The first frame in status 1 moves the status to 2 and fires the callback with 2
            // before being drawn; frames arriving in status 0 or 4 are not drawn.
            if (videoController.mCameraStatus == 1) {
                videoController.mCameraStatus = 2;
                if (videoController.mCameraCallback != null) {
                    videoController.mCameraCallback.onCameraStatusChanged(2);
                }
            }
            if (videoController.mCameraStatus == 2) {
                videoController.drawFrameInCM(texture);
            }
        }
    }

    /**
     * Carries the open arguments to openCameraImpl on the sub engine thread.
     */
    private static class OpenCameraTask implements Runnable {
        private final STVideoController videoController;
        private int cameraFacing;
        private int sizeRatio;

        public OpenCameraTask(final STVideoController videoController, int cameraFacing, int sizeRatio) {
            this.videoController = videoController;
            this.cameraFacing = cameraFacing;
            this.sizeRatio = sizeRatio;
        }

        @Override
        public void run() {
            videoController.openCameraImpl(cameraFacing, sizeRatio);
        }
    }

    /**
     * Posted with a wait by closeCamera.
     */
    private static class CloseCameraTask implements Runnable {
        private final STVideoController videoController;

        public CloseCameraTask(final STVideoController videoController) {
            this.videoController = videoController;
        }

        @Override
        public void run() {
            videoController.closeCameraImpl();
        }
    }

    private static class SetCameraExposureTask implements Runnable {
        private final STVideoController videoController;
        private int exposure;

        public SetCameraExposureTask(final STVideoController videoController, int exposure) {
            this.videoController = videoController;
            this.exposure = exposure;
        }

        @Override
        public void run() {
            // Exposure changes only while previewing.
            if (videoController.mCameraStatus == 2) {
                videoController.setCameraExposureImp(exposure);
            }
        }
    }

    /**
     * Carries the facing to switchCameraImp on the sub engine thread.
     */
    private static class SwitchCameraTask implements Runnable {
        private final STVideoController videoController;
        private int cameraFacing;

        public SwitchCameraTask(final STVideoController videoController, int cameraFacing) {
            this.videoController = videoController;
            this.cameraFacing = cameraFacing;
        }

        @Override
        public void run() {
            videoController.switchCameraImp(cameraFacing);
        }
    }

    private static class ToggleFlashlightTask implements Runnable {
        private final STVideoController videoController;
        /**
         * Volatile because toggleFlashlight writes it on the caller's thread and run reads it on
         * the sub engine thread.
         */
        private volatile boolean isOpenFlashlight;

        public void setOpenFlashlight(boolean openFlashlight) {
            isOpenFlashlight = openFlashlight;
        }

        public ToggleFlashlightTask(final STVideoController videoController) {
            this.videoController = videoController;
        }

        @Override
        public void run() {
            videoController.toggleFlashlightImp(isOpenFlashlight);
        }
    }

    private static class UpdateCameraHotConfigTask implements Runnable {
        private final STVideoController videoController;
        private final int sizeRatio;

        UpdateCameraHotConfigTask(final STVideoController videoController, int sizeRatio) {
            this.videoController = videoController;
            this.sizeRatio = sizeRatio;
        }

        @Override
        public void run() {
            // Raises the flag only for a real change. Example: with ratio 1, a task for 2 sets the
            // flag and ratio 2, while a task for 1 leaves the flag false.
            videoController.mSizeRatioChanged = videoController.mSizeRatio != sizeRatio;
            videoController.mSizeRatio = sizeRatio;
        }
    }

    /**
     * Runs releaseImpl; release waits up to 3000 ms for it.
     */
    private static class ReleaseTask implements Runnable {
        private final STVideoController videoController;

        public ReleaseTask(final STVideoController videoController) {
            this.videoController = videoController;
        }

        @Override
        public void run() {
            videoController.releaseImpl();
        }
    }
}
