package com.jalbetec.peer;

/**
 * PK state a peer engine reports for a voice-chat room's PK with another room.
 */
public interface PeerChatPkStateListener {
    void onPkStart(String roomId, String pkRoomId);

    void onPkStop();

    void onPkError(int error, String pkRoomId, String message);
}
