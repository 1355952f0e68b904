/*
 * Creates the texture capture device for external capture and relays texture frames and EGL
 * release notices to it. Each frame records the id of the thread it came in on. An EGL release is
 * passed to the device only when it comes from that same thread. The factory holds at most one
 * device reference, which create replaces and destroy clears.
 */
package com.jalbetec.peer.zego;

import com.jalbetec.log.AMSLog;
import com.jalbetec.utils.AMS;
import com.zego.zegoavkit2.ZegoVideoCaptureDevice;
import com.zego.zegoavkit2.ZegoVideoCaptureFactory;

public class ZegoVideoCaptureTextureFactory extends ZegoVideoCaptureFactory implements ITextureFrameObserver {
    private final static String TAG = "ZegoVideoTextureFactory";

    /**
     * initialValue runs once per thread on its first get, so each thread reads back its own id;
     * the null fallback uses that same id directly.
     */
    private final static ThreadLocal<Long> threadIdCache = new ThreadLocal<Long>() {
        @Override
        protected Long initialValue() {
            return Thread.currentThread().getId();
        }
    };

    private CaptureOrigin origin = CaptureOrigin.CaptureOrigin_CameraTexture;
    private ZegoVideoCaptureTexture mDevice;
    private long captureThreadId;
    @Override
    public void onFrameAvailable(int textureId, int width, int height) {
        Long id = threadIdCache.get();
        // Only the latest frame's thread is kept; before any frame the field holds the default 0.
        captureThreadId = id!=null ? id : Thread.currentThread().getId();
        if (mDevice != null){
            mDevice.onFrameAvailable(textureId, width, height);
        }
    }

    // 视频采集来源
    public enum CaptureOrigin {
        CaptureOrigin_CameraTexture, // 相机纹理
    }

    // 纹理采集工厂构造函数
    public ZegoVideoCaptureTextureFactory(CaptureOrigin origin) {
        mDevice = null;
        AMSLog.i(TAG, "new_ZegoVideoCaptureTextureFactory");
        this.origin = origin;
    }

    @Override
    public void onExternalVideoEGLRelease() {
        Long id = threadIdCache.get();
        long releaseThreadId = id!=null ? id : Thread.currentThread().getId();
        AMSLog.i(TAG, "onExternalVideoEGLRelease device:"+ AMS.HashCode(mDevice)+
                " captureThreadId:"+captureThreadId+
                " releaseThreadId:"+releaseThreadId);
        // A release from a different thread than the last frame is logged and ignored, so the
        // device and its client are left as they are.
        if (null != mDevice && captureThreadId == releaseThreadId) {
            mDevice.onExternalVideoEGLRelease();
        }
    }

    @Override
    public ZegoVideoCaptureDevice create(String deviceID) {
        AMSLog.i(TAG, "create_device lastDeviceHashCode:"+AMS.HashCode(mDevice)+" origin:"+origin);
        // CaptureOrigin_CameraTexture is the only origin, so each create makes a new device and
        // drops the reference to the previous one without stopping it.
        if (origin == CaptureOrigin.CaptureOrigin_CameraTexture) {
            mDevice = new ZegoVideoCaptureTexture();
        }
        return mDevice;
    }

    @Override
    public void destroy(ZegoVideoCaptureDevice device) {
        AMSLog.i(TAG, "destroy");
        // Only the reference is cleared and the device is not called; frames and releases are
        // ignored until create runs again.
        mDevice = null;
    }

    public ZegoVideoCaptureDevice getCaptureDevice() {
        return mDevice;
    }
}
