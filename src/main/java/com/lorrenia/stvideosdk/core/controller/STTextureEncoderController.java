/*
 * Hands processed GL textures to a frame listener on a dedicated HandlerThread and limits delivery
 * to a maximum frame rate. Public calls from any thread only post messages (frame, max fps, quit)
 * to EncodeHandler, which runs the matching handle* methods one at a time on that thread. The
 * first frame that passes the rate limit creates an ImageReader surface of that frame's size,
 * binds it to an EGL wrapper built from the constructor's EGLContext, and makes it current on the
 * handler thread before the listener is called. startEncode and stopEncode toggle a volatile flag
 * that is checked both when a frame is posted and when it is handled. release drops queued frames,
 * then frees EGL and reader resources and quits the looper.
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
import com.lorrenia.stvideosdk.core.common.OnProcessedFrameAvailableListener;
import com.lorrenia.stvideosdk.core.common.VideoEvent;
import com.lorrenia.stvideosdk.core.opengl.EGLCoreWrapper;
import com.lorrenia.stvideosdk.core.utils.FPSMonitor;
import com.lorrenia.stvideosdk.core.utils.FrameRateMonitor;
import com.lorrenia.stvideosdk.core.utils.StatusConst;
import com.lorrenia.stvideosdk.core.utils.StatusMonitor;

import java.lang.ref.WeakReference;

public class STTextureEncoderController implements IEncoderController {
    private static final String TAG = "STTextureEncoderController";
    /**
     * Cap used by the rate monitor until setMaxFrameRate applies a different value.
     */
    private static final int DEFAULT_MAX_FPS = 30;
    private static final int MSG_QUIT = 0;
    private static final int MSG_FRAME_AVAILABLE = 1;
    private static final int MSG_SET_MAX_FPS = 2;
    private ImageReader mImageReader = null;
    private IVideoEventCallback mVideoEventCallback = null;
    private Surface mSubEngineSurface = null;
    private OnProcessedFrameAvailableListener mOnProcessedFrameAvailableListener = null;
    private EGLCoreWrapper mEGLCoreWrapper;
    /**
     * Volatile because callers set it while the handler thread reads it.
     */
    private volatile boolean isEnableEncode = false;
    /**
     * mFPSMonitor counts only frames actually delivered, while mFrameRateMonitor decides which
     * frames to skip.
     */
    private FPSMonitor mFPSMonitor = new FPSMonitor();
    private StatusMonitor mStatusMonitor = new StatusMonitor(TAG);
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;
    private FrameRateMonitor mFrameRateMonitor;

    public STTextureEncoderController(EGLContext eglContext) {
        mEGLCoreWrapper = new EGLCoreWrapper(eglContext);
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        // The handler keeps only a weak reference, so queued messages do not keep the controller
        // reachable.
        mHandler = new EncodeHandler(this, mHandlerThread.getLooper());
        mFrameRateMonitor = new FrameRateMonitor(DEFAULT_MAX_FPS);
    }

    @Override
    public void setVideoEventCallback(IVideoEventCallback callback) {
        mVideoEventCallback = callback;
    }

    public void setOnProcessedFrameAvailableListener(OnProcessedFrameAvailableListener listener) {
        mOnProcessedFrameAvailableListener = listener;
    }

    @Override
    public void setMaxFrameRate(int fps) {
        // The fps value travels in arg1 and is applied on the handler thread, so the rate monitor
        // is only touched there.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_MAX_FPS, fps, -1));
    }

    private void handleSetMaxFrameRate(int fps) {
        mFrameRateMonitor.setFrameRate(fps);
    }

    @Override
    public void startEncode() {
        isEnableEncode = true;
    }

    @Override
    public void stopEncode() {
        isEnableEncode = false;
    }

    @Override
    public void encodeAFrame(int textureId, int textureWidth, int textureHeight, int faceNum, Rect[] faceRectArray, long encodeTimestamp) {
        // Rejects early so nothing is queued while encoding is off or no listener is set.
        if (!isEnableEncode || mOnProcessedFrameAvailableListener == null) {
            return;
        }
        mStatusMonitor.setStatus(StatusConst.LIVE_ENCODE_SEND_ENCODE_MSG);
        // Only the texture id and metadata are queued, so the listener reads the texture when the
        // message is handled, not when it is posted.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE, new FrameArg(textureId, textureWidth, textureHeight, faceNum, faceRectArray, encodeTimestamp)));
    }

    private void handleEncodeAFrame(FrameArg frameArg) {
        mStatusMonitor.setStatus(StatusConst.LIVE_ENCODE_RECEIVE_ENCODE_MSG);
        // 丢帧操作
        if (isEnableEncode && !mFrameRateMonitor.isNeedSkip()) {
            mFrameRateMonitor.frameIncrease();
            // Created once, sized to the first accepted frame, and reused for later frames even if
            // their size differs.
            if (mSubEngineSurface == null) {
                mImageReader = ImageReader.newInstance(frameArg.textureWidth, frameArg.textureHeight, PixelFormat.RGBA_8888, 1);
                mSubEngineSurface = mImageReader.getSurface();
                mEGLCoreWrapper.createSurface(mSubEngineSurface);
                mEGLCoreWrapper.makeCurrent();
            }
            mFPSMonitor.frameIncrease();
            mStatusMonitor.setStatus(StatusConst.LIVE_ENCODE_BEFORE_NOTIFY_LIVE_PUSH);
            // A local copy keeps the null check and the call on the same reference even if another
            // thread changes the listener in between.
            OnProcessedFrameAvailableListener listener = mOnProcessedFrameAvailableListener;
            if (listener != null) {
                listener.onFrameAvailable(frameArg.textureId, frameArg.textureWidth, frameArg.textureHeight, frameArg.faceNum
                        , frameArg.faceRectArray, frameArg.encodeTimestamp);
            }
            mStatusMonitor.setStatus(StatusConst.LIVE_ENCODE_AFTER_NOTIFY_LIVE_PUSH);
        }
        mStatusMonitor.setStatus(StatusConst.LIVE_ENCODE_HANDLE_ENCODE_MSG_END);
    }

    @Override
    public float getEncodeFPS() {
        return mFPSMonitor.getFPS();
    }

    @Override
    public int getCurrentStatus() {
        return mStatusMonitor.getStatus();
    }

    public void release() {
        // Pending frames are dropped so quit is handled next; a pending max-fps message still runs
        // first.
        mHandler.removeMessages(MSG_FRAME_AVAILABLE);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
    }

    private void handleRelease() {
        isEnableEncode = false;
        IVideoEventCallback callback = mVideoEventCallback;
        if (callback != null) {
            // The event is sent before EGL and reader resources are freed, with encoding already
            // disabled.
            callback.onVideoEvent(new VideoEvent(10001, 2));
        }
        mEGLCoreWrapper.release();
        if (mSubEngineSurface != null) {
            mSubEngineSurface.release();
            mSubEngineSurface = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    private static class EncodeHandler extends Handler {
        private WeakReference<STTextureEncoderController> mWeakRef;

        public EncodeHandler(STTextureEncoderController controller, Looper looper) {
            super(looper);
            mWeakRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;

            // If the controller has been collected, every message, including quit, is ignored.
            STTextureEncoderController controller = mWeakRef.get();
            if (controller == null) {
                return;
            }

            switch (what) {
                case MSG_QUIT:
                    controller.handleRelease();
                    // The looper quits only after cleanup, so later messages are never handled and
                    // the thread ends.
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                case MSG_FRAME_AVAILABLE:
                    controller.handleEncodeAFrame((FrameArg) obj);
                    break;
                case MSG_SET_MAX_FPS: {
                    controller.handleSetMaxFrameRate(msg.arg1);
                    break;
                }
            }
        }
    }

    /**
     * Carries one frame's arguments from encodeAFrame to the handler thread; the face rectangle
     * array is shared by reference, not copied.
     */
    private static class FrameArg {

        public int textureId;
        public int textureWidth;
        public int textureHeight;
        public Rect[] faceRectArray;
        public int faceNum;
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


}
