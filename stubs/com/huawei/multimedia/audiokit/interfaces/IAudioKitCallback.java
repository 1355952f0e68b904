// Stand-in for Huawei AudioKit (not on Maven Central): the result callback of HwAudioKit.
package com.huawei.multimedia.audiokit.interfaces;

public interface IAudioKitCallback {
    void onResult(int resultCode);
}
