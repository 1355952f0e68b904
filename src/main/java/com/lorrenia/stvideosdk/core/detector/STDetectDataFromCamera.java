/*
 * Shows a camera preview through a GL scheduler, can record the rendered frames to a video file,
 * and hands throttled camera frames to an IDetectDataCallback on a separate consumer thread.
 * handleRenderMsg routes the scheduler messages: 1001 builds the render objects, 1003 draws a
 * frame, STOP_DETECT_RECORD finishes the recording and 1004 tears everything down. After each
 * frame, postRenderListener sends the texture to the encoder while recording. Camera buffers
 * arrive in onCallbackData, are rate-limited and queued in a ten-slot ring read by
 * CameraConsumeThread. Set the error callback before startCameraPreview, and call startDataDetect
 * before any frame can be forwarded.
 */
package com.lorrenia.stvideosdk.core.detector;

import android.content.Context;
import android.opengl.GLES20;

import com.lorrenia.stvideosdk.core.STGLScheduler;
import com.lorrenia.stvideosdk.core.callback.IDetectorErrorCallback;
import com.lorrenia.stvideosdk.core.camera.ICameraCallback;
import com.lorrenia.stvideosdk.core.common.IVideoEncodeCallback;
import com.lorrenia.stvideosdk.core.common.IVideoErrorCallback;
import com.lorrenia.stvideosdk.core.common.STFrameTask;
import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.controller.STCameraAndVideoController;
import com.lorrenia.stvideosdk.core.controller.STVideoRecordController;
import com.lorrenia.stvideosdk.core.encoder.EncodeFrameWrapper;
import com.lorrenia.stvideosdk.core.engine.IGLSchedulerCallback;
import com.lorrenia.stvideosdk.core.exception.STCameraException;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.GlUtil;
import com.lorrenia.stvideosdk.core.opengl.STGLImageReader;
import com.lorrenia.stvideosdk.core.opengl.SurfaceRender;
import com.lorrenia.stvideosdk.core.opengl.TextureDrawer;
import com.lorrenia.stvideosdk.core.utils.Logger;
import com.lorrenia.stvideosdk.core.utils.OrientationChangeManager;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class STDetectDataFromCamera implements STCameraAndVideoController.CameraDataCallback {

    /**
     * Message id posted to the scheduler by stopDetectRecorder and stopCameraAndRecord. Its
     * handler stops and finishes the recording once.
     */
    private static final int STOP_DETECT_RECORD = 2001;

    private static final int DETECT_IMAGE_COLOR_FORMAT = 5;

    private STVideoRecordController mVideoEncoderController;
    private STCameraAndVideoController mVideoController;
    private EncodeFrameWrapper mEncodeFrameWrapper;

    /**
     * Starts true so frame messages (1003) are ignored until the init message has created the
     * render objects. The finish message sets it back to true.
     */
    protected volatile boolean mIsRenderFinished = true;
    protected volatile boolean mIsSurfaceDestroyed = true;

    protected STGLScheduler mGLScheduler;
    protected SurfaceRender mSurfaceRender;
    private STGLImageReader mSTGLImageReader;
    private TextureDrawer mSurfaceDrawer;
    private int videoWidth;
    private int videoHeight;
    private int mCameraRatio = 103;
    private IDetectorErrorCallback errorCallback;
    /**
     * Set on the render side when recording is stopped. onCallbackData reads it to make the next
     * forwarded frame the last one, and startRecord clears it.
     */
    private volatile boolean mIsRecorderFinished = false;
    /**
     * Starts true so no camera frame reaches the consumer thread until startDataDetect. It is set
     * again after the final frame is pushed.
     */
    private boolean stopCameraDataDetectCallback = true;
    /**
     * Scratch object reused for each forwarded frame to carry whether detection should stop after
     * it.
     */
    private STDetectExtra detectExtra = new STDetectExtra();
    private CameraConsumeThread consumeThread;

    /**
     * Builds the scheduler and camera controller and queues the init message so the render objects
     * are created on the scheduler's side. It also starts the consumer thread, which waits until
     * frames are pushed.
     */
    public STDetectDataFromCamera(Context context, int cameraRatio, IDetectDataCallback callback) {
        mCameraRatio = cameraRatio;
        mGLScheduler = new STGLScheduler(context);
        mGLScheduler.setSchedulerCallback(schedulerCallback);
        mVideoController = new STCameraAndVideoController(mGLScheduler.getMainGLEngine(), this);
        // init render message
        mGLScheduler.postRenderMsg(new STMessage(1001));
        mGLScheduler.setPostRenderListener(postRenderListener);
        mVideoController.setCameraCallback(cameraCallback);
        consumeThread = new CameraConsumeThread(callback);
        consumeThread.start();
    }

    public void setDetectErrorCallback(IDetectorErrorCallback callback) {
        errorCallback = callback;
    }

    public boolean isDetectDataFinished() {
        return mIsRecorderFinished;
    }

    public void release() {
        stopCameraAndRecord();
    }

    /**
     * Only posts while an encoder exists, i.e. after startRecord and before the stop message has
     * been handled.
     */
    public void stopDetectRecorder() {
        if (mGLScheduler != null && mVideoEncoderController != null) {
            mGLScheduler.postRenderMsg(new STMessage(STOP_DETECT_RECORD));
        }
    }

    public void startCameraPreview() {
        if (mVideoController != null) {
            mVideoController.openCamera(1, mCameraRatio);
        }
    }

    public void stopCameraPreview() {
        if (mVideoController != null) {
            mVideoController.closeCamera();
        }
    }

    /**
     * Holds this object's monitor while creating the encoder, the same monitor finishRecord and
     * the post-render listener use, so a frame is not encoded into an encoder being released.
     * setupRecord must run before startRecord, and encoding is enabled on the frame wrapper before
     * the encoder starts writing to the file.
     */
    public void startRecord(int width, int height, int bitrate, String encodeFileFullPath) {
        synchronized (STDetectDataFromCamera.this) {
            videoWidth = width;
            videoHeight = height;
            // Cleared so the stop message handler runs again for this recording and onCallbackData
            // does not end detection at once.
            mIsRecorderFinished = false;
            mVideoEncoderController = new STVideoRecordController(mGLScheduler.getSharedEGLContext());
            mEncodeFrameWrapper = new EncodeFrameWrapper();
            mVideoEncoderController.setVideoErrorCallback(new IVideoErrorCallback() {
                @Override
                public void onVideoError(int what, STVideoException e) {
                    if (errorCallback != null) {
                        errorCallback.onRecordError(what);
                    }
                }
            });
            mVideoEncoderController.setVideoEncodeCallback(videoEncodeCallback);
            mVideoEncoderController.setupRecord(videoWidth, videoHeight, bitrate);
            mVideoController.startRecord();
            mEncodeFrameWrapper.enableEncode(true);
            mVideoEncoderController.startRecord(encodeFileFullPath);
        }
    }

    /**
     * Disables drawing frames for the encoder first, then stops the encoder and the controller's
     * recording. finishRecord must follow to finalize and free the encoder.
     */
    private void stopRecord() {
        if (mEncodeFrameWrapper != null) {
            mEncodeFrameWrapper.enableEncode(false);
        }

        if (mVideoEncoderController != null) {
            mVideoEncoderController.stopRecord();
        }

        if (mVideoController != null) {
            mVideoController.stopRecord();
        }
    }

    /**
     * Finalizes and releases the encoder under the same monitor as encodeAFrame, then nulls it,
     * which also makes stopDetectRecorder do nothing afterwards.
     */
    private void finishRecord() {
        if (mVideoEncoderController != null) {
            synchronized (this) {
                mEncodeFrameWrapper.enableEncode(false);
                mVideoEncoderController.finishRecord();
                mVideoEncoderController.release();
                mVideoEncoderController = null;
            }
        }
    }

    /**
     * The stop message is posted ahead of the finish message. When the scheduler handles them in
     * order, the recording is closed before the GL objects and camera are released.
     */
    private void stopCameraAndRecord() {
        if (mGLScheduler != null) {
            mGLScheduler.postRenderMsg(new STMessage(STOP_DETECT_RECORD));
            // render finish message
            mGLScheduler.postRenderMsg(new STMessage(1004));
        }
    }

    /**
     * Camera failures go to errorCallback with codes 2001 and 2002. With no callback set they
     * throw, so setDetectErrorCallback must be called before startCameraPreview.
     */
    private ICameraCallback cameraCallback = new ICameraCallback() {

        @Override
        public void onOpenCameraFailed(STCameraException e) {
            if (errorCallback != null) {
                errorCallback.onCameraError(2001);
            } else {
                throw new RuntimeException("Please set IDetectorErrorCallback first!");
            }
        }

        @Override
        public void onSetPreviewTextureCallback(STCameraException e) {
            if (errorCallback != null) {
                errorCallback.onCameraError(2002);
            } else {
                throw new RuntimeException("Please set IDetectorErrorCallback first!");
            }
        }

        @Override
        public void onCameraStatusChanged(int status) {
            // camera destroyed
            if (status == 4) {
                // Ends the consumer thread, which then calls onDetectDataStop and
                // onDetectDataRelease on the detection callback.
                consumeThread.finishCameraData();
            }
        }

        @Override
        public void onSwitchCameraFailed(STCameraException e) {

        }

        @Override
        public void onToggleFlashlightFailed(STCameraException e) {

        }
    };

    private IGLSchedulerCallback schedulerCallback = new IGLSchedulerCallback() {
        @Override
        public void onSurfaceUpdate(Object surface, int width, int height) {
            STDetectDataFromCamera.this.onSurfaceUpdate(surface, width, height);
        }

        @Override
        public void onSurfaceDestroyed() {
            STDetectDataFromCamera.this.onSurfaceDestroyed();
        }

        // A render-frame message that arrives before init or after finish fails the first test.
        // Matching no other id, it falls through to handleOtherMessage, which just returns true.
        @Override
        public boolean handleRenderMsg(STMessage msg) {
            // 1003: render frame, 1004: render finish, 1001: init render
            if (msg.msgWhat == 1003 && !mIsRenderFinished) {
                return onHandleRenderFrameMsg(msg);
            } else if (msg.msgWhat == 1004) {
                return onHandleFinishMsg(msg);
            } else if (msg.msgWhat == 1001) {
                return onHandleInitMsg(msg);
            } else if (msg.msgWhat == STOP_DETECT_RECORD) {
                return onHandleStopDetectRecordMsg(msg);
            }
            return handleOtherMessage(msg);
        }

        protected boolean handleOtherMessage(STMessage msg) {
            return true;
        }
    };

    private STGLScheduler.IPostRenderListener postRenderListener = new STGLScheduler.IPostRenderListener() {
        @Override
        public void onHandlePostRenderMsg(STMessage message) {
            // Runs after a frame is drawn, taking the texture id from msgArg1, where
            // onHandleRenderFrameMsg stored it. While recording, the wrapper draws that texture at
            // the video size and the resulting texture is encoded with the task's timestamp. The
            // encoder is checked for null under the monitor because finishRecord may have released
            // it.
            STFrameTask frameTask = (STFrameTask) message.msgObj;
            if (frameTask != null) {
                int textureID = message.msgArg1;
                if (frameTask.isRecording) {
                    int writeTxtId = mEncodeFrameWrapper.drawFrame(textureID, videoWidth, videoHeight);
                    synchronized (STDetectDataFromCamera.this) {
                        if (mVideoEncoderController != null) {
                            mVideoEncoderController.encodeAFrame(writeTxtId, videoWidth, videoHeight, frameTask.timestampMsOfEncode);
                        }
                    }
                }
                // The frame task is handed back whether or not it was recorded.
                frameTask.returnRenderedFrameTask();
            }
        }
    };

    /**
     * Runs on the scheduler from the message posted in the constructor. Frame messages are drawn
     * only after it clears mIsRenderFinished.
     */
    protected boolean onHandleInitMsg(STMessage msg) {
        mSurfaceRender = new SurfaceRender();
        mSurfaceDrawer = new TextureDrawer();
        mSTGLImageReader = new STGLImageReader();
        mSurfaceRender.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);
        mIsRenderFinished = false;
        return true;
    }

    /**
     * Guarded by mIsRecorderFinished, so repeated stop messages stop and finish the recording only
     * once, e.g. stopDetectRecorder followed by release.
     */
    protected boolean onHandleStopDetectRecordMsg(STMessage msg) {
        if (mIsRecorderFinished) {
            return true;
        }
        mIsRecorderFinished = true;
        stopRecord();
        finishRecord();
        return true;
    }

    /**
     * Releases the render objects, the camera controller and the scheduler, then detaches the
     * scheduler callback and stops orientation detection. Setting mIsRenderFinished first makes
     * any later frame message do nothing.
     */
    protected boolean onHandleFinishMsg(STMessage msg) {
        Logger.e("handleRenderMsg()--->MSG_RENDER_FINISH");
        mIsRenderFinished = true;
        if (mSurfaceRender != null) {
            mSurfaceRender.release();
        }
        if (mSurfaceDrawer != null) {
            mSurfaceDrawer.release();
            mSurfaceDrawer = null;
        }

        if (mSTGLImageReader != null) {
            mSTGLImageReader.release();
            mSTGLImageReader = null;
        }
        if (mVideoController != null) {
            mVideoController.release();
        }

        mGLScheduler.release();
        mGLScheduler.setSchedulerCallback(null);

        OrientationChangeManager.stopDetectOrientation();
        return true;
    }

    /**
     * Draws the task's output texture to the view and records its id in msgArg1 for the
     * post-render listener.
     */
    protected boolean onHandleRenderFrameMsg(STMessage msg) {
        STFrameTask frameTask = (STFrameTask) msg.msgObj;
        if (frameTask != null) {
            int textureID = frameTask.getOutputTextureId();
            mSurfaceRender.drawFrame(textureID);
            msg.msgArg1 = textureID;
        }
        return true;
    }
      
    public void updateSurface(Object surfaceView, final int width, final int height) {
        if (mGLScheduler != null) {
            mGLScheduler.updateSurface(surfaceView, width, height);
        }
    }

    public void destroySurface() {
        if (mGLScheduler != null) {
            mGLScheduler.destroySurface();
        }
    }

    /**
     * Called on the scheduler's side when the surface size changes: it resets the viewport and
     * clears it. mSurfaceRender is still null if the init message has not been handled yet.
     */
    protected void onSurfaceUpdate(Object surface, int width, int height) {
        Logger.e("onSurfaceUpdate()--->w = " + width + ", h = " + height);
        GLES20.glViewport(0, 0, width, height);
        GlUtil.clearColor();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mIsSurfaceDestroyed = false;
        if (mSurfaceRender != null) {
            mSurfaceRender.updateViewSize(width, height);
        }
    }

    protected void onSurfaceDestroyed() {
        mIsSurfaceDestroyed = true;
    }

    private IVideoEncodeCallback videoEncodeCallback;

    public void setRecordEncodeCallback(IVideoEncodeCallback callback) {
        videoEncodeCallback = callback;
    }

    /**
     * Minimum gap between forwarded frames: 1000 / 25 = 40 ms.
     */
    private long minDetectFrameTime = 1000 / 25;
    private long curDetectFrameSysTime = 0;

    public void startDataDetect() {
        stopCameraDataDetectCallback = false;
    }

    @Override
    public void onCallbackData(ByteBuffer data, int width, int height, int orientation) {
        if (stopCameraDataDetectCallback) {
            return;
        }

        // A frame passes only if more than 40 ms have elapsed since the last accepted one. For
        // example, a 30 fps camera delivering at 0, 33 and 66 ms forwards the frames at 0 and 66
        // and drops 33, about 15 per second. The first frame passes because the stored time starts
        // at 0.
        if (System.currentTimeMillis() - curDetectFrameSysTime <= minDetectFrameTime) {
            return;
        }

        curDetectFrameSysTime = System.currentTimeMillis();
        detectExtra.reset();
        // The finished flag is captured before pushing, so the first frame seen after recording
        // stops is still queued and then ends detection: later frames are dropped and the consumer
        // is told to finish.
        detectExtra.isDetectStopped = mIsRecorderFinished;
        consumeThread.pushCameraData(data, width, height, orientation);
        if (detectExtra.isDetectStopped) {
            stopCameraDataDetectCallback = true;
            consumeThread.finishCameraData();
        }
    }

    /**
     * Consumer thread over a ring of ten reusable message slots. The camera side writes at
     * curWriteIndex and this thread reads at curReadIndex. Both counters only grow, and the slot
     * is picked by index modulo ten. The ByteBuffer reference is stored, not copied.
     */
    protected static class CameraConsumeThread extends Thread {

        private final int MAX_DATA_BUFFER_SIZE = 10;
        private volatile int curWriteIndex = 0;
        private volatile int curReadIndex = 0;
        private ReentrantLock mReadLock;
        private IDetectDataCallback detectDataCallback;
        private CameraDetectDataMessage[] cameraDetectDataList = new CameraDetectDataMessage[MAX_DATA_BUFFER_SIZE];
        private boolean isFinish = false;

        public CameraConsumeThread(IDetectDataCallback callback) {
            detectDataCallback = callback;
            mReadLock = new ReentrantLock();
            for (int i = 0; i < MAX_DATA_BUFFER_SIZE; i++) {
                cameraDetectDataList[i] = new CameraDetectDataMessage();
            }
        }

        public void pushCameraData(ByteBuffer data, int width, int height, int orientation) {
            // The ring is full when the writer is ten ahead of the reader, e.g. read 3 and write
            // 13. The frame is then dropped and logged, as is a null buffer.
            if (data != null && (curWriteIndex < curReadIndex + MAX_DATA_BUFFER_SIZE)) {
                CameraDetectDataMessage dataMessage = cameraDetectDataList[curWriteIndex % MAX_DATA_BUFFER_SIZE];
                dataMessage.data = data;
                dataMessage.width = width;
                dataMessage.height = height;
                dataMessage.orientation = orientation;
                // The index advances only after the slot is filled, so the reader sees a slot only
                // once it is complete.
                curWriteIndex++;
                synchronized (mReadLock) {
                    mReadLock.notify();
                }
            } else {
                Logger.e("----->pushCameraData data is invalid");
            }
        }

        public void finishCameraData() {
            isFinish = true;
            synchronized (mReadLock) {
                mReadLock.notify();
            }
        }

        @Override
        public void run() {
            // Waits while the ring is empty and otherwise delivers slots in order on this thread.
            // isFinish is tested before each read, so frames still queued when finish is signalled
            // are not delivered.
            while (!isFinish) {
                if (curReadIndex == curWriteIndex) {
                    try {
                        synchronized (mReadLock) {
                            // Rechecked under the monitor. pushCameraData and finishCameraData
                            // notify while holding it, so a push between the outer test and the
                            // wait still wakes this thread.
                            if (curReadIndex == curWriteIndex && !isFinish) {
                                mReadLock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt is treated as a finish request.
                        isFinish = true;
                    }
                    if (isFinish) {
                        break;
                    }
                } else {
                    CameraDetectDataMessage dataMessage = cameraDetectDataList[curReadIndex % MAX_DATA_BUFFER_SIZE];
                    detectDataCallback.onDetectData(dataMessage.data, dataMessage.width, dataMessage.height, DETECT_IMAGE_COLOR_FORMAT, dataMessage.orientation);
                    curReadIndex++;
                }
            }

            // On exit, the callback gets onDetectDataStop followed by onDetectDataRelease, both on
            // this thread.
            if (detectDataCallback != null) {
                detectDataCallback.onDetectDataStop();
                detectDataCallback.onDetectDataRelease();
            }
        }
    }

    /**
     * One ring slot, holding the last frame pushed into it. It is overwritten when the writer
     * wraps around.
     */
    public static class CameraDetectDataMessage {
        public ByteBuffer data;
        public int width;
        public int height;
        public int orientation;

        CameraDetectDataMessage() {
        }
    }

}
