package net.syrodex.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.webkit.WebResourceResponse;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.CachePaths;
import unnamed.CacheWebViewClient;
import unnamed.SdkConfig;

@RunWith(RobolectricTestRunner.class)
public class GameCacheTest {

    @Test
    public void versionedScriptIsFetchedAgainOnlyWhenItsVersionChanges() throws Exception {
        GameServer server = new GameServer(0, "demo", "7", false).start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            CachePaths.init(activity);
            SdkConfig.getInstance().setGameUrl(server.url());
            CacheWebViewClient client = new CacheWebViewClient(activity, null, false);
            String script = server.url() + "/sdks/base.js";

            server.put("/sdks/base.js", "v1");
            assertEquals("v1", body(client.shouldInterceptRequest(null, script + "?v=1")));
            server.put("/sdks/base.js", "v2");
            assertEquals("v1", body(client.shouldInterceptRequest(null, script + "?v=1")));
            assertEquals("v2", body(client.shouldInterceptRequest(null, script + "?v=2")));
        } finally {
            server.stop();
        }
    }

    private static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getData().transferTo(out);
        response.getData().close();
        return out.toString("UTF-8");
    }
}
