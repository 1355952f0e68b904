/*
 * Robolectric test of AMSLogManager.uploadNormalLog. It writes one log file under Spdlog's normal
 * log directory, serves upload credentials from a local AMSServer, and points cos.local.dir at a
 * temporary folder, where the stored upload is then looked for as a file. The zip found below the
 * bucket and app folders must carry the user id in its name and hold the log's bytes unchanged.
 */
package com.jalbetec.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalbetec.AMSServer;
import com.jalbetec.utils.StreamContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class AMSLogManagerTest {
    /**
     * The bucket logs-1 given here becomes the first folder under cos.local.dir in the expected
     * upload path at 613.
     */
    private static final String CREDENTIALS = "{\"cos\":{\"bucket\":\"logs-1\",\"region\":\"ap-test\",\"appid\":\"1\"},"
            + "\"credentials\":{\"TmpSecretId\":\"id\",\"TmpSecretKey\":\"key\",\"Token\":\"token\"},\"timestamp\":0}";

    @Rule
    public TemporaryFolder cosDir = new TemporaryFolder();

    @After
    public void tearDown() {
        // Cleared after each test so later tests do not write into a deleted temporary folder.
        System.clearProperty("cos.local.dir");
    }

    /**
     * The normal logs are zipped and stored in the credentials' bucket under the app's folder.
     */
    @Test
    public void uploadNormalLogStoresTheZippedLogs() throws Exception {
        StreamContext context = StreamContext.getInstance();
        context.init(RuntimeEnvironment.getApplication());
        context.setAppName("ichat");
        context.setUserId("1001");
        System.setProperty("cos.local.dir", cosDir.getRoot().getPath());
        File normal = new File(Spdlog.getLogDirPath(), "normal");
        normal.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(normal, "a.log"))) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }

        // Expected layout: the bucket, then ams/android/, then the app name set above, with a day
        // folder below that.
        File appDir = new File(cosDir.getRoot(), "logs-1/ams/android/ichat");
        try (AMSServer server = new AMSServer().put("/api/tcos/log", CREDENTIALS).use()) {
            AMSLogManager.uploadNormalLog();
            AMSServer.Request request = server.take();
            assertNotNull(request);
            assertTrue(request.query, request.query.contains("userId=1001"));
            // The upload finishes after the credentials request, so the zip is polled for about 5
            // s while the server is still open.
            for (int i = 0; i < 500 && zipIn(appDir) == null; i++) {
                Thread.sleep(10);
            }
        }

        File zip = zipIn(appDir);
        assertNotNull(zip);
        // The name begins with the log type and the user id set above: normal_1001_.
        assertTrue(zip.getName(), zip.getName().startsWith("normal_1001_"));
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry("a.log");
            assertNotNull(entry);
            try (InputStream in = zipFile.getInputStream(entry)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                assertEquals("hello", bytes.toString("UTF-8"));
            }
        }
    }

    private static File zipIn(File appDir) {
        File[] days = appDir.listFiles();
        if (days == null || days.length == 0) {
            return null;
        }
        // Only the first day folder is searched, and a zero-length zip counts as absent, so a file
        // still being written is not opened.
        File[] zips = days[0].listFiles((dir, name) -> name.endsWith(".zip"));
        return zips == null || zips.length == 0 || zips[0].length() == 0 ? null : zips[0];
    }
}
