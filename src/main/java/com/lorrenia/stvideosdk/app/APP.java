package com.lorrenia.stvideosdk.app;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * Holds the application context for the video SDK. The schedulers and the engine set it when
 * they are created; the helpers that have no context of their own read it here.
 */
public enum APP {
    INSTANCE;

    private volatile Context mContext;

    public void setContext(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
    }

    public Context getContext() {
        return mContext;
    }

    public AssetManager getAssets() {
        Context context = mContext;
        return context != null ? context.getAssets() : null;
    }
}
