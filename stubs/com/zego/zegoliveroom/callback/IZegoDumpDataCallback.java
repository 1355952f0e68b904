// Stand-in for the Zego LiveRoom SDK (zegoliveroom): no media, no network.
package com.zego.zegoliveroom.callback;

public interface IZegoDumpDataCallback {
    void onRequestDumpData();
    void onRequestUploadDumpData(String dumpDir, boolean takePhoto);
    void onStartDumpData(int errorCode);
    void onStopDumpData(int errorCode, String dumpDir);
    void onUploadDumpData(int errorCode);
}
