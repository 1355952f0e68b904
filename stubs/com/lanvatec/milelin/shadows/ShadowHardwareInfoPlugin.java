// Stand-in for the native 'hardware' library's GPU query under Robolectric: stringFromJNI answers the device's GPU name set by -Ddevice.gpu (unset: null).
package com.lanvatec.milelin.shadows;

import com.lanvatec.milelin.hardware.hardwareInfo.HardwareInfoPlugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = HardwareInfoPlugin.class, isInAndroidSdk = false)
public class ShadowHardwareInfoPlugin {
    @Implementation
    protected String stringFromJNI() {
        return System.getProperty("device.gpu");
    }
}
