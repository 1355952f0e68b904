/*
 * Sends each SDK context setter of st_media_stream as a method name plus its JSON argument and
 * expects "null" from each. It then reads the StreamContext singleton to check that every value
 * arrived.
 */
package com.milelin.st_media_stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalbetec.utils.StreamContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job A: the SDK context setters of st_media_stream reach the stream context that init made. */
@RunWith(RobolectricTestRunner.class)
public class SdkContextJobTest {
    @Test
    public void settersReachTheStreamContext() {
        MediaStreamHarness host = new MediaStreamHarness();
        for (String call : new String[] {"setAppName {\"appName\":\"ichat\"}", "setVersionName {\"versionName\":\"9.1\"}",
                "setLanguageCode {\"languageCode\":\"ar\"}", "setUserId {\"userId\":\"u1\"}",
                "setCountryCode {\"countryCode\":\"EG\"}", "setAppDomain {\"appDomain\":\"app.example\"}",
                "setAmsConfigTestEnv {\"isTestEnv\":true}", "setZorroTestEnv {\"isTestEnv\":true}"}) {
            // The limit of 2 splits only at the first space, so the JSON argument stays whole even
            // if it contains spaces.
            String[] parts = call.split(" ", 2);
            assertEquals(call, "null", host.media(parts[0], parts[1]));
        }
        StreamContext context = StreamContext.getInstance();
        assertEquals("ichat", context.getAppName());
        assertEquals("9.1", context.getVersionName());
        assertEquals("ar", context.getLanguageCode());
        assertEquals("u1", context.getUserId());
        assertEquals("EG", context.getCountryCode());
        assertEquals("app.example", context.getAppDomain());
        // Both test-environment flags were set to true, so both must read true.
        assertTrue(context.getAmsConfigTestEnv() && context.getZorroTestEnv());
    }
}
