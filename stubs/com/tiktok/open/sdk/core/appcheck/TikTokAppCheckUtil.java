// Stand-in for TikTok OpenSDK's TikTokAppCheckUtil: asks the package manager whether a TikTok app is installed.
package com.tiktok.open.sdk.core.appcheck;

import android.content.Context;
import android.content.pm.PackageManager;

public final class TikTokAppCheckUtil {
    private static final String[] PACKAGES = {"com.zhiliaoapp.musically", "com.ss.android.ugc.trill"};

    private TikTokAppCheckUtil() { }

    public static boolean isTikTokAppInstalled(Context context) {
        for (String pkg : PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
                // Try the next package name.
            }
        }
        return false;
    }
}
