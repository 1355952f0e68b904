/*
 * Covers third_game init against a local GameServer. A good config makes init complete and report
 * onInitComplete, unpack the game package into the cache, and post start and success events to the
 * server. A config with a wrong sign makes init reply INIT_FAILED and report onInitFailed. Events
 * still reach Dart after the engine is attached to a second activity.
 */
package com.milelin.third_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.io.File;
import net.syrodex.sdk.GameServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThirdGameInitTest {
    private static final String INIT = "{\"appId\":\"demo\",\"appKey\":\"7\",\"isTest\":true}";
    private GameServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void initFetchesConfigAndGamePackageAndReportsEvents() throws Exception {
        server = new GameServer(0, "demo", "7", false).start().use();
        GameHarness game = new GameHarness(new ThirdGamePlugin());
        game.call("third_game_events", "listen", null);

        assertEquals("null", game.init(INIT));
        assertTrue(GameHarness.sent("third_game_events").contains("event {\"event\":\"onInitComplete\"}"));
        // the game package (game_libs.zip) is extracted into the cache that CacheWebViewClient serves
        File page = new File(game.activity.getCacheDir(), "qn_caches/games/pond/full/index.html");
        // Unpacking may finish after init replies, so the file is awaited for up to 30 seconds.
        assertTrue(GameHarness.await(page::isFile));
        // Server-side events arrive later; once sdk_init_success is seen, sdk_start is checked
        // directly.
        assertTrue(GameHarness.await(() -> server.events().toString().contains("\"name\":\"sdk_init_success\"")));
        assertTrue(server.events().toString().contains("\"name\":\"sdk_start\""));
    }

    @Test
    public void configWithWrongSignFailsInit() throws Exception {
        // The true fourth argument makes the server hand out a config with a wrong sign.
        server = new GameServer(0, "demo", "7", true).start().use();
        GameHarness game = new GameHarness(new ThirdGamePlugin());
        game.call("third_game_events", "listen", null);

        assertEquals("error INIT_FAILED", game.init(INIT));
        assertTrue(GameHarness.sent("third_game_events").contains("event {\"event\":\"onInitFailed\"}"));
    }

    @Test
    public void eventsStillReachDartAfterTheActivityIsReattached() throws Exception {
        server = new GameServer(0, "demo", "7", false).start().use();
        GameHarness game = new GameHarness(new ThirdGamePlugin());
        game.call("third_game_events", "listen", null);
        // Attaching a fresh activity before init replaces the one the harness attached.
        game.engine.attachToActivity(Robolectric.buildActivity(Activity.class).setup().get());

        assertEquals("null", game.init(INIT));
        assertTrue(GameHarness.sent("third_game_events").contains("event {\"event\":\"onInitComplete\"}"));
    }
}
