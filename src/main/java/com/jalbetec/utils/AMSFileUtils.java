package com.jalbetec.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the zip utilities.
 */
public class AMSFileUtils {

    /**
     * True when the directory exists afterwards.
     */
    public static boolean mkdirs(String dirPath) {
        File dir = new File(dirPath);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Renames src to dest; across file systems it copies and deletes the source.
     */
    public static void move(File src, File dest) throws IOException {
        if (src.renameTo(dest)) {
            return;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            AMSIOUtils.copy(in, out);
        }
        if (!src.delete()) {
            throw new IOException("delete " + src + " failed");
        }
    }

    /**
     * The file for a zip entry below baseDir; missing parent folders are created.
     */
    public static File getRealFileName(String baseDir, String entryName) {
        File file = new File(baseDir, entryName);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }
}
