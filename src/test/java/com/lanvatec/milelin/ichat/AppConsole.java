package com.lanvatec.milelin.ichat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start console: launches MainActivity under Robolectric and stands in for the Dart side.
 * Each input line `<channel> <method> [json arguments]` is delivered as a method call and its
 * reply printed; whatever native code sends to Dart is printed as `<- channel method json`.
 * `trim <level>` delivers the system's onTrimMemory(level) to the app.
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
                if (line.equals("quit")) {
                    break;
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
                if (parts.length < 2) {
                    System.out.println("usage: <channel> <method> [json arguments]");
                    continue;
                }
                try {
                    Object arguments = DartProbe.parse(parts.length > 2 ? parts[2] : null);
                    System.out.println(DartProbe.call(activity.getFlutterEngine().getDartExecutor(), parts[0], parts[1], arguments));
                } catch (IllegalArgumentException e) {
                    System.out.println(e.getMessage());
                }
            }
            controller.pause().stop().destroy();
            System.out.println("MainActivity destroyed");
        }
    }
}
