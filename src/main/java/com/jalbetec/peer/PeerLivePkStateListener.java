package com.jalbetec.peer;

import android.view.SurfaceView;

/**
 * PK state a peer engine reports for a live room's one-to-one PK.
 */
public interface PeerLivePkStateListener {
    void onPkStart(String uid, String remoteUid, SurfaceView remoteSurfaceView);

    void onPkStop();

    void onPkError(int error, String errorMessage, String stream);
}
