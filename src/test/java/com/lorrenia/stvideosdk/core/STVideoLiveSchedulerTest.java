/*
 * Robolectric tests of STVideoLiveScheduler. setUp registers two shadow cameras, prepares the SDK
 * engine and sets the original filter. The tests cover frames reaching a custom surface encoder,
 * YUV frames for the software encoder, the failure report when no camera exists, the camera
 * frame-rate cap, and the preconditions of startLive and mirroring. The static helpers
 * recordingCallback, addCamera and runUntil are shared with the other scheduler tests in this
 * package. Tests that open the camera call updateSurface first and set up the live encoder before
 * startLive. tearDown closes the camera, releases the scheduler and clears the static shadow
 * camera list.
 */
package com.lorrenia.stvideosdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import com.lorrenia.stvideosdk.core.camera.ICameraCallback;
import com.lorrenia.stvideosdk.core.encoder.EncoderConfig;
import com.lorrenia.stvideosdk.core.common.VideoYUVFrame;
import com.lorrenia.stvideosdk.core.encoder.IVideoEncoder;
import com.lorrenia.stvideosdk.core.encoder.IVideoYUVEncoder;
import com.lorrenia.stvideosdk.core.exception.STCameraException;
import com.lorrenia.stvideosdk.core.filter.FilterConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The camera preview and live capture of the 1-to-1 video call, as VideoRecordingController
 * drives them: the SDK's resources, the live scheduler with the original face filter, the
 * preview surface, the camera, and a live encoder fed with the processed frames.
 */
@RunWith(RobolectricTestRunner.class)
public class STVideoLiveSchedulerTest {
    /**
     * Holds the camera events written by recordingCallback. The list is concurrent because
     * callbacks can add to it while the test thread polls it.
     */
    private final List<String> cameraEvents = new CopyOnWriteArrayList<>();
    /**
     * Holds one entry per frame handed to RecordingEncoder: width, height and timestamp in ms.
     */
    private final List<long[]> encodedFrames = new CopyOnWriteArrayList<>();
    private STVideoLiveScheduler scheduler;

    @Before
    public void setUp() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Context context = RuntimeEnvironment.getApplication();
        STVideoSDKEngine.getInstance().prepareResource(context);

