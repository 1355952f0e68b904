/*
 * Runs video encoding on its own HandlerThread. Each public call posts a message, and
 * EncodeHandler runs the matching handle method on that thread, so all GL drawing and encoder
 * calls happen there. setupEncoder must come first: it sets up the supplied encoder, binds an EGL
 * window surface to the encoder's input surface and marks the encoder ready. startEncode then lets
 * encodeAFrame post frames; each frame is drawn center-cropped into that surface, stamped, swapped
 * and passed to the encoder with remapped face rectangles. stopEncode releases the encoder, and
 * release also tears down EGL and ends the thread.
 */
package com.lorrenia.stvideosdk.core.controller;

import android.graphics.Rect;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import com.lorrenia.stvideosdk.core.common.VideoEvent;
import com.lorrenia.stvideosdk.core.encoder.EncoderConfig;
import com.lorrenia.stvideosdk.core.encoder.IEncodeTimeCallback;
import com.lorrenia.stvideosdk.core.encoder.IVideoEncoder;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.opengl.EGLCoreWrapper;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.SurfaceRender;
import com.lorrenia.stvideosdk.core.utils.FPSMonitor;
import com.lorrenia.stvideosdk.core.utils.FrameRateMonitor;
import com.lorrenia.stvideosdk.core.utils.StatusConst;
import com.lorrenia.stvideosdk.core.utils.StatusMonitor;

import java.lang.ref.WeakReference;

/**
 * STLiveEncoderController
 * 视频编码调度器
 */
public class STLiveEncoderController implements IEncoderController {

    //encodeAFrame 参数
    private static class FrameArg {
        public int textureId;
        public int textureWidth;
        public int textureHeight;
        public int faceNum;
        /**
         * The same array is passed to the face-rectangle coordinate conversion and then to the
         * encoder.
         */
        public Rect[] faceRectArray;
        /**
         * In milliseconds; multiplied by 1,000,000 for the EGL presentation time, so 33 becomes
         * 33,000,000 ns.
         */
        public long encodeTimestamp;

        public FrameArg(int textureId, int textureWidth, int textureHeight, int faceNum, Rect[] faceRectArray, long encodeTimestamp) {
            this.textureId = textureId;
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
            this.faceNum = faceNum;
            this.faceRectArray = faceRectArray;
            this.encodeTimestamp = encodeTimestamp;
        }
    }

    /**
     * Initial cap for FrameRateMonitor until setMaxFrameRate changes it.
     */
    private static final int DEFAULT_MAX_FPS = 30;
    private static final String TAG = "STLiveEncoderController";
    /**
     * Message codes dispatched by EncodeHandler; MSG_FRAME_AVAILABLE is also the key used to drop
     * queued frames.
     */
    private static final int MSG_FRAME_AVAILABLE = 1;
    private static final int MSG_SETUP_ENCODER = 2;
    private static final int MSG_START_ENCODE = 3;
    private static final int MSG_STOP_ENCODE = 4;
    private static final int MSG_HOT_CONFIG = 5;
    /**
     * Handled by releasing resources and quitting the looper, so messages still queued behind it
     * are discarded.
     */
    private static final int MSG_QUIT = 0;
    private static final int MSG_SET_MAX_FPS = 6;
    private static final int MSG_FORCE_GEN_KEY_FRAME = 7;

    /**
     * Volatile because encodeAFrame reads it on the caller thread while the handlers write it on
     * the encode thread; while false, frames are dropped before any message is posted.
     */
    private volatile boolean isEnableEncode = false;
    /**
     * Becomes true only when setup finishes without an exception, and gates start, hot config and
     * key-frame requests.
     */
    private volatile boolean isEncoderReady = false;
    /**
     * Toggled from any thread and read once per frame, both for the drawn texture and for the face
     * rectangles.
     */
    private volatile boolean isFrontCameraMirror = false;

