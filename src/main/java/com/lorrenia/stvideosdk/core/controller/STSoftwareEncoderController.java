/*
 * Turns OpenGL textures into YUV frames on a dedicated HandlerThread and passes them to an
 * IVideoYUVEncoder. Public methods only post messages, and EncodeHandler runs the matching handle*
 * method on that thread, so work runs in the order it was posted and all GL calls stay on the
 * thread whose EGL context was made current in handleSetupEncoder. For each frame the controller
 * applies a frame-rate gate and draws the texture, center-cropped, into a frame buffer of the
 * setup size. It then converts that frame buffer to YUV in a reused direct buffer and hands the
 * frame, with its face rects and timestamp, to the encoder. handleEncodeAFrame uses objects that
 * handleSetupEncoder creates, so setupEncoder must be posted before frames are sent, and release
 * ends the thread after freeing GL and encoder resources.
 */
package com.lorrenia.stvideosdk.core.controller;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import com.lorrenia.stvideosdk.core.common.VideoEvent;
import com.lorrenia.stvideosdk.core.common.VideoYUVFrame;
import com.lorrenia.stvideosdk.core.encoder.ColorFormatConverter;
import com.lorrenia.stvideosdk.core.encoder.EncoderConfig;
import com.lorrenia.stvideosdk.core.encoder.IEncodeTimeCallback;
import com.lorrenia.stvideosdk.core.encoder.IVideoYUVEncoder;
import com.lorrenia.stvideosdk.core.opengl.EGLCoreWrapper;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.STFrameBuffer;
import com.lorrenia.stvideosdk.core.opengl.TextureDrawer;
import com.lorrenia.stvideosdk.core.utils.FPSMonitor;
import com.lorrenia.stvideosdk.core.utils.FrameRateMonitor;
import com.lorrenia.stvideosdk.core.utils.StatusConst;
import com.lorrenia.stvideosdk.core.utils.StatusMonitor;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class STSoftwareEncoderController implements IEncoderController{
    private static final String TAG = "STSoftwareEncoderController";
    /**
     * Message codes dispatched by EncodeHandler; all of them run on one looper, so they are
     * handled strictly in the order they were posted.
     */
    private static final int MSG_QUIT = 0;
    private static final int MSG_FRAME_AVAILABLE = 1;
    private static final int MSG_SETUP_ENCODER = 2;
    private static final int MSG_START_ENCODE = 3;
    private static final int MSG_STOP_ENCODE = 4;
    private static final int MSG_SET_MAX_FPS = 5;
    private static final int MSG_HOT_CONFIG = 6;
    private static final int MSG_FORCE_GEN_KEY_FRAME = 7;
    private static final int MSG_UPDATE_YUV_FORMAT = 8; //used for change yuv format in the encoder

    /**
     * Initial limit for mFrameRateMonitor until a MSG_SET_MAX_FPS message replaces it.
     */
    private static final int DEFAULT_MAX_FPS = 30; // default max fps

    private EGLCoreWrapper mEGLCoreWrapper; // OpenGL Context Wrapper

    private final HandlerThread mHandlerThread;
    private final Handler mHandler;

    /**
     * Holds a single RGBA image whose surface backs the EGL window surface so the context can be
     * made current; this class never acquires images from it.
     */
    private ImageReader mImageReader = null;

    private Surface mSubEngineSurface = null;

    /**
     * Fixed at setup and used for the frame buffer and the crop; hot configs leave it unchanged
     * and only replace mOutputDataEncoderConfig.
     */
    private EncoderConfig mEncoderConfig;// 输入数据的宽高

    private STFrameBuffer mEncodeFrameBuffer; // 缩放用的帧缓冲区
    private TextureDrawer mSurfaceDrawer; // 上屏用的绘制器
    private ColorFormatConverter mColorFormatConverter; // 色彩格式转换器
    /**
     * Set at setup so the first handled frame initializes the frame buffer and drawer and computes
     * crop coordinates from that frame's texture size; cleared after that single computation.
     */
    private volatile boolean isUpdateCoordinates = false;

    private IVideoYUVEncoder mVideoYUVEncoder; // yuv编码器
    /**
     * Starts as the same object as mEncoderConfig; it decides the YUV buffer size and the size
     * handed to the converter and to VideoYUVFrame.
     */
    private EncoderConfig mOutputDataEncoderConfig;// yuv输出数据的宽高
    private ByteBuffer mYUVDataBuffer; // yuv输出buffer
    /**
     * Only grows: the buffer is reallocated when a larger size is needed and reused otherwise.
     */
    private int mYUVDataBufferCapacity = 0; //yuv data buffer allocate buffer size
    private int mYUVDataSize = 0; // yuv data real size
    private VideoYUVFrame mVideoYUVFrame; // yuv frame

    /**
     * Volatile because encodeAFrame reads it on the caller thread while the handler thread writes
     * it.
     */
    private volatile boolean isEnableEncode = false;

    private FPSMonitor mFPSMonitor = new FPSMonitor();
    private FrameRateMonitor mFrameRateMonitor;

    private StatusMonitor mStatusMonitor = new StatusMonitor(TAG);

    private IEncodeTimeCallback mEncodeTimeCallback;

    private IVideoEventCallback mVideoEventCallback = null;

    /**
     * Written on the handler thread and consumed by the next handled frame, where the converter is
     * rebuilt with the GL context current.
     */
    private volatile boolean isYUVFormatChanged = false; // just change yuv format

    private int mYUVFormatType = 1;
    private int mYUVBTStandard = 0;

    /**
     * Keeps only a weak reference so queued messages do not hold the controller alive; once it is
     * collected, messages are silently dropped.
     */
    private static class EncodeHandler extends Handler {
        private WeakReference<STSoftwareEncoderController> mWeakRef;

        public EncodeHandler(STSoftwareEncoderController controller, Looper looper) {
            super(looper);
            mWeakRef = new WeakReference<STSoftwareEncoderController>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            STSoftwareEncoderController controller = mWeakRef.get();

            if (controller != null) {
                switch (what) {
                    // Frees resources first, then quits the looper so the HandlerThread ends;
                    // messages still queued after this one are never handled.
                    case MSG_QUIT:
                        controller.handleRelease();

                        Looper myLooper = Looper.myLooper();
                        if (myLooper != null) {
                            myLooper.quit();
                        }

                        break;

                    case MSG_SETUP_ENCODER:
                        controller.handleSetupEncoder((EncoderConfig) obj);
                        break;

                    // Checked again here because a stop message may have been handled between
                    // posting this frame and handling it.
                    case MSG_FRAME_AVAILABLE:
                        if (controller.isEnableEncode) {
                            controller.handleEncodeAFrame((FrameArg) obj);
                        }
                        break;

                    case MSG_START_ENCODE:
                        controller.handleStartEncode();
                        break;

                    case MSG_SET_MAX_FPS:
                        controller.handleSetMaxFrameRate(msg.arg1);
                        break;

                    case MSG_STOP_ENCODE:
                        controller.handleStopEncode();
                        break;

                    case MSG_HOT_CONFIG:
                        if (controller.isEnableEncode) {
                            controller.handleHotConfigEncoder((EncoderConfig) obj);
                        }
                        break;

                    case MSG_FORCE_GEN_KEY_FRAME:
                        if (controller.isEnableEncode) {
                            controller.handleForceGenKeyFrame();
                        }
                        break;
                    case MSG_UPDATE_YUV_FORMAT:
                        controller.handleUpdateYUVFormatType(msg.arg1, msg.arg2);
                        break;
                }
            }
        }
    }

    /**
     * Starts the worker thread at once; the EGL surface is created later, on that thread, by
     * handleSetupEncoder.
     */
    public STSoftwareEncoderController(EGLContext eglContext) {
        mEGLCoreWrapper = new EGLCoreWrapper(eglContext);
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new EncodeHandler(this, mHandlerThread.getLooper());
        mFrameRateMonitor = new FrameRateMonitor(DEFAULT_MAX_FPS);
    }

    /**
     * Stored directly on the caller thread rather than posted; handleSetupEncoder reads the format
     * values, and encodeAFrame drops every frame while the encoder is null.
     */
    public void setVideoYUVEncoder(IVideoYUVEncoder videoYUVEncoder, int yUVFormatType, int yUVBTStandard) {
        mVideoYUVEncoder = videoYUVEncoder;
        mYUVFormatType = yUVFormatType;
        mYUVBTStandard = yUVBTStandard;
    }

    @Override
    public void setVideoEventCallback(IVideoEventCallback callback) {
        mVideoEventCallback = callback;
    }

    public void setupEncoder(EncoderConfig encoderConfig) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SETUP_ENCODER, encoderConfig));
    }

    /**
     * Reached through MSG_SETUP_ENCODER, so makeCurrent binds the context to the handler thread,
     * where every later GL call in this class runs.
     */
    public void handleSetupEncoder(EncoderConfig encoderConfig) {
        mImageReader = ImageReader.newInstance(encoderConfig.getWidth(), encoderConfig.getHeight(), PixelFormat.RGBA_8888, 1);
        mSubEngineSurface = mImageReader.getSurface();
        mEGLCoreWrapper.createSurface(mSubEngineSurface);
        mEGLCoreWrapper.makeCurrent();

        //some init
        mEncoderConfig = encoderConfig;
        // Both fields start as the same object; only a hot config makes them differ.
        mOutputDataEncoderConfig = encoderConfig;
        mEncodeFrameBuffer = new STFrameBuffer();
        mSurfaceDrawer = new TextureDrawer();
        isUpdateCoordinates = true;

        mColorFormatConverter = new ColorFormatConverter(mYUVFormatType, mYUVBTStandard);
        mColorFormatConverter.init();

        if (mVideoYUVEncoder != null) {
            mVideoYUVEncoder.setupEncoder(encoderConfig);
        }
    }

    /**
     * Compares against the current fields on the caller thread: with current (1, 0), a call with
     * (1, 0) posts nothing while (2, 0) posts an update.
     */
    public void updateYUVFormatType(int yUVFormatType, int yUVBTStandard) {
        if (yUVFormatType != mYUVFormatType || yUVBTStandard != mYUVBTStandard) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_YUV_FORMAT, yUVFormatType, yUVBTStandard));
        }
    }

    /**
     * Does no GL work here; it only records the values and raises the flag for the frame path.
     */
    public void handleUpdateYUVFormatType(int yUVFormatType, int yUVBTStandard) {
        mYUVFormatType = yUVFormatType;
        mYUVBTStandard = yUVBTStandard;
        isYUVFormatChanged = true;
    }

    public void setEncodeTimeCallback(IEncodeTimeCallback callback) {
        mEncodeTimeCallback = callback;
    }

    public void hotConfigEncoder(EncoderConfig encoderConfig) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_HOT_CONFIG, encoderConfig));
    }

    /**
     * Zero-area configs are ignored, for example 1280x0 gives a product of 0. Clearing
     * mVideoYUVFrame forces it to be rebuilt at the new size on the next frame, even when the
     * existing buffer is large enough to be reused.
     */
    private void handleHotConfigEncoder(EncoderConfig encoderConfig) {
        if (!isEnableEncode
                || mVideoYUVEncoder == null
                || encoderConfig == null || encoderConfig.getWidth() * encoderConfig.getHeight() <= 0) {
            return;
        }
        mOutputDataEncoderConfig = encoderConfig;
        mVideoYUVFrame = null;
        mVideoYUVEncoder.hotConfigEncoder(encoderConfig);
    }

    public void forceGenKeyFrame() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FORCE_GEN_KEY_FRAME));
    }

    private void handleForceGenKeyFrame() {
        if (mVideoYUVEncoder != null) {
            mVideoYUVEncoder.forceGenKeyFrame();
        }
    }

    @Override
    public void setMaxFrameRate(int maxFrameRate) {
        // Only arg1 carries the rate; arg2 is filled with -1 and not read by the handler.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_MAX_FPS, maxFrameRate, -1));
    }

    private void handleSetMaxFrameRate(int maxFrameRate) {
        mFrameRateMonitor.setFrameRate(maxFrameRate);
    }

    @Override
    public void startEncode() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_ENCODE));
    }

    private void handleStartEncode() {
        isEnableEncode = true;
    }

    @Override
    public void stopEncode() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_ENCODE));
    }

    private void handleStopEncode() {
        isEnableEncode = false;
    }

    @Override
    public void encodeAFrame(int textureId, int textureWidth, int textureHeight, int faceNum, Rect[] faceRectArray, long encodeTimestamp) {
        // Early check on the caller thread avoids queuing frames while encoding is off;
        // handleEncodeAFrame checks the flag again.
        if (!isEnableEncode || mVideoYUVEncoder == null) {
            return;
        }
        mStatusMonitor.setStatus(StatusConst.LIVE_ENCODE_SEND_ENCODE_MSG);
        FrameArg frameArg = new FrameArg(textureId, textureWidth, textureHeight,
                faceNum, faceRectArray, encodeTimestamp);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE, frameArg));
    }

    private void handleEncodeAFrame(FrameArg frameArg) {
        mStatusMonitor.setStatus(StatusConst.LIVE_ENCODE_RECEIVE_ENCODE_MSG);
        // The monitor decides whether this frame exceeds the max rate; only frames that pass are
        // counted and processed.
        if (isEnableEncode && !mFrameRateMonitor.isNeedSkip()) {
            mFrameRateMonitor.frameIncrease();

            if (isUpdateCoordinates) {
                // compute the texture coordinates
                mEncodeFrameBuffer.init(mEncoderConfig.getWidth(), mEncoderConfig.getHeight());
                mSurfaceDrawer.initInGLThread();
                float[] textureCoordinates = GLCoordsHelper.getCenterCroppedTextureCoordinates(frameArg.textureWidth,
                        frameArg.textureHeight,
                        mEncoderConfig.getWidth(),
                        mEncoderConfig.getHeight(),
                        false,
                        false,
                        true);
                mSurfaceDrawer.updateTextureCoordinates(textureCoordinates);
                isUpdateCoordinates = false;
            }

            //allocate buffer
            final int needYUVDataSize = mOutputDataEncoderConfig.getWidth()*mOutputDataEncoderConfig.getHeight()*3/2;
            mYUVDataSize = needYUVDataSize;
            if (mYUVDataBufferCapacity < needYUVDataSize) {
                mYUVDataBufferCapacity = needYUVDataSize;
                // The new frame wraps the new buffer, so the frame and the buffer are always
                // replaced together.
                mYUVDataBuffer = ByteBuffer.allocateDirect(needYUVDataSize).order(ByteOrder.LITTLE_ENDIAN);
                mVideoYUVFrame  = new VideoYUVFrame(mYUVDataBuffer, mOutputDataEncoderConfig.getWidth(),
                        mOutputDataEncoderConfig.getHeight());
            }
            // Covers a hot config that keeps the old buffer but cleared the frame object.
            if (mVideoYUVFrame == null) {
                mVideoYUVFrame = new VideoYUVFrame(mYUVDataBuffer, mOutputDataEncoderConfig.getWidth(),
                        mOutputDataEncoderConfig.getHeight());
            }

            // Renders the input texture into the frame buffer at the setup size, using the crop
            // coordinates computed earlier.
            mEncodeFrameBuffer.bindFrameBuffer();
            mSurfaceDrawer.drawFrame(frameArg.textureId, mEncoderConfig.getWidth(), mEncoderConfig.getHeight());
            mEncodeFrameBuffer.unbindFrameBuffer();

            // The converter is rebuilt here because this thread has the GL context current; the
            // old one is released first.
            if (isYUVFormatChanged) {
                mColorFormatConverter.release();
                mColorFormatConverter = new ColorFormatConverter(mYUVFormatType, mYUVBTStandard);
                mColorFormatConverter.init();
                isYUVFormatChanged = false;
            }

            // encode to color format
            mColorFormatConverter.process(mEncodeFrameBuffer.mOutputTextureId,
                    mOutputDataEncoderConfig.getWidth(),
                    mOutputDataEncoderConfig.getHeight(),
                    mYUVDataBuffer);

            mFPSMonitor.frameIncrease();
            mStatusMonitor.setStatus(StatusConst.LIVE_ENCODE_BEFORE_NOTIFY_LIVE_PUSH);

            // expose only the real yuv data size
            mYUVDataBuffer.limit(mYUVDataSize);

            //notify encode
            if (mVideoYUVEncoder != null && mVideoYUVFrame != null) {
                // Returns nothing; the same faceRectArray object is then attached to the frame,
                // mapped with the crop from the texture size to the setup size.
                GLCoordsHelper.convertFaceRectCoordinateFormCenterCroppedCoordinates(
                        frameArg.textureWidth,
                        frameArg.textureHeight,
                        mEncoderConfig.getWidth(),
                        mEncoderConfig.getHeight(),
                        frameArg.faceRectArray,
                        false,
                        false
                );
                mVideoYUVFrame.setFaceNum(frameArg.faceNum);
                mVideoYUVFrame.setFaceRect(frameArg.faceRectArray);

                mVideoYUVFrame.setTimestampMs(frameArg.encodeTimestamp);
                // The encoder gets the same frame object and buffer every time, and the next
                // handled frame overwrites them.
                mVideoYUVEncoder.onFrameAvailable(mVideoYUVFrame);
            }

            mStatusMonitor.setStatus(StatusConst.LIVE_ENCODE_AFTER_NOTIFY_LIVE_PUSH);
        }
        // Status markers record how far frame handling got, and getCurrentStatus reports them.
        mStatusMonitor.setStatus(StatusConst.LIVE_ENCODE_HANDLE_ENCODE_MSG_END);
    }

    @Override
    public float getEncodeFPS() {
        // Called from any thread; it reads the monitor without going through the handler.
        return mFPSMonitor.getFPS();
    }

    @Override
    public int getCurrentStatus() {
        return mStatusMonitor.getStatus();
    }

    /**
     * Pending frames and hot configs are discarded, but other queued messages still run before
     * MSG_QUIT is reached.
     */
    public void release() {
        mHandler.removeMessages(MSG_HOT_CONFIG);
        mHandler.removeMessages(MSG_FRAME_AVAILABLE);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
    }

    private void handleRelease() {
        // Ordered so the encoder stops and listeners are notified first, then GL objects are freed
        // while the context is still valid, then EGL, and the ImageReader is closed only after
        // that.
        isEnableEncode = false;

        if (mVideoYUVEncoder != null) {
            mVideoYUVEncoder.release();
        }

        if (mVideoEventCallback != null) {
            mVideoEventCallback.onVideoEvent(new VideoEvent(10001, 1));
        }

        if (mEncodeFrameBuffer != null) {
            mEncodeFrameBuffer.releaseFrameBuffer(true);
        }

        if (mSurfaceDrawer != null) {
            mSurfaceDrawer.release();
        }

        if (mColorFormatConverter != null) {
            mColorFormatConverter.release();
            mColorFormatConverter = null;
        }

        mEGLCoreWrapper.release();

        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
            mSubEngineSurface = null;
        }
    }


    /**
     * Uses the callback's clock when one is set and falls back to wall-clock milliseconds
     * otherwise.
     */
    private long getEncodeTimestampMs() {
        if (mEncodeTimeCallback != null) {
            return mEncodeTimeCallback.getTimestampMillis();
        } else {
            return System.currentTimeMillis();
        }
    }

    // frame data passed through the message queue to the encode thread
    private static class FrameArg {
        public int textureId;
        public int textureWidth;
        public int textureHeight;
        public int faceNum;
        public Rect[] faceRectArray;
        public long encodeTimestamp;
        public FrameArg(int _texId, int _textureWidth, int _textureHeight, int _faceNum,
                 Rect[] _faceRectArray, long _encodeTimestamp) {
            this.textureId = _texId;
            this.textureWidth = _textureWidth;
            this.textureHeight = _textureHeight;
            this.faceNum = _faceNum;
            this.faceRectArray = _faceRectArray;
            this.encodeTimestamp = _encodeTimestamp;
        }
    }
}
