package com.lorrenia.starmaker.ffmpeg.util;

import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * File helpers of the FFmpeg tools.
 */
public class SMFileUtils {

    /**
     * Writes content (UTF-8) to the file, replacing it, and syncs it to the disk before returning.
     *
     * @return false when the file could not be written
     */
    public static boolean writeFileWithSync(String path, String content) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.getFD().sync();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * MIME type of the file by its extension, or null for an empty path.
     */
    public static String getFileMimeType(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return MimeUtils.getType(path);
    }
}
