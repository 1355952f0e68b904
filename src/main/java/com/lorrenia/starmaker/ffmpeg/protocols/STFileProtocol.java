/*
 * Treats the URL as a plain file path and opens a FileInputStream. Returns null if the open fails.
 */
package com.lorrenia.starmaker.ffmpeg.protocols;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class STFileProtocol extends STBaseProtocol {
    @Override
    protected InputStream getInputStream(String url) {
        InputStream is = null;
        try {
            File file = new File(url);
            is = new FileInputStream(file);
        } catch (Exception e) {
        }

        return is;
    }
}
