/*
 * Multi-party PK callbacks for ready, start, stop and error, keyed by the PK room id.
 */
package com.jalbetec.listener;

public interface LiveMultiPkListener {
    void onMultiPkReady();

    void onMultiPkStart(String pkRoomId, String pkHostId);

    void onMultiPkStop(String pkRoomId);

    void onMultiPkError(int code, String roomId, String description);

}
