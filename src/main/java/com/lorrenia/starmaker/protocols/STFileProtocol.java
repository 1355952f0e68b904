/*
 * Treats the whole string as a file path and opens it; a missing or unreadable file yields null.
 */
package com.lorrenia.starmaker.protocols;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class STFileProtocol extends STBaseProtocol {
    @Override
    protected InputStream getInputStream(String uriString) {
        try {
            return new FileInputStream(new File(uriString));
        } catch (Exception e) {
        }
        return null;
    }
}
