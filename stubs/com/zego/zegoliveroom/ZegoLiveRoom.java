// Stand-in for Zego LiveRoom SDK's ZegoLiveRoom: keeps the SDK context the app hands it.
package com.zego.zegoliveroom;

import android.app.Application;

public class ZegoLiveRoom {
    private static SDKContext sdkContext;

    public interface SDKContext {
        String getSoFullPath();

        String getLogPath();

        Application getAppContext();
    }

    public static void setSDKContext(SDKContext context) {
        sdkContext = context;
    }

    public static SDKContext getSDKContext() {
        return sdkContext;
    }
}
