/*
 * Robolectric tests of ConfigManager.query against a local AMSServer. One test checks the request
 * sent and the parsed answer; the other checks that an unreachable server still completes the
 * callback, with null. Before each test, StreamContext gets the application and the app name
 * ichat, which the request's query must carry.
 */
package com.jalbetec.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalbetec.AMSServer;
import com.jalbetec.utils.StreamContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    /**
     * Sets both enableAutoVideoQuality and viewerIsCnc to 1, so the returned entry and the later
     * getViewerIsCnc read can both be checked.
     */
    private static final String CONFIG =
            "{\"engineParameter\":{\"live\":{\"secondStreamer\":{\"enableAutoVideoQuality\":1,\"viewerIsCnc\":1}}}}";

    @Before
    public void setUp() {
        StreamContext.getInstance().init(RuntimeEnvironment.getApplication());
        StreamContext.getInstance().setAppName("ichat");
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each round so a
     * callback posted there can run. It returns without failing and leaves a timeout for the
     * assertions to catch.
     */
    private static void waitFor(AtomicBoolean done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void queryFetchesParsesAndKeepsTheConfig() throws Exception {
        AtomicReference<ConfigManagerQueryEntry> result = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        try (AMSServer server = new AMSServer().put("/sfu_lb/ams/v1", CONFIG).use()) {
            ConfigManager.INSTANCE.query("42", entry -> {
                result.set(entry);
                done.set(true);
            });
            // take() yields the request the server received, so the path and query are checked
            // before waiting for the answer.
            AMSServer.Request request = server.take();
            assertEquals("/sfu_lb/ams/v1", request.path);
            assertTrue(request.query, request.query.contains("userId=42"));
            assertTrue(request.query, request.query.contains("appName=ichat"));
            waitFor(done);
        }
        assertNotNull(result.get());
        assertEquals(1, result.get().engineParameter.live.secondStreamer.enableAutoVideoQuality);
        // the answer is kept: later reads parse the stored config
        assertEquals(1, ConfigManager.INSTANCE.getViewerIsCnc());
    }

    @Test
    public void unreachableServerCompletesWithNull() throws Exception {
        AtomicReference<ConfigManagerQueryEntry> result = new AtomicReference<>(new ConfigManagerQueryEntry());
        AtomicBoolean done = new AtomicBoolean();
        // The address of a started-then-closed server points at a port nothing listens on; it is
        // saved before close and set again after, so query targets that dead address.
        AMSServer server = new AMSServer().use();
        String base = System.getProperty("ams.server");
        server.close();
        System.setProperty("ams.server", base);
        try {
            ConfigManager.INSTANCE.query("43", entry -> {
                result.set(entry);
                done.set(true);
            });
            waitFor(done);
        } finally {
            // Cleared so the dead address does not reach later tests.
            System.clearProperty("ams.server");
        }
        assertTrue(done.get());
        // The result started non-null, so a null here shows the callback ran with null rather than
        // never ran.
        assertNull(result.get());
    }
}
