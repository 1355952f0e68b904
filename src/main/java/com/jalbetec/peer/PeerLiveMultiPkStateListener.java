package com.jalbetec.peer;

import android.view.SurfaceView;

/**
 * PK state a peer engine reports for a live room's multi-streamer PK.
 */
public interface PeerLiveMultiPkStateListener {
    void onPeerMultiPkStart(String currentUid, String remoteUid, SurfaceView surfaceView);

    void onPeerMultiPkStop(String remoteUid);

    void onPeerMultiPkError(int errCode, String uid, String message);
}
