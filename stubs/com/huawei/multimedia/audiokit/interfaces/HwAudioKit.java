// Stand-in for Huawei AudioKit (not on Maven Central): the kit connects at once and answers on the main looper.
package com.huawei.multimedia.audiokit.interfaces;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class HwAudioKit {
    public static final int AUDIO_KIT_SUCCESS = 0;

    public enum FeatureType {
        HWAUDIO_FEATURE_KARAOKE
    }

    private final Context context;
    private final IAudioKitCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean initialized;

    public HwAudioKit(Context context, IAudioKitCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Connects to the audio service; the callback gets {@link #AUDIO_KIT_SUCCESS}.
     */
    public void initialize() {
        initialized = true;
        post(AUDIO_KIT_SUCCESS);
    }

    /**
     * The feature of the given type, or null before {@link #initialize()}; the karaoke feature
     * reports {@link HwAudioKaraokeFeatureKit#KARAOKE_SUCCESS} through the kit's callback.
     */
    public HwAudioKaraokeFeatureKit createFeature(FeatureType type) {
        if (!initialized || type != FeatureType.HWAUDIO_FEATURE_KARAOKE) {
            return null;
        }
        post(HwAudioKaraokeFeatureKit.KARAOKE_SUCCESS);
        return new HwAudioKaraokeFeatureKit(context);
    }

    public void destroy() {
        initialized = false;
    }

    private void post(int resultCode) {
        if (callback != null) {
            handler.post(() -> callback.onResult(resultCode));
        }
    }
}
