/*
 * Runs a camera preview pipeline in which camera control goes through STVideoController, and each
 * frame arrives as a render message. Each frame is passed through the preview filter chain, drawn
 * to the surface with center-cropped texture coordinates, and offered to pending take-picture
 * tasks. mFilterProcessor is assigned before initRenderEnv is called, and createFilterProcessor
 * initializes and returns that same instance instead of building a new one. Surface update and
 * destroy events run the base handling first, then forward to an optional ISurfaceHandleCallback.
 */
package com.lorrenia.stvideosdk.core;

import android.content.Context;
import android.hardware.Camera;

import com.lorrenia.stvideosdk.core.camera.ICameraCallback;
import com.lorrenia.stvideosdk.core.common.ISurfaceHandleCallback;
import com.lorrenia.stvideosdk.core.common.ITakePictureCallback;
import com.lorrenia.stvideosdk.core.common.IVideoErrorCallback;
import com.lorrenia.stvideosdk.core.common.STFrameTask;
import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.common.STSize;
import com.lorrenia.stvideosdk.core.controller.STVideoController;
import com.lorrenia.stvideosdk.core.controller.TakePictureController;
import com.lorrenia.stvideosdk.core.jni.JNICaller;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.processor.IFilterProcessor;
import com.lorrenia.stvideosdk.core.processor.PreviewFilterProcessor;

/**
 * 视频相机预览调度
 */

public class STCameraPreviewScheduler extends STVideoScheduler {

    /**
     * getRegisteredFilters returns this same static array every time, so any change a caller makes
     * to it is seen by every instance.
     */
    private static final int[] S_REGISTER_FILTERS = new int[] {1, 2, 3, 4, 6};
    /**
     * Used by openCamera and STSize.getTextureSize, and keeps this default until setDefaultCamera
     * is called.
     */
    private int mVideoRatio = 303;
    private boolean mIsFrontCamera = false;
    /**
     * Records the last requested flashlight state; it is set from the argument, not read back from
     * the camera.
     */
    private boolean mIsFlashLightOn = false;
    private ISurfaceHandleCallback mSurfaceHandleCallback;

    private final STVideoController mVideoController;
    private final TakePictureController mTakePictureController;

    public STCameraPreviewScheduler(Context context) {
        super(context);
        // Reads mGLScheduler, so this must follow super(context).
        mVideoController = new STVideoController(mGLScheduler.getMainGLEngine());
        mTakePictureController = new TakePictureController();
        PreviewFilterProcessor filterProcessor = new PreviewFilterProcessor();
        // The controller and the filter processor end up holding the same face result manager
        // object.
        mVideoController.setFaceResultManager(filterProcessor.getFaceResultManager());
        mFilterProcessor = filterProcessor;
        initRenderEnv();
    }

    public void setCameraCallback(ICameraCallback callback) {
        mVideoController.setCameraCallback(callback);
    }

    public void setSurfaceHandleCallback(ISurfaceHandleCallback callback) {
        mSurfaceHandleCallback = callback;
    }

    @Override
    public void setIVideoErrorCallback(IVideoErrorCallback callback) {
        super.setIVideoErrorCallback(callback);
    }

    @Override
    public void updateSurface(Object surface, int width, int height) {
        mGLScheduler.updateSurface(surface, width, height);
    }

    @Override
    public void destroySurface() {
        mGLScheduler.destroySurface();
    }

    /**
     * Only stores the values; they take effect at the next startCameraPreview, and the ratio also
     * at the next surface update.
     */
    public void setDefaultCamera(boolean isFrontCamera, int ratio) {
        mIsFrontCamera = isFrontCamera;
        mVideoRatio = ratio;
    }

    public void startCameraPreview() {
        mVideoController.openCamera(mIsFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, mVideoRatio);
    }

    public void stopCameraPreview() {
        mVideoController.closeCamera();
    }

