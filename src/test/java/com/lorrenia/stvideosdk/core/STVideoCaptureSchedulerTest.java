/*
 * Robolectric tests of STVideoCaptureScheduler and FilterController. The first test drives one
 * scheduler through surface, preview start, camera switch, filter change and face-model resource
 * loading, and checks the recorded camera events, the opened camera id and the filter callback.
 * The second feeds a FilterController a cosmetic, then the "none" subtype, then the cosmetic
 * again, all read from a temporary folder with an index.json. setUp registers two shadow cameras
 * and wires the recording callback from STVideoLiveSchedulerTest, and the first test waits with
 * its runUntil. tearDown stops preview, releases the scheduler and clears the static camera list.
 */
package com.lorrenia.stvideosdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import com.lorrenia.stvideosdk.core.face_detect.FDEngineParam;
import com.lorrenia.stvideosdk.core.filter.FilterController;
import com.lorrenia.stvideosdk.core.filter.FilterParam;
import com.lorrenia.stvideosdk.core.filter.FilterType;
import com.lorrenia.stvideosdk.core.filter.IFilterArgChangeListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The st_video_preview platform view's capture scheduler: the surface and camera order of
 * StVideoPreview.onSurfaceChanged, then its channel's switchCamera, changeFilter and
 * setFaceModelPath.
 */
@RunWith(RobolectricTestRunner.class)
public class STVideoCaptureSchedulerTest {
    /**
     * Holds camera callback events as strings such as "status 2". It is a concurrent list, so the
     * test thread can read it while callbacks append.
     */
    private final List<String> cameraEvents = new CopyOnWriteArrayList<>();
    private STVideoCaptureScheduler scheduler;

    @Before
    public void setUp() {
        // The back camera is id 0 and the front camera is id 1. The getLastOpenedCameraId
        // assertions rely on this mapping.
        STVideoLiveSchedulerTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        STVideoLiveSchedulerTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);

        scheduler = new STVideoCaptureScheduler(RuntimeEnvironment.getApplication());
        scheduler.setCameraCallback(STVideoLiveSchedulerTest.recordingCallback(cameraEvents));
    }

    @After
    public void tearDown() {
        scheduler.stopCameraPreview();
        scheduler.release();
        // The shadow camera infos are static, so they are cleared here; otherwise the next setUp's
        // addCamera calls would add to the leftovers.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void previewSwitchesCameraAndTakesFilterAndFaceModel() throws Exception {
        // With true as the first argument, camera id 1 is opened, which is the front camera
        // registered in setUp.
        scheduler.setDefaultCamera(true, 303);
        scheduler.updateSurface(new Surface(new SurfaceTexture(1)), 720, 1280);
        scheduler.startCameraPreview();
        // Waits for the recorded "status 2" entry before asserting on the opened camera id.
        assertTrue(STVideoLiveSchedulerTest.runUntil(() -> cameraEvents.contains("status 2")));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // Switches to the facing opposite the current one, so here from front (id 1) to back (id
        // 0).
        scheduler.switchCamera(!scheduler.isFrontCamera());
        assertTrue(STVideoLiveSchedulerTest.runUntil(() -> cameraEvents.contains("status 3")));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The whole list must be exactly these three entries in this order, so the switch may add
        // nothing else.
        assertEquals("[status 0, status 2, status 3]", cameraEvents.toString());
        // A render FPS above zero shows that frames keep being drawn after the switch.
        assertTrue(STVideoLiveSchedulerTest.runUntil(() -> scheduler.getRenderFPS() > 0));

        final List<String> switched = new CopyOnWriteArrayList<>();
        // changeFilter returns true when it accepts the change. The result comes later through the
        // callback, which records the type and path.
        assertTrue(scheduler.changeFilter(new FilterParam(3, "filter/style/warm", true, 0.75f),
                (filterType, path, result) -> switched.add(filterType + " " + path)));
        assertTrue(STVideoLiveSchedulerTest.runUntil(() -> !switched.isEmpty()));
        assertEquals("[3 filter/style/warm]", switched.toString());

        Context context = RuntimeEnvironment.getApplication();
        // isResourcesReady is checked straight after prepareResource, with no wait in between.
        STVideoSDKEngine.getInstance().prepareResource(context,
                FDEngineParam.build().setBinaryPath("/data/face/model.bin").setPathType(0));
        assertTrue(STVideoSDKEngine.getInstance().isResourcesReady());
    }

    /** changeFilter with a cosmetic, then "none", then the same cosmetic again turns it back on. */
    @Test
    public void cosmeticChosenAgainAfterNoneIsEnabledAgain() throws Exception {
        // The temporary folder gets an index.json whose module set names one lipstick module, and
        // the cosmetic FilterParam points at this folder.
        File dir = Files.createTempDirectory("lipstick").toFile();
        Files.write(new File(dir, "index.json").toPath(),
                "{\"KEY_MODULE_SET\":[{\"PHOTO_NAME\":\"lip\",\"ALGORITHM_TAG\":\"lipstick\"}]}"
                        .getBytes(StandardCharsets.UTF_8));
        final List<String> enables = new CopyOnWriteArrayList<>();
        FilterController controller = new FilterController(new int[]{FilterType.TYPE_COSMETIC});
        controller.setFilterArgChangeListener(new IFilterArgChangeListener() {
            @Override
            public void onFilterArgChange(int filterType, int paramType, String arg) {
            }

            @Override
            public void onFilterEnable(int filterType, boolean enable) {
                enables.add(filterType + " " + enable);
            }
        });
        // The same FilterParam object is passed again in the third change, so that change repeats
        // the first exactly.
        FilterParam lipstick = new FilterParam(FilterType.TYPE_COSMETIC, dir.getPath(), false, 0.8f)
                .configFilterSbuType("lipstick");

        assertTrue(controller.changeFilter(lipstick));
        assertTrue(controller.changeFilter(new FilterParam(FilterType.TYPE_COSMETIC, dir.getPath(), false, 0.8f)
                .configFilterSbuType("none")));
        // Drops the enable events from the first two changes, so only those from the repeat are
        // left.
        enables.clear();
        assertTrue(controller.changeFilter(lipstick));
        // Exactly one event is expected: the listener's filter type followed by true. This means
        // the cosmetic is enabled again after "none".
        assertEquals("[13 true]", enables.toString());
    }
}
