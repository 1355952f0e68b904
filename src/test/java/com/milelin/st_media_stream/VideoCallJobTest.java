/*
 * Drives the video-call plugin through MediaStreamHarness as Dart would, sending method-channel
 * calls and comparing their string replies. The host test keeps a fixed order: register shadow
 * cameras, set the app name and ids, init the streamer and give its parameters, then create three
 * platform views. After that it starts the camera preview, polls the log for the face filter, sets
 * the user id, enters the room and exits. The other tests check that the default audio bitrate
 * survives a solo section, how the video preview answers, and that a refresh keeps a remote view's
 * small-window layout.
 */
package com.milelin.st_media_stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.milelin.st_media_stream.video.VideoCallStreamImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Job G: a 1-to-1 video call as host through st_video_call_stream and its three platform views. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallJobTest {
    @Test
    public void callAsHost() throws InterruptedException {
        // The device's cameras: one at the back, one at the front.
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            // Both cameras are registered with ShadowCamera before any call can open one, so a
            // preview on either facing finds its camera info.
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            // The back camera reports an orientation of 90 degrees and the front one 270, picked
            // by the facing value of each loop pass.
            info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        MediaStreamHarness host = new MediaStreamHarness();
        host.call("st_video_call_stream_events", "listen", null);
        assertEquals("null", host.call("st_video_call_stream", "setAppName", "{\"appName\":\"ichat\"}"));
        // The app ids are given after the app name is set and before the streamer is initialised.
        MediaStreamHarness.giveAppIds();
        assertEquals("null", host.call("st_video_call_stream", "initLiveMainStreamer", null));
        // The parameter value is itself a JSON string inside the outer JSON, hence the doubled
        // escaping; roomId 3003 is the room entered later.
        assertEquals("null", host.call("st_video_call_stream", "setStreamerStreamEngineParameter",
                "{\"parameter\":\"{\\\"isVideo\\\":true,\\\"pushUri\\\":\\\"\\\",\\\"sdkConfig\\\":\\\"\\\",\\\"roomId\\\":\\\"3003\\\"}\"}"));
        // Each create replies with the id it was given: 1 is the camera preview, 2 the remote view
        // and 3 the video preview. Ids 1 and 2 are passed to startCameraPreview and enterRoom
        // below.
        assertEquals("1", host.call("flutter/platform_views", "create", "{\"id\":1,\"viewType\":\"plugins.st_video_sdk/st_camera_preview\",\"params\":{}}"));
        assertEquals("2", host.call("flutter/platform_views", "create", "{\"id\":2,\"viewType\":\"plugins.st_video_sdk/st_remote_view\",\"params\":{}}"));
        assertEquals("3", host.call("flutter/platform_views", "create", "{\"id\":3,\"viewType\":\"plugins.st_video_sdk/st_video_preview\",\"params\":{}}"));
        // viewId 9 matches no created view, so the call fails; only the prefix of the error is
        // compared, up to the missing PreviewView.
        assertTrue(host.call("st_video_call_stream", "startCameraPreview", "{\"viewId\":9,\"faceDetection\":false,\"faceModelPath\":\"/sdcard/face.bin\"}")
                .startsWith("error MEDIA_STREAM_ERROR Failed to call startCameraPreview: PreviewView not found"));
        assertEquals("null", host.call("st_video_call_stream", "startCameraPreview", "{\"viewId\":1,\"faceDetection\":false,\"faceModelPath\":\"/sdcard/face.bin\"}"));
        // The call's face theme (filter 20201) reaches the filter core on its thread: eye corners 0.5 (face_theme_nothing has 0).
        String themed = "setFilterArgs()-->>9, 902, 0.5";
        // The filter args are logged from another thread, so the log is polled every 5 ms for up
        // to 5 seconds instead of being read once.
        long deadline = System.currentTimeMillis() + 5_000;
        while (ShadowLog.getLogs().stream().noneMatch(log -> themed.equals(log.msg)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        // Checked once more after the loop, so a timeout fails here instead of passing unnoticed.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> themed.equals(log.msg)));
        assertEquals("null", host.call("st_video_call_stream", "initStreamerUserId", "{\"userId\":\"u1\"}"));
        // remoteViewId 2 is the remote view created above; entering the room must put a liveStart
        // event of type live into the harness's events.
        assertEquals("null", host.call("st_video_call_stream", "enterRoom", "{\"roomId\":\"3003\",\"remoteUid\":\"u2\",\"viewId\":1,\"remoteViewId\":2}"));
        // The whole event log is the failure message, so a mismatch shows everything received.
        assertTrue(MediaStreamHarness.events(), MediaStreamHarness.events().contains("\"type\":\"live\",\"event\":\"liveStart\""));
        // The channel st_remote_view_2 is named after platform view id 2, and it answers true.
        assertEquals("true", host.call("st_remote_view_2", "setRemoteUid", "{\"remoteUid\":\"u2\"}"));
        assertEquals("null", host.call("st_video_call_stream", "exitRoom", "{\"viewId\":1,\"remoteViewId\":2,\"keepCameraPreview\":false}"));
    }

    /** The call's sdkConfig has a solo section without audBrKbps: the call's 48 kbps default holds. */
    @Test
    public void soloConfigKeepsCallAudioBitrate() throws Exception {
        MediaStreamHarness host = new MediaStreamHarness();
        assertEquals("null", host.call("st_video_call_stream", "initLiveMainStreamer", null));
        String parameter = new JSONObject().put("isVideo", true).put("pushUri", "")
                .put("sdkConfig", "{\"solo\":{}}").put("roomId", "3003").toString();
        assertEquals("null", host.call("st_video_call_stream", "setStreamerStreamEngineParameter",
                new JSONObject().put("parameter", parameter).toString()));
        // The config log line must hold audBrKbps 48 followed by a comma, so a longer number such
        // as 480 cannot match.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("msConfigSetStreamParameter_obj:")
                && log.msg.contains("\"audBrKbps\":48,")));
    }

    @Test
    public void videoPreviewAnswersEveryCall() {
        MediaStreamHarness host = new MediaStreamHarness();
        assertEquals("3", host.call("flutter/platform_views", "create", "{\"id\":3,\"viewType\":\"plugins.st_video_sdk/st_video_preview\",\"params\":{}}"));
        // Video preview 3 listens on st_video_sdk_3: switchCamera is answered with null, while
        // setBeauty gets not implemented.
        assertEquals("null", host.call("st_video_sdk_3", "switchCamera", null));
        assertEquals("not implemented", host.call("st_video_sdk_3", "setBeauty", null));
    }

    @Test
    public void refreshKeepsTheRemoteSmallWindow() {
        MediaStreamHarness host = new MediaStreamHarness();
        assertEquals("5", host.call("flutter/platform_views", "create", "{\"id\":5,\"viewType\":\"plugins.st_video_sdk/st_remote_view\",\"params\":{}}"));
        // getRemoteSurfaceView(5) fetches the surface made for platform view 5 through the
        // plugin's singleton.
        SurfaceView remote = VideoCallStreamImpl.getInstance(RuntimeEnvironment.getApplication()).getRemoteSurfaceView(5);
        // On screen, as Flutter shows a platform view: laid out, with its posts running.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView((View) remote.getParent());
        // Idling the main looper runs the posted layout work before the switch is made.
        ShadowLooper.idleMainLooper();
        assertEquals("null", host.call("st_video_call_stream", "switchToSmallWindow", "{\"viewId\":5}"));
        // The layout params after switchToSmallWindow are kept to compare with those after the
        // refresh.
        FrameLayout.LayoutParams small = (FrameLayout.LayoutParams) remote.getLayoutParams();
        assertEquals("null", host.call("st_video_call_stream", "refreshVideoView", "{\"viewId\":5,\"isRemote\":true}"));
        // The refresh may post its layout change, so the looper is idled again before the params
        // are read.
        ShadowLooper.idleMainLooper();

        FrameLayout.LayoutParams refreshed = (FrameLayout.LayoutParams) remote.getLayoutParams();
        // After the refresh the view stays in the bottom end corner, with the same width and
        // height as the small window.
        assertEquals(Gravity.BOTTOM | Gravity.END, refreshed.gravity);
        assertEquals(small.width, refreshed.width);
        assertEquals(small.height, refreshed.height);
    }
}