        scheduler = new STVideoLiveScheduler(context, 10000, null);
        scheduler.changeFilter(FilterConfig.getOriginalFilterParam(20001), null);
        scheduler.setCameraCallback(recordingCallback(cameraEvents));
        scheduler.setCameraDefaultConfig(true, 303);
    }

    @After
    public void tearDown() {
        // The camera is closed before release. The shadow camera infos are cleared last, so the
        // next setUp starts with no cameras.
        scheduler.closeCamera();
        scheduler.release();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void cameraFramesReachTheLiveEncoder() throws Exception {
        // The resources prepared in setUp must be ready before the surface and camera are used.
        assertTrue(STVideoSDKEngine.getInstance().isResourcesReady());
        scheduler.updateSurface(new Surface(new SurfaceTexture(1)), 720, 1280);
        scheduler.openCamera();
        // Type 0 is used with this custom surface encoder; the next test uses type 1 with the YUV
        // encoder.
        scheduler.setCustomLiveEncoder(new RecordingEncoder());
        scheduler.setLiveEncodeType(0);
        // The encoder size, 360x640, differs from the 720x1280 surface. The loop below checks that
        // the frames carry the encoder size, not the surface size.
        scheduler.setupLiveEncoder(EncoderConfig.build().setWidth(360).setHeight(640).setBitRate(600000).setFrameRate(15));
        scheduler.startLive();

        // Waits for at least five frames, so the timestamp check compares several consecutive
        // pairs.
        assertTrue(runUntil(() -> encodedFrames.size() >= 5));

        // Only the first two events are pinned; any later entries are not checked.
        assertEquals("status 0", cameraEvents.get(0));
        assertEquals("status 2", cameraEvents.get(1));
        // Starts at -1 so the first timestamp, which is 0 or more, passes. The check allows equal
        // timestamps but no decrease.
        long lastTimestamp = -1;
        for (long[] frame : encodedFrames) {
            assertEquals(360, frame[0]);
            assertEquals(640, frame[1]);
            assertTrue(frame[2] >= lastTimestamp);
            lastTimestamp = frame[2];
        }
    }

    @Test
    public void softwareEncodingGetsYuvFramesOfTheEncoderSize() throws Exception {
        final List<VideoYUVFrame> yuvFrames = new CopyOnWriteArrayList<>();
        scheduler.setVideoYUVEncoder(new IVideoYUVEncoder() {
            @Override
            public void setupEncoder(EncoderConfig config) {
            }

            @Override
            public void hotConfigEncoder(EncoderConfig config) {
            }

            @Override
            public void forceGenKeyFrame() {
            }

            @Override
            public void onFrameAvailable(VideoYUVFrame videoYUVFrame) {
                yuvFrames.add(videoYUVFrame);
            }

            @Override
            public void release() {
            }
        }, 1, 1);
        // With type 1, the frames are expected at the YUV encoder set above rather than at a
        // surface encoder.
        scheduler.setLiveEncodeType(1);
        scheduler.setupLiveEncoder(EncoderConfig.build().setWidth(360).setHeight(640).setBitRate(600000).setFrameRate(15));
        scheduler.updateSurface(new Surface(new SurfaceTexture(1)), 720, 1280);
        scheduler.openCamera();
        scheduler.startLive();

        assertTrue(runUntil(() -> !yuvFrames.isEmpty()));
        VideoYUVFrame frame = yuvFrames.get(0);
        assertEquals(360, frame.getWidth());
        assertEquals(640, frame.getHeight());
        // A 4:2:0 frame of 360x640 holds 230400 luma bytes plus half as many chroma bytes, 115200.
        // That gives 345600 remaining bytes.
        assertEquals(360 * 640 * 3 / 2, frame.getYUVDataBuffer().remaining());
    }

    @Test
    public void cameraThatCannotOpenIsReportedAfterTheRetry() throws Exception {
        // Also removes the two cameras added in setUp, which leaves no camera to open.
        ShadowCamera.clearCameraInfo();
        scheduler.updateSurface(new Surface(new SurfaceTexture(1)), 720, 1280);
        scheduler.openCamera();

        assertTrue(runUntil(() -> !cameraEvents.isEmpty()));
        // Exactly one entry is expected: no status event comes before the failure, and the failure
        // is reported once with code 1003.
        assertEquals("[openFailed 1003]", cameraEvents.toString());
    }

    @Test
    public void cameraFramesAboveTheMaxFrameRateAreDropped() throws Exception {
        // Caps delivered camera frames at 15 per second. The check below accepts anything under 20
        // to leave room for measuring error.
        scheduler.setCameraMaxFrameRate(15);
        scheduler.updateSurface(new Surface(new SurfaceTexture(1)), 720, 1280);
        scheduler.openCamera();

        assertTrue(runUntil(() -> scheduler.getCameraFPS() > 0));
        // The measured FPS is used as the failure message, so a failing run shows the rate.
        assertTrue(String.valueOf(scheduler.getCameraFPS()), scheduler.getCameraFPS() < 20);
    }

    @Test
    public void liveNeedsAnEncoderAndMirrorsOnlyTheFrontCamera() {
        try {
            // No live encoder was set up, so startLive must throw IllegalStateException.
            scheduler.startLive();
            fail();
        } catch (IllegalStateException expected) {
        }
        // Mirroring is accepted at first but refused after switchCamera(false). This matches the
        // rule in the test name that only the front camera mirrors.
        assertTrue(scheduler.switchFrontCameraMirror());
        scheduler.switchCamera(false);
        assertFalse(scheduler.switchFrontCameraMirror());
    }

    /** A camera callback that records each event as a line in the list. */
    static ICameraCallback recordingCallback(List<String> cameraEvents) {
        // Each callback becomes a line made of its kind plus the error code or status number, such
        // as "openFailed 1003" or "status 2". Tests can then compare whole lists as strings.
        return new ICameraCallback() {
            @Override
            public void onOpenCameraFailed(STCameraException exception) {
                cameraEvents.add("openFailed " + exception.getErrCode());
            }

            @Override
            public void onSwitchCameraFailed(STCameraException exception) {
                cameraEvents.add("switchFailed " + exception.getErrCode());
            }

            @Override
            public void onToggleFlashlightFailed(STCameraException exception) {
                cameraEvents.add("flashlightFailed " + exception.getErrCode());
            }

            @Override
            public void onSetPreviewTextureCallback(STCameraException exception) {
                cameraEvents.add("previewTextureFailed " + exception.getErrCode());
            }

            @Override
            public void onCameraStatusChanged(int status) {
                cameraEvents.add("status " + status);
            }
        };
    }

    /**
     * Registers a camera in Robolectric's static shadow camera list with the given facing and
     * orientation. Callers clear the list in tearDown.
     */
    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Lets the GL threads work while the main looper's clock, which paces the camera, moves on
     * with the wall clock (the frame limiter reads the wall clock), until the condition holds
     * (false after 20 s).
     */
    static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // Sets a 20 s wall-clock deadline. The condition is checked before any wait, so a
        // condition that already holds returns at once without moving the looper.
        long deadline = System.currentTimeMillis() + 20000;
        long last = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(5);
            long now = System.currentTimeMillis();
            // Advances the paused main looper by the wall time that actually passed, and by at
            // least 1 ms. For example, a 5 ms sleep that took 7 ms moves the clock 7 ms.
            ShadowLooper.idleMainLooper(Math.max(1, now - last), TimeUnit.MILLISECONDS);
            last = now;
        }
        return true;
    }

    /**
     * A surface encoder that does no encoding. It records each frame's size and timestamp in
     * encodedFrames.
     */
    private class RecordingEncoder implements IVideoEncoder {
        private Surface inputSurface;

        @Override
        public Surface getInputSurface() {
            return inputSurface;
        }

        @Override
        public Surface hotConfigEncoder(EncoderConfig encoderConfig) {
            return null;
        }

        @Override
        public void setupEncoder(EncoderConfig encoderConfig) {
            // The input surface exists only after setupEncoder, so getInputSurface returns null
            // before that.
            inputSurface = new Surface(new SurfaceTexture(2));
        }

        @Override
        public void forceGenKeyFrame() {
        }

        /**
         * STLiveEncoderController hands over the encoder's width and height, the face count and
         * the encode time in ms, as the app's MediaCodec encoder reads them.
         */
        @Override
        public void onFrameAvailable(boolean updateTexImage, int width, int height, int faceNum,
                                     Rect[] faceRects, long timestampMs) {
            // Stored as longs so width, height and timestamp fit in one array. faceNum and
            // faceRects are ignored.
            encodedFrames.add(new long[]{width, height, timestampMs});
        }

        @Override
        public void release() {
        }
    }
}
