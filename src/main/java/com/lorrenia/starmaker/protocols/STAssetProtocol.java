package com.lorrenia.starmaker.protocols;

import android.content.Context;

import java.io.InputStream;

/**
 * 本地assets文件获取
 */
public class STAssetProtocol extends STBaseProtocol {

    /**
     * Without a context every open yields a null stream.
     */
    private Context mContext;

    public STAssetProtocol(Context context) {
        mContext = context;
    }

    @Override
    protected InputStream getInputStream(String uriString) {
        if (mContext == null) {
            return null;
        }

        uriString = uriString.replace(STStreamProtocolFactory.SCHEME_ASSET, "");

        try {
            return mContext.getAssets().open(uriString);
        } catch (Exception e) {
        }
        return null;
    }
}
