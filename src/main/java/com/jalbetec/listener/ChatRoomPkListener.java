/*
 * Chat room PK callbacks for ready, start with both hosts, error and stop.
 */
package com.jalbetec.listener;

/**
 * 聊天室PK监听器
 */
public interface ChatRoomPkListener {
    void onPkReady();

    void onPkStart(String host, String peerHost);

    void onPkError(int code, String host, String extend);

    void onPkStop();
}
