package com.lanvatec.milelin.ichat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import com.android.providers.media.MediaProvider;
import com.jalbetec.model.StreamAppIdInfo;
import com.jalbetec.utils.StreamContext;
import com.lorrenia.starmaker.ffmpeg.service.FFmpegService;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The start console: launches MainActivity under Robolectric and stands in for the Dart side.
 * Each input line `<channel> <method> [json arguments]` is delivered as a method call and its
 * reply printed; whatever native code sends to Dart is printed as `<- channel method json`.
 * `trim <level>` delivers the system's onTrimMemory(level) to the app.
 * `wait <ms>` moves the main looper's clock on by ms, running what falls due.
 * `install <package> [versionName]` installs another app; an activity the app starts for itself reaches MainActivity's onNewIntent.
 * `quit` (or the end of input) destroys the activity.
 */
public final class AppConsole {
    private AppConsole() {}

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            DartProbe.listen(true);
            ConsoleServers.start();
            // As on a device, binding the app's FFmpeg service reaches the service's own binder.
            Application app = RuntimeEnvironment.getApplication();
            Intent ffmpeg = new Intent(app, FFmpegService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ffmpeg,
                    new ComponentName(app, FFmpegService.class), Robolectric.setupService(FFmpegService.class).onBind(ffmpeg));
            // The device has a back (0) and a front (1) camera.
            for (int facing = 0; facing < 2; facing++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                info.facing = facing;
                ShadowCamera.addCameraInfo(facing, info);
            }
            // It has an H.264 and an HEVC decoder, and a media store listing the audio files of -Dmedia.audio.dir.
            addVideoDecoders();
            Robolectric.setupContentProvider(MediaProvider.class, "media");
            // The installed app holds the notification permission the user granted.
            shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            System.out.println("MainActivity started; engine shell args: " + activity.getFlutterEngine().getShellArgs());
            System.out.println("Type `<channel> <method> [json arguments]`, or quit.");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("appid ")) {
                    System.out.println(setAppId(line.split("\\s+")));
                    continue;
                }
                if (line.startsWith("install ")) {
                    System.out.println(install(line.split("\\s+")));
                    continue;
                }
                if (line.equals("quit")) {
                    break;
                }
                if (line.startsWith("js ")) {
                    System.out.println(WebViewProbe.js(activity, line.substring(3).trim()));
                    WebViewProbe.printLoads(activity);
                    continue;
                }
                if (PushConsole.handles(line.split("\\s+")[0])) {
                    controller = PushConsole.run(controller, line);
                    activity = controller.get();
                    continue;
                }
                String[] parts = line.split("\\s+", 3);
                if (parts[0].equals("trim") && parts.length > 1) {
                    // The system's memory-pressure callback (no Dart call starts it).
                    org.robolectric.RuntimeEnvironment.getApplication().onTrimMemory(Integer.parseInt(parts[1]));
                    org.robolectric.shadows.ShadowLooper.idleMainLooper();
                    continue;
                }
                if (parts[0].equals("wait") && parts.length > 1) {
                    // Time passes: the clock moves on, tasks due on the main looper run (background
                    // loopers wake with the clock); then what their replies post is run too.
                    org.robolectric.shadows.ShadowLooper.idleMainLooper(Long.parseLong(parts[1]), java.util.concurrent.TimeUnit.MILLISECONDS);
                    PushConsole.settle();
                    System.out.flush();
                    continue;
                }
                if (parts.length < 2) {
                    System.out.println("usage: <channel> <method> [json arguments]");
                    continue;
                }
                try {
                    Object arguments = DartProbe.parse(parts.length > 2 ? parts[2] : null);
                    System.out.println(DartProbe.call(activity.getFlutterEngine().getDartExecutor(), parts[0], parts[1], arguments));
                    WebViewProbe.printLoads(activity);
                    deliverStartedActivities(app, controller);
                } catch (IllegalArgumentException e) {
                    System.out.println(e.getMessage());
                }
            }
            controller.pause().stop().destroy();
            System.out.println("MainActivity destroyed");
        }

        /** The device's video decoders: H.264 up to 1920x1088 and HEVC up to 4096x2304. */
        static void addVideoDecoders() {
            addDecoder("c2.device.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, "64x64-1920x1088",
                    MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel42);
            addDecoder("c2.device.hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, "64x64-4096x2304",
                    MediaCodecInfo.CodecProfileLevel.HEVCProfileMain, MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51);
        }

        private static void addDecoder(String name, String mime, String sizeRange, int profile, int level) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            format.setString("size-range", sizeRange);
            MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
            profileLevel.profile = profile;
            profileLevel.level = level;
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {profileLevel})
                            .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                    .build());
        }

        /** `install <package> [versionName]`: another app on the device, as the app's package queries see it. */
        private static String install(String[] parts) {
            PackageInfo info = new PackageInfo();
            info.packageName = parts[1];
            info.versionName = parts.length > 2 ? parts[2] : null;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            return "installed " + info.packageName + (info.versionName != null ? " " + info.versionName : "");
        }

        /**
         * An activity intent the app started that resolves to this app (its one activity, singleTop,
         * e.g. a sign-in redirect back) reaches the running MainActivity through onNewIntent.
         */
        private static void deliverStartedActivities(Application app, ActivityController<MainActivity> controller) {
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                String target = started.getComponent() != null ? started.getComponent().getPackageName() : started.getPackage();
                if (app.getPackageName().equals(target)) {
                    System.out.println("-> activity " + started.getData());
                    controller.newIntent(started);
                    org.robolectric.shadows.ShadowLooper.idleMainLooper();
                }
            }
        }

        /**
         * `appid <engine key> <app id> [app sign]`: the RTC app ids the real app carries are not in
         * the sources (StreamConst is empty), so the user gives them, in plain text, for the
         * stand-in engines.
         */
        private static String setAppId(String[] parts) {
            if (parts.length < 3) {
                return "usage: appid <zego|zegoplus|zorro_live|zorro_chat> <app id> [app sign]";
            }
            StreamAppIdInfo info = new StreamAppIdInfo();
            info.appId = parts[2];
            info.appSign = parts.length > 3 ? parts[3] : "";
            StreamContext.getInstance().setAppIdEncrypted(false);
            StreamContext.getInstance().appIdInfoMap.put(parts[1], info);
            return "app id set for " + parts[1];
        }
    }
}
