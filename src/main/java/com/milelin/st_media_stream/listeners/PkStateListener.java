/*
 * Callbacks for a PK session's ready, start, stop and error events, each relayed one-to-one by
 * ListenerAdapters.
 */
package com.milelin.st_media_stream.listeners;

/**
 * pk状态
 */
public interface PkStateListener {

    void onPkStart(String anchorStreamId, String pkStreamId);

    void onPkStop();

    void onPkError(int code, String anchorStreamId, String pkStreamId);

    void onPkReady();

}
