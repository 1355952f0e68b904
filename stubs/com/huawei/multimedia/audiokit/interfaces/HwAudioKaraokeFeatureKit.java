// Stand-in for Huawei AudioKit (not on Maven Central): the karaoke (system ear-back) feature keeps its switch and parameters.
package com.huawei.multimedia.audiokit.interfaces;

import android.content.Context;

import java.util.EnumMap;
import java.util.Map;

public class HwAudioKaraokeFeatureKit {
    public static final int KARAOKE_SUCCESS = 1000;
    public static final int SUCCESS = 0;
    public static final int ERROR_DESTROYED = -1;

    public enum ParameName {
        CMD_SET_VOCAL_VOLUME_BASE
    }

    private final Map<ParameName, Integer> parameters = new EnumMap<>(ParameName.class);
    private boolean enabled;
    private boolean destroyed;

    HwAudioKaraokeFeatureKit(Context context) {
    }

    public int enableKaraokeFeature(boolean enable) {
        if (destroyed) {
            return ERROR_DESTROYED;
        }
        // The switch is only stored. Unlike the Huawei kit, no ear-back audio is turned on or off.
        enabled = enable;
        return SUCCESS;
    }

    public int setParameter(ParameName name, int value) {
        if (destroyed) {
            return ERROR_DESTROYED;
        }
        parameters.put(name, value);
        return SUCCESS;
    }

    public void destroy() {
        enabled = false;
        destroyed = true;
    }
}
