/*
 * Runs a camera preview on a sub GL engine thread and turns each preview frame into a pooled frame
 * task for the main GL engine. Public calls post runnables to the sub engine, so openCameraImpl,
 * closeCameraImpl and releaseImpl run one at a time on its thread. mCameraStatus moves through
 * closed (4), opened (0), previewing (1) and data arrived (2). When the preview texture signals a
 * frame, the listener draws it into a free task's frame buffer, may read it back at the detect
 * size for the camera data callback, and posts the newest task to the main engine. The record
 * calls only toggle a flag and the default encode clock, and both are stamped on each task.
 */
package com.lorrenia.stvideosdk.core.controller;

import android.hardware.Camera;
import android.media.ImageReader;
import android.view.Surface;

import com.lorrenia.stvideosdk.core.camera.CameraConfigInfo;
import com.lorrenia.stvideosdk.core.camera.ICameraCallback;
import com.lorrenia.stvideosdk.core.camera.VideoCamera;
import com.lorrenia.stvideosdk.core.common.ITimeCallback;
import com.lorrenia.stvideosdk.core.common.IVideoErrorCallback;
import com.lorrenia.stvideosdk.core.common.STFrameTask;
import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.common.STSize;
import com.lorrenia.stvideosdk.core.encoder.DefaultEncodeTimeCallback;
import com.lorrenia.stvideosdk.core.encoder.IEncodeTimeCallback;
import com.lorrenia.stvideosdk.core.engine.STMainGLEngine;
import com.lorrenia.stvideosdk.core.engine.STSubGLEngine;
import com.lorrenia.stvideosdk.core.exception.STCameraException;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.face_detect.FaceDetector;
import com.lorrenia.stvideosdk.core.opengl.ClzPreviewTexture;
import com.lorrenia.stvideosdk.core.opengl.STGLDetectorImageReader;
import com.lorrenia.stvideosdk.core.opengl.TextureDrawer;
import com.lorrenia.stvideosdk.core.utils.FPSMonitor;
import com.lorrenia.stvideosdk.core.utils.FrameRateMonitor;
import com.lorrenia.stvideosdk.core.utils.Logger;
import com.lorrenia.stvideosdk.core.utils.OrientationChangeManager;
import com.lorrenia.stvideosdk.core.utils.StatusConst;
import com.lorrenia.stvideosdk.core.utils.StatusMonitor;

import java.nio.ByteBuffer;

public class STCameraAndVideoController {

    /**
     * Starting cap for the camera frame rate monitor; setCameraMaxFrameRate replaces it later.
     */
    private static final int DEFAULT_MAX_FPS = 30;
    private static final int DETECT_IMAGE_COLOR_FORMAT = 5;
    /**
     * Number of configCamera attempts in openCameraImpl, so a camera open is tried at most twice.
     */
    private static final int OPEN_CAMERA_RETRY_COUNT = 2;

    private VideoCamera mVideoCamera;
    private STMainGLEngine mMainGLEngine;
    /**
     * Package-visible; created on each open in setupAndStartPreview and reused as is by
     * reopenCameraBecauseOfError.
     */
    ClzPreviewTexture mPreviewTexture;
    private TextureDrawer mSurfaceDrawer;
    private STGLDetectorImageReader mSTGLImageReader;

    private STFrameTaskController mFrameTaskController;

    private FaceDetector mFaceDetector;

    /**
     * Built from the camera config with the config's texture height as width and texture width as
     * height.
     */
    private STSize mCameraPreviewSize;
    /**
     * Size of the ImageReader surface and of the buffer handed to the camera data callback.
     */
    private STSize mDetectImgSize;
    /**
     * Size frames are drawn at into frame tasks; set from sizeRatio on a fresh open and kept
     * unchanged on a reopen after an error.
     */
    private STSize mTextureSize;

    private int mSizeRatio;

    protected IVideoErrorCallback mIVideoErrorCallback;
    private ICameraCallback mCameraCallback;
    private DefaultEncodeTimeCallback mDefaultEncodeTimeCallback;
    private IEncodeTimeCallback mEncodeTimeCallback;
    private ITimeCallback mPlayTimeCallback;

