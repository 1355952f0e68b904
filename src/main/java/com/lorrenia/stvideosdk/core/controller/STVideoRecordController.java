/*
 * Renders OpenGL textures into a video encoder's input surface on a dedicated HandlerThread. Every
 * public recording call except pause and resume posts a message to EncodeHandler, which runs the
 * matching handle method on that thread in posting order, so the renderer, EGL surface and encoder
 * are driven from one thread. The expected sequence is setupRecord, startRecord, repeated
 * encodeAFrame, stopRecord, finishRecord and finally release. Three volatile flags are set on the
 * encoder thread and read by the producer thread to decide whether a frame is posted at all. Frame
 * timestamps are divided by the chosen speed and must strictly increase, or the frame is dropped.
 */
package com.lorrenia.stvideosdk.core.controller;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lorrenia.stvideosdk.core.common.IVideoEncodeCallback;
import com.lorrenia.stvideosdk.core.common.IVideoErrorCallback;
import com.lorrenia.stvideosdk.core.encoder.VideoRecordEncoder;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.opengl.EGLCoreWrapper;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.SurfaceRender;
import com.lorrenia.stvideosdk.core.opengl.WatermarkRender;
import com.lorrenia.stvideosdk.core.utils.MediaUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class STVideoRecordController {

    private static final String TAG = STVideoRecordController.class.getSimpleName();

    private IVideoErrorCallback mEncoderErrorCallback;
    private IVideoEncodeCallback mEncodeCallback;

    private final Handler mHandler;
    private final HandlerThread mHandlerThread;

    /**
     * Blocks setRecordSpeed while true, so one recording uses a single speed divisor.
     */
    private volatile boolean isStartRecord = false;
    /**
     * Cleared by pause, stop and finish, and set by resume and a successful start; it is checked
     * both before posting a frame and again when the frame is handled.
     */
    private volatile boolean isEnableEncode = false;
    /**
     * Set only after the encoder and its EGL surface are ready, so encodeAFrame posts nothing
     * before a successful start.
     */
    private volatile boolean isEncoderInitSuccess = false;

    private EGLCoreWrapper mEGLCoreWrapper;
    private SurfaceRender mSurfaceRender;
    private WatermarkRender mWatermarkRender;
    /**
     * Raised by each setup and cleared by the first frame handled afterwards, so crop coordinates
     * come from that frame's texture size.
     */
    private volatile boolean isNeedUpdateCoordinates = false;
    private VideoRecordEncoder mVideoEncoderCore;
    private String recordingPath;

    /**
     * Stays -1 until a setup message has been handled, and startRecord passes these values to the
     * encoder as they are.
     */
    private int mVideoWidth = -1;
    private int mVideoHeight = -1;
    private int mBitrate;
    private float mRecordSpeed = 1f;
    /**
     * Scaled timestamp of the last encoded frame; -1 means no frame yet in this recording.
     */
    private long mLastEncodeTimeMs = -1;
    private int encodeFrameCount;

    // message handler
    private static final int MSG_QUIT = 0;
    private static final int MSG_PREPARE_ENCODER = 1;
    private static final int MSG_START_RECORDING = 2;
    private static final int MSG_STOP_RECORDING = 3;
    private static final int MSG_FINISH_RECORDING = 4;
    private static final int MSG_FRAME_AVAILABLE = 5;

    /**
     * The given context is handed to the EGL wrapper, and the handler is bound to the new thread's
     * looper, so every posted message runs on that thread.
     */
    public STVideoRecordController(EGLContext eglContext) {
        mEGLCoreWrapper = new EGLCoreWrapper(eglContext);

        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new EncodeHandler(this, mHandlerThread.getLooper());
    }

    /**
     * 设置视频录制异常回调监听
     *
     * @param videoRecorderErrorCallback
     */
    public void setVideoErrorCallback(IVideoErrorCallback videoRecorderErrorCallback) {
        mEncoderErrorCallback = videoRecorderErrorCallback;
    }

    /**
     * 设置视频录制回调监听
     *
     * @param videoEncodeCallback
     */
    public void setVideoEncodeCallback(IVideoEncodeCallback videoEncodeCallback) {
        mEncodeCallback = videoEncodeCallback;
    }

    /**
     * 设置录制的视频播放速度
     *
     * @param speedMode
     */
    public void setRecordSpeed(int speedMode) {
        // isStartRecord is set only when the start message is handled, so a call made right after
        // startRecord can still change the speed.
        if (isStartRecord) {
            return;
        }

        // The speed divides capture time: mode 11 gives 2.0, so a frame at 3000 ms is stamped 1500
        // ms; mode 21 gives 0.5, so it is stamped 6000 ms. Any other mode gives 1.0.
        switch (speedMode) {
            case 11:
                mRecordSpeed = 2.0f;
                break;
            case 12:
                mRecordSpeed = 3.0f;
                break;
            case 21:
                mRecordSpeed = 0.5f;
                break;
            case 22:
                mRecordSpeed = 0.33f;
                break;
            default:
                mRecordSpeed = 1.0f;
                break;
        }
    }

    /**
     * 设置水印
     *
     * @param watermarkBitmap
     * @param watermarkRegion
     */
    public void setWatermark(Bitmap watermarkBitmap, Rect watermarkRegion) {
        // A null bitmap or region leaves any earlier watermark in place.
        if (watermarkBitmap == null || watermarkRegion == null) {
            return;
        }

        if (mWatermarkRender == null) {
            mWatermarkRender = new WatermarkRender();
        }
        mWatermarkRender.setWatermark(watermarkBitmap, watermarkRegion);
    }

    public void setupRecord(int width, int height, int bitrate) {
        // Width, height and bitrate travel as one message object, so they reach the encoder thread
        // together.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_PREPARE_ENCODER, new EncoderConfig(width, height, bitrate)));
    }

    // call in encoder thread
    private void handleSetupRecord(int width, int height, int bitrate) {
        // A new renderer is made on each setup; setupRecord has to be posted before startRecord
        // because the start reads the size and bitrate stored here.
        mSurfaceRender = new SurfaceRender();

        mVideoWidth = width;
        mVideoHeight = height;
        mBitrate = bitrate;

        isNeedUpdateCoordinates = true;
    }

    public void startRecord(String path) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORDING, path));
    }

    private void handleStartRecord(String path) {
        // Each start builds a new encoder from the most recent setup values.
        mVideoEncoderCore = new VideoRecordEncoder(mVideoWidth, mVideoHeight, mBitrate);
        mVideoEncoderCore.setVideoErrorCallback(mEncoderErrorCallback);

        // Any failure while starting is collected into one exception, so the surface step is
        // skipped and the error callback gets code 4098.
        STVideoException exception = null;
        try {
            mVideoEncoderCore.setup();
            mVideoEncoderCore.startRecord(path);
            // Stored only after the encoder has started; stop later checks the file at this path.
            recordingPath = path;
        } catch (IOException e) {
            exception = new STVideoException("Video encoder setup error because of io exception!", e);
        } catch (InterruptedException e) {
            exception = new STVideoException("Video encoder setup error because of interrupted exception!", e);
        } catch (Exception e) {
            exception = new STVideoException("Video encoder setup error because of unknown exception!", e);
        }

        if (exception == null) {
            try {
                // The encoder's input surface becomes the EGL window surface and is made current
                // on this thread, so later draws land in the encoder.
                mEGLCoreWrapper.createSurface(mVideoEncoderCore.getInputSurface());
                mEGLCoreWrapper.makeCurrent();
            } catch (Exception e) {
                exception = new STVideoException("Video encoder setup error when create input surface!", e);
            }
        }

        if (exception != null) {
            if (mEncoderErrorCallback != null) {
                mEncoderErrorCallback.onVideoError(4098, exception);
            }
        } else {
            // -1 makes the first frame of this recording take timestamp 1, and the zero count
            // restarts the FPS figure.
            mLastEncodeTimeMs = -1;
            encodeFrameCount = 0;
            isStartRecord = true;
            isEnableEncode = true;
            isEncoderInitSuccess = true;

            if (mEncodeCallback != null) {
                mEncodeCallback.startEncode();
            }
        }
    }

    public void stopRecord() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_RECORDING));
    }

    private void handleStopRecord() {
        // Flags drop first, so no new frames are posted and frames already queued are skipped in
        // handleEncodeAFrame.
        isEnableEncode = false;
        isStartRecord = false;
        isEncoderInitSuccess = false;

        // Exceptions from stopping or releasing are printed and swallowed, so the file check and
        // stopEncode still run.
        try {
            if (mVideoEncoderCore != null) {
                mVideoEncoderCore.stopRecord();
                mVideoEncoderCore.release();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        // 检查录制文件是否有效
        if (!TextUtils.isEmpty(recordingPath)) {
            boolean isValid = MediaUtils.checkMp4BoxValid(recordingPath);

            String errorMsg = null;
            if (mVideoEncoderCore != null) {
                errorMsg = mVideoEncoderCore.exceptionMsg();
            }

            // encodeException is sent when the file check fails or the encoder reports a non-empty
            // message, with the check result as its first argument.
            if (!isValid || !TextUtils.isEmpty(errorMsg)) {
                if (mEncodeCallback != null) {
                    mEncodeCallback.encodeException(isValid, errorMsg);
                }
            }
        }

        if (mEncodeCallback != null) {
            mEncodeCallback.stopEncode();
        }
        // The next startRecord builds a fresh encoder.
        mVideoEncoderCore = null;
    }

    public void pauseRecord() {
        // Only skips frames; timestamps are not shifted, so the paused time remains as a gap
        // unless the caller's timeMillis leaves it out.
        isEnableEncode = false;
    }

    public void resumeRecord() {
        isEnableEncode = true;
    }

    public void finishRecord() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISH_RECORDING));
    }

    // call in encoder thread
    public void handleFinishRecord() {
        isEnableEncode = false;

        if (mSurfaceRender != null) {
            mSurfaceRender.release();
        }

        if (mWatermarkRender != null) {
            mWatermarkRender.release();
        }
    }

    public void release() {
        // The quit message waits behind messages already queued, so earlier work finishes before
        // the EGL wrapper is released and the looper stops.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
    }

    private void handleRelease() {
        mEGLCoreWrapper.release();
    }

    /**
     * Runs on the producer thread: the frame is dropped unless recording started and is not
     * paused. With speed 0.5, a frame at 400 ms is posted with timestamp 800.
     */
    public void encodeAFrame(int textureID, int width, int height, long timeMillis) {
        if (!isEncoderInitSuccess) {
            return;
        }

        if (!isEnableEncode) {
            return;
        }

        long delayTimeMs = (long) (timeMillis / mRecordSpeed);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE,
                new FrameArg(textureID, width, height, delayTimeMs)));
    }

    public float getEncoderAvgFPS() {
        // Frames times 1000 over the last timestamp, with a floor of 1000 ms: 45 frames at 1500 ms
        // give 30, 10 frames at 400 ms give 10, and before any frame the result is 0.
        return (encodeFrameCount * 1000f) / (mLastEncodeTimeMs < 1000 ? 1000 : mLastEncodeTimeMs);
    }

    private void handleEncodeAFrame(FrameArg frameArg) {
        // Checked again because pause or stop may happen after the frame was posted.
        if (!isEnableEncode) {
            return;
        }

        if (isNeedUpdateCoordinates) {
            // Computed from the first frame after setup; later texture size changes do not update
            // the crop.
            float[] textureCoords = GLCoordsHelper.getCenterCroppedTextureCoordinates(
                    frameArg.textureWidth, frameArg.textureHeight, mVideoWidth, mVideoHeight);
            mSurfaceRender.updateTextureCoordinates(textureCoords);
            isNeedUpdateCoordinates = false;
        }

        // Non-increasing timestamps are dropped: after 500, a frame stamped 500 is skipped. Before
        // any frame the bound is -1, so every timestamp of zero or more passes.
        if (frameArg.encodeTimestamp <= mLastEncodeTimeMs) {
            return;
        }
        mSurfaceRender.drawFrame(frameArg.textureId, mVideoWidth, mVideoHeight);

        if (mWatermarkRender != null) {
            mWatermarkRender.draw(mVideoWidth, mVideoHeight);
        }

        // Only the first frame is moved: a first frame at 5000 ms becomes 1, while a next frame at
        // 5033 ms keeps 5033.
        if (mLastEncodeTimeMs < 0) {
            // 第一帧时间戳设为1ms
            frameArg.encodeTimestamp = 1;
        }

        encodeFrameCount += 1;
        mLastEncodeTimeMs = frameArg.encodeTimestamp;
        // Milliseconds become nanoseconds for the EGL presentation time, so 1 ms becomes
        // 1,000,000.
        mEGLCoreWrapper.setPresentationTime(frameArg.encodeTimestamp * 1000 * 1000);
        mEGLCoreWrapper.swapBuffers();
        // Swapping hands the drawn frame to the encoder surface, and draining with false collects
        // the output that is ready without ending the stream.
        mVideoEncoderCore.drainEncoder(false);
    }

    private static class EncoderConfig {

        public int width;
        public int height;
        public int bitRate;

        public EncoderConfig(int width, int height, int bitRate) {
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
        }
    }

    private static class FrameArg {

        public int textureId;
        public int textureWidth;
        public int textureHeight;
        /**
         * Not final, because the first frame's timestamp is overwritten to 1.
         */
        public long encodeTimestamp;

        public FrameArg(int textureId, int textureWidth, int textureHeight, long encodeTimestamp) {
            this.textureId = textureId;
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
            this.encodeTimestamp = encodeTimestamp;
        }
    }

    private static class EncodeHandler extends Handler {

        /**
         * A weak reference, so a queued message does not keep the controller alive; once it has
         * been collected, messages are ignored.
         */
        private WeakReference<STVideoRecordController> mWeakRef;

        public EncodeHandler(STVideoRecordController encoder, Looper looper) {
            super(looper);
            mWeakRef = new WeakReference<>(encoder);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;

            STVideoRecordController encoder = mWeakRef.get();
            if (encoder == null) {
                return;
            }

            switch (what) {
                case MSG_QUIT:
                    encoder.handleRelease();
                    // Quitting the looper after release means messages posted later are not
                    // handled.
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                case MSG_PREPARE_ENCODER:
                    EncoderConfig encoderConfig = (EncoderConfig) obj;
                    encoder.handleSetupRecord(encoderConfig.width, encoderConfig.height, encoderConfig.bitRate);
                    break;
                case MSG_START_RECORDING:
                    String path = (String) obj;
                    encoder.handleStartRecord(path);
                    break;
                case MSG_STOP_RECORDING:
                    encoder.handleStopRecord();
                    break;
                case MSG_FINISH_RECORDING:
                    encoder.handleFinishRecord();
                    break;
                case MSG_FRAME_AVAILABLE:
                    FrameArg frameArg = (FrameArg) obj;
                    encoder.handleEncodeAFrame(frameArg);
                    break;
                default:
                    break;
            }
        }
    }
}
