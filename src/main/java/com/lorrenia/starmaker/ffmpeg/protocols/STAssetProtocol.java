package com.lorrenia.starmaker.ffmpeg.protocols;

import android.content.Context;

import java.io.InputStream;

public class STAssetProtocol extends STBaseProtocol {
    private Context mContext;

    public STAssetProtocol(Context context) {
        this.mContext = context;
    }

    @Override
    protected InputStream getInputStream(String url) {
        if (mContext == null) {
            return null;
        }
        String assetPath = url.replace("assets://", "");
        InputStream is = null;
        try {
            is = mContext.getAssets().open(assetPath);
            // The context is cleared after the first successful open, so any later call returns
            // null.
            mContext = null;
        } catch (Exception e) {
        }

        return is;
    }
}