    ////////////////////////////////////////////////////
    // 录制前主要在子线程内操作的对象。
    private STSubGLEngine mSubGLEngine;

    // 4: 关闭, 0: 已打开, 1: 开始预览, 2: 预览数据已到达
    private int mCameraStatus = 4;

    /**
     * Last code from the system camera error callback; -1 means none pending, and openCameraImpl
     * reopens only when it is above zero.
     */
    private int mSysCameraErrorCode = -1;

    private int[] mIsImgUsingArr = new int[1];

    private final ClzPreviewTexture.WhenFrameAvailableListener mWhenFrameAvailableListener =
        new WhenFrameAvailableListenerImpl(this);

    /**
     * Static nested class holding an explicit controller reference; it is called for each
     * available preview frame.
     */
    private static class WhenFrameAvailableListenerImpl implements
        ClzPreviewTexture.WhenFrameAvailableListener {
        private final STCameraAndVideoController videoController;

        public WhenFrameAvailableListenerImpl(
            STCameraAndVideoController videoController) {
            this.videoController = videoController;
        }

        @Override
        public void whenFrameAvailable(ClzPreviewTexture texture) {
            // The first frame after preview starts moves status 1 to 2 and reports 2, then falls
            // through to the check below so that same frame is drawn; in status 0 or 4 nothing is
            // drawn.
            if (videoController.mCameraStatus == 1) {
                videoController.mCameraStatus = 2;
                if (videoController.mCameraCallback != null) {
                    videoController.mCameraCallback
                        .onCameraStatusChanged(2);
                }
            }
            if (videoController.mCameraStatus == 2) {
                videoController.drawFrameInCM(texture);
            }
        }
    }

    /**
     * Receives the read-back detect image with its size and the current phone orientation, once
     * per drawn frame that yields a detect task.
     */
    public interface CameraDataCallback {
        void onCallbackData(ByteBuffer bufferData, int width, int height, int rotation);
    }

    /**
     * Drops frames above the max rate, while mFPSMonitor counts only the frames kept.
     */
    private FrameRateMonitor mCameraFrameRateMonitor;
    private FPSMonitor mFPSMonitor = new FPSMonitor();
    private boolean mIsRecording = false;
    private boolean mIsFaceEngineReady = false;
    /**
     * Holds the latest step of open, close, release and per-frame handling; getCurrentStatus
     * returns it.
     */
    private StatusMonitor mStatusMonitor = new StatusMonitor(getClass().getSimpleName());

    public STCameraAndVideoController(STMainGLEngine mainGLEngine,
        CameraDataCallback cameraDataCallback) {
        mMainGLEngine = mainGLEngine;
        // The sub engine is built from the main engine's EGL context and owns the thread that all
        // the Impl methods run on.
        mSubGLEngine = new STSubGLEngine(mMainGLEngine.getEGLContext());
        mVideoCamera = new VideoCamera();
        // mSysCameraErrorCallback is already set here because field initializers run before the
        // constructor body.
        mVideoCamera.setCameraErrorCallbcak(mSysCameraErrorCallback);
        mFrameTaskController = new STFrameTaskController();
        mDefaultEncodeTimeCallback = new DefaultEncodeTimeCallback();
        mFaceDetector = new FaceDetector();
        mCameraFrameRateMonitor = new FrameRateMonitor(DEFAULT_MAX_FPS);
        this.cameraDataCallback = cameraDataCallback;
    }

    private CameraDataCallback cameraDataCallback;

    public void setIVideoErrorCallback(IVideoErrorCallback pIVideoErrorCallback) {
        mIVideoErrorCallback = pIVideoErrorCallback;
    }


    public void setCameraCallback(ICameraCallback callback) {
        mCameraCallback = callback;
    }

    public void setEncodeTimeCallback(IEncodeTimeCallback callback) {
        mEncodeTimeCallback = callback;
    }

