/*
 * Process-wide singleton that logs its version when created and stores the application Context.
 * init also hands that Context to App.INSTANCE and STStreamProtocolFactory.
 */
package com.lorrenia.starmaker.audio;

import android.content.Context;
import android.util.Log;

import com.lorrenia.starmaker.protocols.STStreamProtocolFactory;
import com.lorrenia.starmaker.smsoloader.App;
import com.lorrenia.starmaker.utils.AudioUtils;

public class STAudioEngine {

    public static final String VERSION_NAME = "1.2.33";

    static {
        // A failed native library load is only printed here, so the class still finishes
        // initializing.
        try {
            AudioUtils.loadMediaCoreLibraryOnce();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    private static STAudioEngine mInstance;

    private Context mContext;

    public static synchronized STAudioEngine getInstance() {
        if (mInstance == null) {
            mInstance = new STAudioEngine();
        }
        return mInstance;
    }

    private STAudioEngine() {
        Log.e("STAudioEngine", String.format("--->VERSION: %s\n--->commit: %s\n--->PRODUCER_DATE_TIME: %s", VERSION_NAME, "", "2026-06-12 15:54:55"));
    }

    public void init(Context context) {
        // Stores the application Context rather than the one passed in, so the singleton does not
        // hold on to an Activity. A null argument sets all three holders to null.
        mContext = context == null ? null : context.getApplicationContext();
        App.INSTANCE = mContext;
        STStreamProtocolFactory.setAppContext(mContext);
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
