/*
 * Opens a content URI through the context's ContentResolver and hands the stream to
 * STBaseProtocol. A missing context or any exception from the resolver yields a null stream.
 */
package com.lorrenia.starmaker.protocols;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

public class STContentProtocol extends STBaseProtocol {

    private Context mContext;

    public STContentProtocol(Context context) {
        mContext = context;
    }

    @Override
    protected InputStream getInputStream(String uriString) {
        if (mContext == null) {
            return null;
        }

        Uri uri = Uri.parse(uriString);
        try {
            return mContext.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
        }
        return null;
    }

}