    /**
     * Posted so the monitor change is applied in order with the other tasks on the sub engine
     * thread.
     */
    public void setCameraMaxFrameRate(final int frameRate) {
        postRunnable(new Runnable() {
            @Override
            public void run() {
                mCameraFrameRateMonitor.setFrameRate(frameRate);
            }
        });
    }

    public int getCurrentStatus() {
        return mStatusMonitor.getStatus();
    }

    public float getCameraFPS() {
        return mFPSMonitor.getFPS();
    }

    /////////////////////////////////////////////////////////
    // 录制相关函数

    public void startRecord() {
        if (mEncodeTimeCallback == null) {
            mEncodeTimeCallback = mDefaultEncodeTimeCallback;
        }
        mDefaultEncodeTimeCallback.reset();
        mDefaultEncodeTimeCallback.resumeRecord();
        mIsRecording = true;
    }

    /**
     * Only the default clock is paused, and frames drawn after this carry isRecording as false.
     */
    public void pauseRecord() {
        mDefaultEncodeTimeCallback.pauseRecord();
        mIsRecording = false;
    }

    public void resumeRecord() {
        mDefaultEncodeTimeCallback.resumeRecord();
        mIsRecording = true;
    }

    public void stopRecord() {
        mDefaultEncodeTimeCallback.pauseRecord();
        mIsRecording = false;
    }

    private ImageReader mImageReader = null;
    private Surface mSubEngineSurface = null;

    /**
     * Runs on the sub engine thread after the camera is configured: it replaces the ImageReader,
     * points the sub engine's surface at it, creates the drawer, reader and preview texture, and
     * binds the texture to the camera.
     */
    private void setupAndStartPreview() {
        Logger.e("setupAndStartPreview()--->>");

        if (null != mImageReader) {
            mImageReader.close();
        }

        // Sized to the detect image and holding at most one image, per the last argument.
        mImageReader = ImageReader
            .newInstance(mDetectImgSize.width, mDetectImgSize.height,
                1, 1);
        mSubEngineSurface = mImageReader.getSurface();
        mSubGLEngine.handleUpdateSurfaceInGLThread(mSubEngineSurface,
            mDetectImgSize.width,
            mDetectImgSize.height);

        // 给相机在子线程内初始化需要用到的一些OpenGL对象
        mSurfaceDrawer = new TextureDrawer();
        mSTGLImageReader = new STGLDetectorImageReader();

        mPreviewTexture = new ClzPreviewTexture(mWhenFrameAvailableListener);
        // Failures are reported to onSetPreviewTextureCallback rather than thrown, so
        // openCameraImpl goes on to status 1 either way.
        try {
            mPreviewTexture.updateSize(mCameraPreviewSize.width,
                mCameraPreviewSize.height,
                mTextureSize.width,
                mTextureSize.height);

            mVideoCamera.setPreviewTexture(mPreviewTexture);
        } catch (Exception e) {
            if (mCameraCallback != null) {
                mCameraCallback
                    .onSetPreviewTextureCallback(new STCameraException
                        (1004,
                            "Set preview texture failed!", e));
            }
        }
    }

    /**
     * Carries the open arguments to the sub engine thread.
     */
    private static class OpenCameraTask implements Runnable {

        private final STCameraAndVideoController videoController;
        private int cameraFacingId;
        private int sizeRatio;

        public OpenCameraTask(STCameraAndVideoController videoController,
            int cameraFacingId, int sizeRatio) {
            this.videoController = videoController;
            this.cameraFacingId = cameraFacingId;
            this.sizeRatio = sizeRatio;
        }

        @Override
        public void run() {
            videoController.openCameraImpl(cameraFacingId, sizeRatio);
        }
    }

    /**
     * Returns without waiting; results arrive through ICameraCallback.
     */
    public void openCamera(int cameraFacingId, int sizeRatio) {
        postRunnable(new OpenCameraTask(this, cameraFacingId, sizeRatio));
    }

    private static class CloseCameraTask implements Runnable {

        private final STCameraAndVideoController videoController;

        public CloseCameraTask(
            STCameraAndVideoController videoController) {
            this.videoController = videoController;
        }

        @Override
        public void run() {
            videoController.closeCameraImpl();
        }
    }