    private EGLCoreWrapper mEGLCoreWrapper;
    private SurfaceRender mSurfaceRender;
    private FPSMonitor mFPSMonitor = new FPSMonitor();
    private FrameRateMonitor mFrameRateMonitor;
    private IEncodeTimeCallback mEncodeTimeCallback;
    private StatusMonitor mStatusMonitor = new StatusMonitor(TAG);

    private IVideoEventCallback mVideoEventCallback = null;

    /**
     * handleSetupEncoder dereferences this, so setCustomEncoder must be called before
     * setupEncoder.
     */
    private IVideoEncoder mVideoEncoderCore;
    /**
     * Assigned only after a successful setup or hot config; its width and height size every drawn
     * frame.
     */
    private EncoderConfig mEncoderConfig;

    private final HandlerThread mHandlerThread;
    private final Handler mHandler;

    /**
     * The thread starts here. The EGL wrapper shares the given context, so textures from the
     * caller's GL context can be sampled on the encode thread.
     */
    public STLiveEncoderController(EGLContext sharedEGLContext) {
        mEGLCoreWrapper = new EGLCoreWrapper(sharedEGLContext);
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new EncodeHandler(this, mHandlerThread.getLooper());
        mFrameRateMonitor = new FrameRateMonitor(DEFAULT_MAX_FPS);
    }

    @Override
    public void setVideoEventCallback(IVideoEventCallback callback) {
        mVideoEventCallback = callback;
    }

    public void setEncodeTimeCallback(IEncodeTimeCallback callback) {
        mEncodeTimeCallback = callback;
    }

    public void setCustomEncoder(IVideoEncoder encoderCore) {
        mVideoEncoderCore = encoderCore;
    }

    public void setupEncoder(EncoderConfig config) {
        checkEncoderState();
        // The config travels as msg.obj and is applied on the encode thread.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SETUP_ENCODER, config));
    }

    /**
     * The order matters: the encoder must be set up before its input surface exists for EGL, and
     * makeCurrent must run on this thread so later draws land there. On STVideoException the ready
     * flag stays false, so startEncode has no effect.
     */
    public void handleSetupEncoder(EncoderConfig config) {
        try {
            mSurfaceRender = new SurfaceRender();
            mVideoEncoderCore.setupEncoder(config);
            mEGLCoreWrapper.createSurface(mVideoEncoderCore.getInputSurface());
            //在编码线程上 make current
            mEGLCoreWrapper.makeCurrent();
            mFrameRateMonitor.reset();
            mEncoderConfig = config;
            isEncoderReady = true;
        } catch (STVideoException e) {
            e.printStackTrace();
        }
    }

    public void hotConfigEncoder(EncoderConfig config) {
        checkEncoderState();
        mHandler.sendMessage(mHandler.obtainMessage(MSG_HOT_CONFIG, config));
    }

    private void handleHotConfigEncoder(EncoderConfig config) {
        // Ignored until setup has succeeded.
        if (isEncoderReady) {
            try {
                // A non-null result means the encoder replaced its input surface, so EGL is
                // rebound to it; null keeps the current surface.
                Surface newSurface = mVideoEncoderCore.hotConfigEncoder(config);
                mEncoderConfig = config;
                if (newSurface != null) {
                    mEGLCoreWrapper.createSurface(newSurface);
                    mEGLCoreWrapper.makeCurrent();
                }
            } catch (STVideoException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setMaxFrameRate(int frameRate) {
        // The rate travels in arg1; arg2 is unused.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_MAX_FPS, frameRate, -1));
    }

    private void handleSetMaxFrameRate(int frameRate) {
        mFrameRateMonitor.setFrameRate(frameRate);
    }

    //原地切换, 不需要校验状态
    public boolean switchFrontCameraMirror() {
        isFrontCameraMirror = !isFrontCameraMirror;
        return true;
    }

    public void forceGenKeyFrame() {
        // Checked here to avoid posting needlessly, and again in the handler because a stop may
        // run in between.
        if (isEncoderReady) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_FORCE_GEN_KEY_FRAME));
        }
    }

