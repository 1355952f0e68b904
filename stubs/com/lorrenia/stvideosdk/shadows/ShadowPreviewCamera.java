// Stand-in for the camera's preview stream under Robolectric: while previewing, a frame reaches the preview SurfaceTexture at the preview frame rate, on the main looper's clock; a camera id that is not there fails to open.
package com.lorrenia.stvideosdk.shadows;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

/**
 * Robolectric's camera, plus the frames: setPreviewTexture keeps the texture, startPreview starts
 * a frame every 1000 / fps ms (fps from the preview fps range, 30 when unset), stopPreview and
 * release end them. No pixels are produced; the texture's listener is told a frame is there.
 */
@Implements(value = Camera.class)
public class ShadowPreviewCamera extends ShadowCamera {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile SurfaceTexture previewTexture;
    private long frameIntervalMs = 33;
    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            SurfaceTexture texture = previewTexture;
            if (texture == null || !isPreviewing()) {
                return;
            }
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            handler.postDelayed(this, frameIntervalMs);
        }
    };

    /**
     * As on a device, a camera id that is not there cannot be opened.
     */
    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture surfaceTexture) {
        previewTexture = surfaceTexture;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        int[] range = new int[2];
        try {
            getParameters().getPreviewFpsRange(range);
        } catch (RuntimeException e) {
            range[1] = 0;
        }
        int fps = range[1] >= 1000 ? range[1] / 1000 : 30;
        frameIntervalMs = Math.max(1, 1000 / fps);
        handler.removeCallbacks(frameTask);
        handler.postDelayed(frameTask, frameIntervalMs);
    }

    @Override
    @Implementation
    protected void stopPreview() {
        handler.removeCallbacks(frameTask);
        super.stopPreview();
    }

    @Override
    @Implementation
    protected void release() {
        handler.removeCallbacks(frameTask);
        previewTexture = null;
        super.release();
    }
}