    public void closeCamera() {
        // Uses the default wait limit of 200 from postRunnableWithWait.
        postRunnableWithWait(new CloseCameraTask(this));
    }

    private static class ReleaseTask implements Runnable {

        private final STCameraAndVideoController videoController;

        public ReleaseTask(STCameraAndVideoController videoController) {
            this.videoController = videoController;
        }

        @Override
        public void run() {
            videoController.releaseImpl(); // 必须在GL线程内执行。
        }
    }

    public void release() {
        // Uses a wait limit of 3000 instead of the default 200.
        postRunnableWithWait(new ReleaseTask(this), 3000);
    }

    /////////////////////////////////////////////////////////
    // 以下函数一定不能直接调用，一定要在开启了GL工作线程后调用（放在Runnable内，提交给GL工作线程后，GL工作线程就会按顺序调用）

    private void openCameraImpl(int cameraFacingId, int sizeRatio) {
        Logger.e("openCameraImpl()--->>" + "cameraFacingId = " + cameraFacingId
            + ", " +
            "sizeRatio = " + sizeRatio + ", mCameraStatus = " +
            mCameraStatus);
        mStatusMonitor.setStatus(StatusConst.CAMERA_OPEN_BEGIN);

        mSizeRatio = sizeRatio;

        // A camera that is not closed is reopened only if the error callback recorded a code above
        // zero; the camera is then rebuilt in place and the code cleared, and otherwise the call
        // does nothing.
        if (mCameraStatus != 4) {
            if (mSysCameraErrorCode > 0) {
                reopenCameraBecauseOfError(cameraFacingId, sizeRatio);
                mSysCameraErrorCode = -1;
            }
            return;
        }

        // Detect and texture sizes follow sizeRatio and are set before configuring so the preview
        // setup below can use them.
        mDetectImgSize = STSize.getFaceDetectSize(sizeRatio);
        mTextureSize = STSize.getTextureSize(sizeRatio);

        int tryTime = 0;
        STCameraException storedException = null;
        CameraConfigInfo configInfo = null;

        // Each attempt first releases any held camera. With a retry count of 2, a failed first try
        // (tryTime 0) makes ++tryTime 1 and loops; a second failure makes it 2 and exits with the
        // exception kept.
        do {
            try {
                mVideoCamera.releaseCamera();
                // 这里做个重试处理。
                configInfo = mVideoCamera.configCamera(cameraFacingId, sizeRatio);
                storedException = null;
                break;
            } catch (STCameraException exception) {
                exception.printStackTrace();
                storedException = exception;
            }
        } while (++tryTime < OPEN_CAMERA_RETRY_COUNT);

        // After both attempts fail, status stays 4 and the last exception goes to
        // onOpenCameraFailed.
        if (storedException != null) {
            if (mCameraCallback != null) {
                mCameraCallback.onOpenCameraFailed(storedException);
            }
            return;
        }

        mCameraPreviewSize = new STSize(configInfo.getTextureHeight(),
            configInfo.getTextureWidth());

        // FPS counting restarts for each newly opened camera.
        mFPSMonitor.reset();

        mCameraStatus = 0;
        mStatusMonitor.setStatus(StatusConst.CAMERA_OPEN_SUCCESS);
        // 这里不用判断出错，setPreview内有try/catch，相机、编码等各种异常都会抛
        setupAndStartPreview();
        // Status 1 lets the frame listener move to 2 on the first frame; the callback gets 0 here
        // and 2 later from the listener.
        mCameraStatus = 1;
        mStatusMonitor.setStatus(StatusConst.CAMERA_START_PREVIEWING);
        if (mCameraCallback != null) {
            mCameraCallback.onCameraStatusChanged(0);
        }
    }

