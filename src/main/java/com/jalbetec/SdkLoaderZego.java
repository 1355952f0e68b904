/*
 * Hands the ZegoLiveRoom SDK an application context and a log directory, and works out a per-app
 * root folder for SDK logs. setZegoSDKContext must run before the SDK needs these values. The log
 * path it reports is getZegoRootPath plus getZegoSubLogFolder, and both rest on the cached result
 * of getSDKLogRootPath.
 */
package com.jalbetec;

import android.app.Application;
import android.text.TextUtils;

import com.zego.zegoliveroom.ZegoLiveRoom;

import java.io.File;

/**
 * a tool for SDK load
 */

public class SdkLoaderZego {

    /********************************* Zego 参数 ***********************************/

    /**
     * 设置即构sdk相关的app上下文和获取日志路径实现函数
     *
     * @param application 必填参数，application上下文
     */
    public static void setZegoSDKContext(final Application application) throws Exception {
        // The SDK calls back into this object later, so the log path is built each time the SDK
        // asks for it.
        ZegoLiveRoom.setSDKContext(new ZegoLiveRoom.SDKContext() {

            @Override
            public String getSoFullPath() {
                // 返回null，不指定SO目录
                return null;
            }

            @Override
            public String getLogPath() {
                // 开发者可以改为返回其他的自定义目录
                return getZegoRootPath(application) + getZegoSubLogFolder();
            }

            @Override
            public Application getAppContext() {
                return application;
            }

        });
    }

    public static String getZegoSubLogFolder() {
        return "log";
    }

    public static String getZegoRootPath(Application application) {
        return getSDKLogRootPath(application) + "/zego/";
    }

    /**
     * Empty means not yet resolved; once set, the value is reused for as long as the class stays
     * loaded.
     */
    private static String sdkLogRootPath = "";

    public static String getSDKLogRootPath(Application application) {

        if (TextUtils.isEmpty(sdkLogRootPath)) {
            // getExternalFilesDir returns null when shared storage is unavailable, hence the
            // fallback to internal storage.
            final File appRootDir = application.getExternalFilesDir("");
            if (null != appRootDir) {
                // the path would be like: /sdcard/Android/data/app-package/files/
                sdkLogRootPath = appRootDir.getAbsolutePath() + "/sdk";
            } else {
                // the path would be like: /data/data/app-package/files/
                String path = application.getFilesDir().getAbsolutePath();
                sdkLogRootPath = path + "/sdk";
            }
        }

        return sdkLogRootPath;
    }
}
