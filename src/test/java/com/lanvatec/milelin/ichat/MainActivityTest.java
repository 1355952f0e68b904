/*
 * Robolectric test that runs MainActivity through setup and checks that the ichat/video_compat
 * channel is bound on its engine. setMtkSoftDecodeEnabled must answer null and any other method
 * must be not implemented, after which the activity is paused, stopped and destroyed.
 */
package com.lanvatec.milelin.ichat;

import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.BinaryMessenger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBindsTheVideoCompatChannel() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger messenger = controller.get().getFlutterEngine().getDartExecutor();

        assertEquals("null", DartProbe.call(messenger, "ichat/video_compat", "setMtkSoftDecodeEnabled",
                DartProbe.parse("{\"enabled\":false}")).toString());
        assertEquals("not implemented", DartProbe.call(messenger, "ichat/video_compat", "nothing", null).toString());

        // Drives the rest of the lifecycle so the activity's teardown runs with the channel bound.
        controller.pause().stop().destroy();
    }
}