    private void reopenCameraBecauseOfError(int cameraFacingId, int sizeRatio) {
        // Rebuilds the camera after a system error while keeping the existing preview texture,
        // drawer, reader and texture size; only the camera and the preview size are replaced.
        Logger.e("reopenCameraBecauseOfError()--->>");
        try {
            mVideoCamera.releaseCamera();
            mCameraStatus = 4;
            mStatusMonitor.setStatus(StatusConst.CAMERA_CLOSED);
            mStatusMonitor.setStatus(StatusConst.CAMERA_OPEN_BEGIN);
            CameraConfigInfo configInfo = mVideoCamera.configCamera(cameraFacingId,
                sizeRatio);
            // Registers the error callback again on the newly configured camera.
            mVideoCamera.setCameraErrorCallbcak(mSysCameraErrorCallback);

            mCameraPreviewSize = new STSize(configInfo.getTextureHeight(),
                configInfo.getTextureWidth());

            mCameraStatus = 0;
            mStatusMonitor.setStatus(StatusConst.CAMERA_OPEN_SUCCESS);
            try {
                mPreviewTexture.updateSize(mCameraPreviewSize.width,
                    mCameraPreviewSize.height,
                    mTextureSize.width,
                    mTextureSize.height);
                mVideoCamera.setPreviewTexture(mPreviewTexture);
            } catch (Exception e) {
                if (mCameraCallback != null) {
                    mCameraCallback
                        .onSetPreviewTextureCallback(new STCameraException
                            (1004,
                                "Set preview texture failed!", e));
                }
            }
            mCameraStatus = 1;
            mStatusMonitor.setStatus(StatusConst.CAMERA_START_PREVIEWING);
        } catch (STCameraException e) {
            // Status is moved off 4 so that closeCameraImpl, which skips when already 4, tears
            // everything down before the failure is reported.
            mCameraStatus = 0;
            closeCameraImpl();
            if (mCameraCallback != null) {
                mCameraCallback.onOpenCameraFailed(e);
            }
        }
    }

