/*
 * Robolectric tests of CacheWebViewClient.shouldInterceptRequest against a local GameServer whose
 * content the tests swap with put. A stored body is expected to be reused while the ?v= value
 * stays the same and fetched again when it changes. A failed fetch for a new value should still
 * give the old body without being kept, and pages in different model folders keep separate
 * versions.
 */
package net.syrodex.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.webkit.WebResourceResponse;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameCacheTest {

    @Test
    public void versionedScriptIsFetchedAgainOnlyWhenItsVersionChanges() throws Exception {
        GameServer server = new GameServer(0, "demo", "7", false).start();
        try {
            CacheWebViewClient client = client(server);
            String script = server.url() + "/sdks/base.js";

            server.put("/sdks/base.js", "v1");
            assertEquals("v1", body(client.shouldInterceptRequest(null, script + "?v=1")));
            server.put("/sdks/base.js", "v2");
            // The server now holds v2, but the unchanged ?v=1 must still be answered from the
            // stored copy.
            assertEquals("v1", body(client.shouldInterceptRequest(null, script + "?v=1")));
            assertEquals("v2", body(client.shouldInterceptRequest(null, script + "?v=2")));
        } finally {
            server.stop();
        }
    }

    /** A cache client of a game page in an activity, its game url pointed at the server. */
    private static CacheWebViewClient client(GameServer server) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CachePaths.init(activity);
        SdkConfig.getInstance().setGameUrl(server.url());
        return new CacheWebViewClient(activity, null, false);
    }

    /**
     * Drains the response stream and decodes it as UTF-8; a null response, where the client did
     * not intercept, fails the test with an exception.
     */
    private static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getData().transferTo(out);
        response.getData().close();
        return out.toString("UTF-8");
    }

    @Test
    public void versionWhoseDownloadFailedIsFetchedWhenAskedAgain() throws Exception {
        GameServer server = new GameServer(0, "demo", "7", false).start();
        // The port is kept so the server restarted below answers at the same address the script
        // URL names.
        int port = URI.create(server.url()).getPort();
        try {
            CacheWebViewClient client = client(server);
            String script = server.url() + "/sdks/base.js";

            server.put("/sdks/base.js", "v1");
            assertEquals("v1", body(client.shouldInterceptRequest(null, script + "?v=1")));
            server.stop();
            // The server is down, so this ?v=2 fetch fails, and the test expects the v1 body
            // rather than an error.
            assertEquals("v1", body(client.shouldInterceptRequest(null, script + "?v=2")));
            server = new GameServer(port, "demo", "7", false).start();
            server.put("/sdks/base.js", "v2");
            // Asking for ?v=2 again must fetch anew, so the failed attempt must not have been
            // stored as v2.
            assertEquals("v2", body(client.shouldInterceptRequest(null, script + "?v=2")));
        } finally {
            // Here server may be the restarted instance, so the one stopped is whichever is
            // current.
            server.stop();
        }
    }

    @Test
    public void eachModelsPageIsFetchedAgainWhenItsVersionChanges() throws Exception {
        GameServer server = new GameServer(0, "demo", "7", false).start();
        try {
            CacheWebViewClient client = client(server);
            String hd = server.url() + "/games/pond/hd/index.html";
            String full = server.url() + "/games/pond/full/index.html";

            server.put("/games/pond/hd/index.html", "hd 1");
            server.put("/games/pond/full/index.html", "full 1");
            assertEquals("hd 1", body(client.shouldInterceptRequest(null, hd + "?v=1")));
            assertEquals("full 1", body(client.shouldInterceptRequest(null, full + "?v=1")));
            server.put("/games/pond/hd/index.html", "hd 2");
            server.put("/games/pond/full/index.html", "full 2");
            // Each page keeps its own version, so bumping both to ?v=2 must return both new
            // bodies.
            assertEquals("hd 2", body(client.shouldInterceptRequest(null, hd + "?v=2")));
            assertEquals("full 2", body(client.shouldInterceptRequest(null, full + "?v=2")));
        } finally {
            server.stop();
        }
    }
}
