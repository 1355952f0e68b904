/*
 * Robolectric test that loads one native ad through the google_mobile_ads channel for each of
 * three factory ids. It checks the rendered headline, the call to action, the missing body and
 * icon, and the bound flag. An unregistered factory id must yield a NativeAdError code.
 */
package com.lanvatec.milelin.ichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdFactoriesTest {
    @Test
    public void eachRegisteredFactoryRendersTheAdsAssets() {
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // Pre-incremented per ad, so the three factories get ids 1, 2 and 3, distinct from the 9
        // used for the unknown factory.
        int adId = 0;
        for (String factoryId : new String[] {"myAdFactory", "myDoubleAdFactory", "myChatAdFactory"}) {
            Map<String, Object> ad = new HashMap<>();
            ad.put("adId", ++adId);
            ad.put("factoryId", factoryId);
            ad.put("headline", "Headline " + factoryId);
            ad.put("callToAction", "Install");

            Map<?, ?> shown = (Map<?, ?>) DartProbe.call(dart, "plugins.flutter.io/google_mobile_ads", "loadNativeAd", ad).value;

            assertEquals("Headline " + factoryId, shown.get("headline"));
            assertEquals("Install", shown.get("callToAction"));
            // No body or icon was put into the ad, so the rendered map reports body as null and
            // icon as false.
            assertNull(shown.get("body"));
            assertEquals(false, shown.get("icon"));
            assertEquals(true, shown.get("bound"));
        }
        Map<String, Object> unknown = new HashMap<>();
        unknown.put("adId", 9);
        unknown.put("factoryId", "nope");
        assertEquals("NativeAdError", DartProbe.call(dart, "plugins.flutter.io/google_mobile_ads", "loadNativeAd", unknown).code);
    }
}