    private void handleForceGenKeyFrame() {
        if (!isEncoderReady) {
            return;
        }
        mVideoEncoderCore.forceGenKeyFrame();
    }

    @Override
    public void startEncode() {
        checkEncoderState();
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_ENCODE));
    }

    private void handleStartLive() {
        if (!isEncoderReady) {
            return;
        }
        // Frames sent before this runs were already dropped by encodeAFrame, because this flag was
        // false.
        isEnableEncode = true;
    }

    @Override
    public void stopEncode() {
        checkEncoderState();
        // Pending hot configs and frames are discarded so they cannot run after the stop message
        // releases the encoder.
        mHandler.removeMessages(MSG_HOT_CONFIG);
        mHandler.removeMessages(MSG_FRAME_AVAILABLE);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_ENCODE));
    }

    /**
     * Clears the ready flag, so setupEncoder is needed again before startEncode works; the
     * renderer and EGL surface remain until release.
     */
    private void handleStopLive() {
        isEnableEncode = false;
        isEncoderReady = false;
        if (mVideoEncoderCore != null) {
            mVideoEncoderCore.release();
        }
    }

    @Override
    public void encodeAFrame(int textureId, int textureWidth, int textureHeight, int faceNum, Rect[] faceRectArray, long encodeTimestamp) {
        // Checked on the caller thread so no message is created while encoding is off.
        if (!isEnableEncode) {
            return;
        }
        // Keeps only the newest frame queued. If the encode thread lags, older unhandled frames
        // are dropped instead of building a backlog.
        mHandler.removeMessages(MSG_FRAME_AVAILABLE);
        // These status markers record how far a frame has progressed, which getCurrentStatus
        // reports.
        mStatusMonitor.setStatus(StatusConst.LIVE_ENCODE_SEND_ENCODE_MSG);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE,
                new FrameArg(textureId, textureWidth, textureHeight, faceNum, faceRectArray, encodeTimestamp)));
    }

    private void handleEncodeAFrame(FrameArg frameArg) {
        mStatusMonitor.setStatus(StatusConst.LIVE_ENCODE_RECEIVE_ENCODE_MSG);
        // Checked again because a stop may have run after the frame was posted; FrameRateMonitor
        // decides whether this frame exceeds the max rate.
        if (!isEnableEncode || mFrameRateMonitor.isNeedSkip()) {
            mStatusMonitor.setStatus(StatusConst.LIVE_ENCODE_HANDLE_ENCODE_MSG_END);
            return;
        }

        // Counts only frames that pass the skip check, which feeds the rate limiting.
        mFrameRateMonitor.frameIncrease();

        //编码绘制
        mSurfaceRender.updateTextureCoordinates(GLCoordsHelper.getCenterCroppedTextureCoordinates(frameArg.textureWidth,
                frameArg.textureHeight, mEncoderConfig.getWidth(), mEncoderConfig.getHeight(), isFrontCameraMirror, false, true));
        // The coordinates set just above crop the source to the encoder's aspect ratio and apply
        // the mirror flag; the draw then fills the whole encoder frame.
        mSurfaceRender.drawFrame(frameArg.textureId, mEncoderConfig.getWidth(), mEncoderConfig.getHeight());
        //设置时间戳单位是纳秒
        mEGLCoreWrapper.setPresentationTime(frameArg.encodeTimestamp * 1000 * 1000L);

        //交换buffer
        mEGLCoreWrapper.swapBuffers();
        // Counted after the swap, so getEncodeFPS reflects frames handed to the encoder surface.
        mFPSMonitor.frameIncrease();

        mStatusMonitor.setStatus(StatusConst.LIVE_ENCODE_BEFORE_NOTIFY_LIVE_PUSH);

        //编码输入, 转换人脸框坐标
        GLCoordsHelper.convertFaceRectCoordinateFormCenterCroppedCoordinates(frameArg.textureWidth,
                frameArg.textureHeight, mEncoderConfig.getWidth(), mEncoderConfig.getHeight(),
                frameArg.faceRectArray, isFrontCameraMirror, false);
        // The face rectangles were converted with the same crop and mirror as the draw, so they
        // line up with the encoded pixels; the timestamp stays in milliseconds here.
        mVideoEncoderCore.onFrameAvailable(false, mEncoderConfig.getWidth(), mEncoderConfig.getHeight(),
                frameArg.faceNum, frameArg.faceRectArray, frameArg.encodeTimestamp);

        mStatusMonitor.setStatus(StatusConst.LIVE_ENCODE_AFTER_NOTIFY_LIVE_PUSH);
        mStatusMonitor.setStatus(StatusConst.LIVE_ENCODE_HANDLE_ENCODE_MSG_END);
    }

    @Override
    public float getEncodeFPS() {
        // Read on the caller thread while the monitor is updated on the encode thread.
        return mFPSMonitor.getFPS();
    }

    @Override
    public int getCurrentStatus() {
        return mStatusMonitor.getStatus();
    }

    public void release() {
        // Queued behind pending messages, so earlier requests still run before teardown.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
    }

    private void handleRelease() {
        isEnableEncode = false;
        if (mVideoEventCallback != null) {
            mVideoEventCallback.onVideoEvent(new VideoEvent(10001, 0));
        }
        // Null when setupEncoder never ran.
        if (mSurfaceRender != null) {
            mSurfaceRender.release();
        }
        mEGLCoreWrapper.release();
        // The ready flag is false after handleStopLive has already released the encoder, so the
        // encoder is not released twice.
        if (isEncoderReady && mVideoEncoderCore != null) {
            isEncoderReady = false;
            mVideoEncoderCore.release();
        }
    }

    /**
     * Prefers the caller-supplied clock and falls back to wall-clock milliseconds.
     */
    private long getEncodeTimestampMs() {
        if (mEncodeTimeCallback != null) {
            return mEncodeTimeCallback.getTimestampMillis();
        } else {
            return System.currentTimeMillis();
        }
    }

    private void checkEncoderState() {
    }

    /**
     * Holds the controller weakly so queued messages do not keep it alive; once it has been
     * collected, messages are ignored.
     */
    private static class EncodeHandler extends Handler {

        //weak self
        private WeakReference<STLiveEncoderController> mWeakRef;

        public EncodeHandler(STLiveEncoderController encoderController, Looper lp) {
            super(lp);
            mWeakRef = new WeakReference<STLiveEncoderController>(encoderController);
        }

        @Override
        public void handleMessage(final Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            STLiveEncoderController controller = mWeakRef.get();
            if (controller == null) {
                return;
            }
            switch (what) {
                case MSG_FRAME_AVAILABLE:
                    // Each cast relies on the posting method having stored the matching object
                    // type for that message code.
                    controller.handleEncodeAFrame((FrameArg) obj);
                    break;
                case MSG_SETUP_ENCODER:
                    controller.handleSetupEncoder((EncoderConfig) obj);
                    break;
                case MSG_HOT_CONFIG:
                    controller.handleHotConfigEncoder((EncoderConfig) obj);
                    break;
                case MSG_FORCE_GEN_KEY_FRAME:
                    controller.handleForceGenKeyFrame();
                    break;
                case MSG_START_ENCODE:
                    controller.handleStartLive();
                    break;
                case MSG_STOP_ENCODE:
                    controller.handleStopLive();
                    break;
                case MSG_SET_MAX_FPS:
                    controller.handleSetMaxFrameRate(msg.arg1);
                    break;
                case MSG_QUIT:
                    controller.handleRelease();
                    // Quitting this thread's looper ends the HandlerThread, and later sends are
                    // not delivered.
                    Looper lp = Looper.myLooper();
                    if (lp != null) {
                        lp.quit();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
