/*
 * Live PK callbacks: ready, start with both hosts, error and stop.
 */
package com.jalbetec.listener;

public interface LivePkListener {
    void onPkReady();

    void onPkStart(String host, String peerHost);

    void onPkError(int code, String host, String extend);

    void onPkStop();

}
