/*
 * Acts as an external capture device that forwards ready GL textures to a Client instead of
 * driving a camera. The Client comes in through allocateAndStart. startCapture and stopCapture
 * switch whether onFrameAvailable passes frames on, each stamped with elapsed realtime. The Client
 * is destroyed either in stopAndDeAllocate, if no frame was sent since allocation, or in
 * onExternalVideoEGLRelease. Camera, torch, view, preview and snapshot controls return 0 and have
 * no effect.
 */
package com.jalbetec.peer.zego;

import android.os.SystemClock;
import android.view.View;

import com.jalbetec.log.AMSLog;
import com.jalbetec.utils.AMS;
import com.zego.zegoavkit2.ZegoVideoCaptureDevice;

public class ZegoVideoCaptureTexture extends ZegoVideoCaptureDevice implements ITextureFrameObserver {
    private final static String TAG = "ZegoVideoCaptureTexture";

    private boolean mIsCapture;
    private Client mClient;
    private long lastSentVideoFramesTime;

    private int mImageWidth;
    private int mImageHeight;

    ZegoVideoCaptureTexture() {
        mIsCapture = false;
        mClient = null;
        mImageWidth = 0;
        mImageHeight = 0;

        AMSLog.i(TAG, "new_ZegoVideoCaptureTexture");
    }

    // 支持的 buffer 类型
    @Override
    protected int supportBufferType() {
        // Frames go out only through the Client's texture path in onFrameAvailable.
        return 8;
    }

    @Override
    protected void allocateAndStart(Client client) {
        AMSLog.i(TAG, "allocateAndStart client:" + AMS.HashCode(client));
        mClient = client;
        // A value of 0 means no frame has been sent to this client yet; stopAndDeAllocate checks
        // for it.
        lastSentVideoFramesTime = 0;
        mClient.setFlipMode(0);
    }

    @Override
    protected void stopAndDeAllocate() {
        AMSLog.i(TAG, "stopAndDeAllocate lastSentVideoFramesTime:" + lastSentVideoFramesTime + " client:" + AMS.HashCode(mClient));
        // Once any frame has been sent, the client is kept here and left for
        // onExternalVideoEGLRelease to destroy; if mClient is already null, nothing happens.
        if (lastSentVideoFramesTime <= 0 && mClient != null) {
            mClient.destroy();
            mClient = null;
            AMSLog.i(TAG, "stopAndDeAllocate client destroy");
        }
    }

    @Override
    protected int setFrontCam(int value) {
        return 0;
    }

    @Override
    protected int enableTorch(boolean enable) {
        return 0;
    }

    @Override
    protected int takeSnapshot() {
        return 0;
    }

    @Override
    public void onExternalVideoEGLRelease() {
        AMSLog.i(TAG, "onExternalVideoEGLRelease client:" + AMS.HashCode(mClient));
        // Capture is switched off as well, so later frames are dropped until startCapture runs
        // again.
        mIsCapture = false;
        if (null != mClient) {
            mClient.destroy();
            mClient = null;
        }
    }

    @Override
    protected int setView(View view) {
        return 0;
    }

    @Override
    protected int setViewRotation(int rotation) {
        return 0;
    }

    @Override
    protected int setCaptureRotation(int rotation) {
        return 0;
    }

    @Override
    protected int startCapture() {
        AMSLog.i(TAG, "startCapture");
        mIsCapture = true;
        return 0;
    }

    @Override
    protected int stopCapture() {
        AMSLog.i(TAG, "stopCapture");
        mIsCapture = false;
        return 0;
    }

    @Override
    protected int startPreview() {
        return 0;
    }

    @Override
    protected int stopPreview() {
        return 0;
    }

    @Override
    protected int setViewMode(int mode) {
        return 0;
    }

    @Override
    protected int setResolution(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
        return 0;
    }

    // 固定返回 15 帧
    @Override
    protected int setFrameRate(int frameRate) {
        return 15;
    }

    @Override
    protected int setPowerlineFreq(int frequency) {
        return 0;
    }

    @Override
    public void onFrameAvailable(int textureId, int width, int height) {
        if (mIsCapture) {
            // The time is recorded even when mClient is null, so that frame still counts as sent
            // when stopAndDeAllocate checks.
            lastSentVideoFramesTime = SystemClock.elapsedRealtime();
            if (mClient != null) {
                mClient.onTextureCaptured(textureId, width, height, lastSentVideoFramesTime);
            }
        }
    }
}
