/*
 * Checks that getUriForFilePath copies a cache file into share_plus under the files directory and
 * returns a content URI from the app's provider authority, with the space in the name
 * percent-encoded as %20.
 */
package com.pelrorix.socialshare.pelrorix_social_share.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Test
    public void sharesACopyThroughTheAppsFileProvider() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photo = new File(context.getCacheDir(), "photo 1.jpg");
        // Three bytes are enough, since only the copy's existence is checked.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});

        Uri uri = FileUtils.getUriForFilePath(photo.getPath(), context);

        assertEquals("content://com.lanvatec.milelin.ichat.provider/share_plus/photo%201.jpg", uri.toString());
        assertTrue(new File(context.getFilesDir(), "share_plus/photo 1.jpg").isFile());
    }
}