    private void closeCameraImpl() {
        // Repeat calls while closed do nothing. Status goes to 4 first so the frame listener stops
        // drawing before the GL objects are freed.
        if (mCameraStatus != 4) {
            Logger.e("closeCameraImpl()--->>");
            mStatusMonitor.setStatus(StatusConst.CAMERA_CLOSE_BEGIN);
            mCameraStatus = 4;
            if (mPreviewTexture != null) {
                mPreviewTexture.release(true);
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
            mVideoCamera.releaseCamera();
            mStatusMonitor.setStatus(StatusConst.CAMERA_CLOSED);
            // Returns every queued frame task to the free pool and releases each one.
            mFrameTaskController.release();
            // The sub engine's surface came from mImageReader, so it is destroyed before the
            // reader is closed.
            mSubGLEngine.handleDestroySurfaceInGLThread();
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
            mSubEngineSurface = null;
            mStatusMonitor.setStatus(StatusConst.CAMERA_CLOSE_END);
            if (mCameraCallback != null) {
                mCameraCallback.onCameraStatusChanged(4);
            }
        }
    }

    /**
     * The camera and the preview objects are freed by closeCameraImpl, which runs first here in
     * case the camera is still open; then the face detector and the sub engine are released.
     */
    private void releaseImpl() {
        Logger.e("releaseImpl()--->>");
        mStatusMonitor.setStatus(StatusConst.CAMERA_RELEASE_BEGIN);
        closeCameraImpl();
        mIsFaceEngineReady = false;
        mFaceDetector.release();
        mSubGLEngine.handleReleaseInGLThread();
        mStatusMonitor.setStatus(StatusConst.CAMERA_RELEASE_END);
    }

    /**
     * Runs for each preview frame while status is 2. Frames over the max rate, or frames with no
     * free task, are dropped after updateTexImage(null). Otherwise the frame is drawn into the
     * task's frame buffer at texture size. The newest pending-detect task is then stamped with the
     * clock values taken before the draw, may be read back for cameraDataCallback, moved to
     * pending render, and posted to the main engine as message 1003.
     */
    private void drawFrameInCM(ClzPreviewTexture previewTexture) {
        mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_AVAILABLE);
        if (mCameraFrameRateMonitor.isNeedSkip()) {
            previewTexture.updateTexImage(null);
            mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_DROP_BY_MAX_FPS);
            return;
        } else {
            mCameraFrameRateMonitor.frameIncrease();
        }
        mFPSMonitor.frameIncrease();
        // Taking a free task also queues it as pending detect, so the draw below fills a task that
        // is already in the detect queue.
        STFrameTask task = mFrameTaskController.getFreeFrameTask();
        if (task == null) {
            previewTexture.updateTexImage(null);
            mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_DROP);
            return;
        }

        mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_HANDLE_BEGIN);

        long timestampMsOfEncode = getEncodeTimestampMs();
        long timestampMsOfPlay = getPlayTimestampMs();
        // Snapshot of the flag, so the task records the recording state at draw time.
        boolean isRecording = mIsRecording;

        mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_HANDLE_DRAW_BEGIN);
        previewTexture.drawFrame(task.stFrameBuffer, mTextureSize.width, mTextureSize.height,
            false, !mIsFaceEngineReady);
        mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_HANDLE_DRAW_END);

        // Normally the task just drawn; older pending-detect tasks are sent back to the free pool,
        // and null comes back if the detect queue is empty.
        task = mFrameTaskController.getDetectFrameTask();
        mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_HANDLE_GET_DETECT_TASK);
        if (task != null) {
            task.timestampMsOfEncode = timestampMsOfEncode;
            task.timestampMsOfPlay = timestampMsOfPlay;
            task.isRecording = isRecording;

            mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_HANDLE_DETECT_BEGIN);
            if (null != cameraDataCallback) {
                // Reads the task's output texture back at detect size; the buffer and the current
                // phone orientation go to the callback before the task moves on.
                mSTGLImageReader
                    .pushBufferData(mSurfaceDrawer, task.getOutputTextureId(),
                        mDetectImgSize.width, mDetectImgSize.height);
                int cur = OrientationChangeManager.getCurPhoneOrientation();
                ByteBuffer mBuffer = mSTGLImageReader.popBufferData();
                cameraDataCallback.onCallbackData(mBuffer, mDetectImgSize.width,
                    mDetectImgSize.height, cur);
            }
            mFrameTaskController.updateFrameStatusToPendingRender(task);
            mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_HANDLE_DETECT_END);
            // The task stays in the render queue until returnRenderTask or release frees it.
            mMainGLEngine.postGLMessage(new STMessage(1003, task));
        }
        mStatusMonitor.setStatus(StatusConst.CAMERA_DATA_AVAILABLE_END);
    }

    /**
     * Queues the runnable on the sub engine without waiting for it to run.
     */
    final void postRunnable(Runnable runnable) {
        mSubGLEngine.postGLRunnable(runnable);
    }

    final void postRunnableWithWait(Runnable runnable) {
        postRunnableWithWait(runnable, 200);
    }

    final void postRunnableWithWait(Runnable runnable, long maxWaitTime) {
        mSubGLEngine.postGLRunnableWaitExecuted(runnable, maxWaitTime);
    }

    /**
     * Uses the encode clock once one is set, for example after startRecord; before that it falls
     * back to wall-clock milliseconds.
     */
    private long getEncodeTimestampMs() {
        if (mEncodeTimeCallback != null) {
            return mEncodeTimeCallback.getTimestampMillis();
        }
        return System.currentTimeMillis();
    }

    /**
     * Gives 0 when no play clock is set.
     */
    private long getPlayTimestampMs() {
        if (mPlayTimeCallback != null) {
            return mPlayTimeCallback.getTimestampMillis();
        }
        return 0;
    }


    /**
     * Only records the code and reports error 4099; the camera is rebuilt on the next openCamera
     * call made while the camera is not closed.
     */
    private Camera.ErrorCallback mSysCameraErrorCallback = new
        Camera.ErrorCallback() {

            @Override
            public void onError(int error, Camera camera) {
                Logger.e("onError()--->>" + "error = " + error);
                mSysCameraErrorCode = error;
                if (mIVideoErrorCallback != null) {
                    mIVideoErrorCallback
                        .onVideoError(4099,
                            new STVideoException(4099,
                                "System camera run error with error " +
                                    "code : " + error));
                }
            }
        };


}
