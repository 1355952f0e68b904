// Stand-in for the Zego LiveRoom SDK: no media, no network.
package com.zego.zegoavkit2;

public final class ZegoExternalVideoCapture {
    private static volatile ZegoVideoCaptureFactory factory;

    private ZegoExternalVideoCapture() {}

    public static void setVideoCaptureFactory(ZegoVideoCaptureFactory captureFactory, int channelIndex) {
        factory = captureFactory;
    }
}
