/*
 * Resolves the URL as a Uri and opens it through the ContentResolver. Returns null when there is
 * no context or the open throws.
 */
package com.lorrenia.starmaker.ffmpeg.protocols;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

public class STContentProtocol extends STBaseProtocol {
    private Context mContext;

    public STContentProtocol(Context context) {
        mContext = context;
    }

    @Override
    protected InputStream getInputStream(String url) {
        if (mContext == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        try {
            return mContext.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            return null;
        }
    }
}
