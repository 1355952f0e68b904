package net.syrodex.sdk;

/**
 * Outcome of init and of game caching, delivered on the main thread.
 */
public interface SyroDexSDKListener {
    void onInitComplete();

    void onInitFailed();

    void onGameCacheProgress(boolean success, int gameId, float progress);

    void onGameCacheComplete(boolean success, int gameId);
}
