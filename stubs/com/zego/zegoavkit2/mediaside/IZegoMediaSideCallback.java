// Stand-in for the Zego LiveRoom SDK (zegoavkit2): no media, no network.
package com.zego.zegoavkit2.mediaside;

import java.nio.ByteBuffer;

public interface IZegoMediaSideCallback {
    void onRecvMediaSideInfo(String streamID, ByteBuffer data, int dataLen);
    void onRecvMediaSideInfo(ZegoMediaSideInfoParams params);
}