    public void setCameraExposure(int level) {
        mVideoController.setCameraExposure(level);
    }

    public void switchCamera(boolean isFrontCamera) {
        // The flag is set before switching, so isFrontCamera reports the requested side at once.
        mIsFrontCamera = isFrontCamera;
        mVideoController.switchCamera(isFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public boolean isFrontCamera() {
        return mIsFrontCamera;
    }

    public void toggleFlashlight(boolean isFlashlightOn) {
        mIsFlashLightOn = isFlashlightOn;
        mVideoController.toggleFlashlight(isFlashlightOn);
    }

    public boolean isFlashLightOn() {
        return mIsFlashLightOn;
    }

    public void takePicture(String outFile, ITakePictureCallback callback) {
        mTakePictureController.addTakePictureTask(outFile, callback);
    }

    public void enableFaceDetect(boolean enable) {
        mVideoController.enableFaceDetect(enable);
    }

    /**
     * Only posts the release message; the video controller is released later in onHandleFinishMsg.
     */
    public void release() {
        super.postReleaseMsg();
        mTakePictureController.release();
    }

    @Override
    protected int[] getRegisteredFilters() {
        return S_REGISTER_FILTERS;
    }

    @Override
    protected IFilterProcessor createFilterProcessor() {
        // Re-initializes the processor made in the constructor, so repeated calls reuse one
        // instance.
        mFilterProcessor.initFilters();
        return mFilterProcessor;
    }

    @Override
    protected void onSurfaceUpdate(Object surface, int width, int height) {
        super.onSurfaceUpdate(surface, width, height);
        if (isDebug) {
            JNICaller.registerFilterArgChangeListener(mFilterArgChangeListener);
        }
        // Texture size comes from the ratio, and crop coordinates map that texture onto the
        // surface's width and height.
        STSize textureSize = STSize.getTextureSize(mVideoRatio);
        int textWidth = textureSize.width;
        int textHeight = textureSize.height;
        float[] centerCropSTMatrix = GLCoordsHelper.getCenterCroppedTextureCoordinates(textWidth, textHeight, width, height);
        mSurfaceRender.updateTextureCoordinates(centerCropSTMatrix);
        // A local copy keeps the null check and the call on the same reference even if the field
        // is changed meanwhile.
        ISurfaceHandleCallback callback = mSurfaceHandleCallback;
        if (callback != null) {
            callback.onHandleSurfaceUpdate(surface, width, height);
        }
    }

    @Override
    protected void onSurfaceDestroyed() {
        super.onSurfaceDestroyed();
        if (isDebug) {
            JNICaller.unregisterFilterArgChangeListener(mFilterArgChangeListener);
        }
        ISurfaceHandleCallback callback = mSurfaceHandleCallback;
        if (callback != null) {
            callback.onHandleSurfaceDestroyed();
        }
    }

    @Override
    protected boolean onHandleRenderFrameMsg(STMessage msg) {
        STFrameTask task = (STFrameTask) msg.msgObj;
        if (task != null) {
            // The chain reads the frame's face key point id and camera texture, and the resulting
            // texture id is used for drawing, picture capture and msgArg1.
            int outTextId = mFilterProcessor.passFilterChain(task.faceKeyPointsId, task.getOutputTextureId(), task.getWidth(), task.getHeight());
            mSurfaceRender.drawFrame(outTextId);
            // 拍照处理
            mTakePictureController.handleTakePictureTask(outTextId, task.getWidth(), task.getHeight());
            // 保存滤镜渲染的纹理结果
            msg.msgArg1 = outTextId;
            // Called only after every use of the task's texture and size in this method.
            task.returnRenderedFrameTask();
        }
        // Reports the message as handled even when it carried no frame task.
        return true;
    }

    @Override
    protected boolean onHandleFinishMsg(STMessage msg) {
        // Releases the camera controller before the base finish handling runs.
        mVideoController.release();
        return super.onHandleFinishMsg(msg);
    }

}
