/*
 * Robolectric test of the hardware_info method channel on MainActivity's engine. It installs a
 * Chrome package first, then calls each method through DartProbe and checks the shape or value of
 * each answer. It also checks that a GPU name read once is stored in FlutterSharedPreferences
 * under flutter.gpu and is answered again after its source property is cleared.
 */
package com.lanvatec.milelin.ichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HardwareInfoPluginTest {
    /**
     * Calls a hardware_info method with no arguments and fails, with the method name as the
     * message, unless the reply kind is success; it hands back the reply value for the caller's
     * checks.
     */
    private static Object call(DartExecutor dart, String method) {
        DartProbe.Reply reply = DartProbe.call(dart, "hardware_info", method, null);
        assertEquals(method, "success", reply.kind);
        return reply.value;
    }

    @Test
    public void answersItsNineMethods() {
        // Installed before the activity starts so the package manager can report this versionName
        // to getChromeVersion.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "120.0.6099.43";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chrome);
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();

        assertEquals("Android 15", call(dart, "getPlatformVersion"));
        Map<?, ?> times = (Map<?, ?>) call(dart, "getStarUpTimes");
        assertTrue(((Number) times.get("activity_resume_time")).longValue() > 0);
        assertTrue(((Number) times.get("activity_on_resume_num")).longValue() >= 1);
        assertTrue(((Map<?, ?>) call(dart, "getMemoryStats")).containsKey("summary.total-pss"));
        assertTrue(Long.parseLong((String) call(dart, "getPssMemory")) > 0);
        // The native library answers the device's GPU once; later queries answer the cached one.
        System.setProperty("device.gpu", "Adreno (TM) 650");
        assertEquals("Adreno (TM) 650", call(dart, "getGPUInfo"));
        // With the property gone, a matching answer below can only come from the stored value.
        System.clearProperty("device.gpu");
        // The stored copy lives in the FlutterSharedPreferences file under the key flutter.gpu.
        assertEquals("Adreno (TM) 650", RuntimeEnvironment.getApplication()
                .getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.gpu", null));
        assertEquals("Adreno (TM) 650", call(dart, "getGPUInfo"));
        assertEquals("120.0.6099.43", call(dart, "getChromeVersion"));
        assertEquals("false", ((Map<?, ?>) call(dart, "getSocModel")).get("is_mtk_device"));
        assertTrue(call(dart, "getCpuParts") instanceof List);
        assertTrue(((Number) call(dart, "getYearClass")).intValue() >= 2009);
        // An unknown method name gets the channel's not implemented reply instead of a success.
        assertEquals("not implemented", DartProbe.call(dart, "hardware_info", "nothing", null).toString());
    }
}
