package net.syrodex.sdk;

/**
 * Room and seat calls of the game; the JS bridge delivers them only to an api of this type.
 */
public interface SyroDexApiExtended extends SyroDexApi {
    void onReady();

    void onNotLeave();

    void onSitDown();

    void onSitDownFailed();

    void onStandUp();

    void onHelp();

    void onCloseRoomComplete();
}
