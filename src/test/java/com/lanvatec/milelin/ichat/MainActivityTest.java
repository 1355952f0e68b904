package com.lanvatec.milelin.ichat;

import static org.junit.Assert.assertEquals;

import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndAnswersTheVideoCompatChannel() {
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();

        assertEquals("null", DartProbe.call(dart, "ichat/video_compat", "setMtkSoftDecodeEnabled",
                Collections.singletonMap("enabled", false)).toString());
        assertEquals("not implemented", DartProbe.call(dart, "ichat/video_compat", "nothing", null).toString());
    }
}
