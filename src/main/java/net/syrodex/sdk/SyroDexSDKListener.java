package net.syrodex.sdk;

/**
 * Outcome of init and of game caching, delivered on the main thread.
 */
public interface SyroDexSDKListener {
    void onInitComplete();

    void onInitFailed();

    void onGameCacheProgress(boolean isActiveGame, int gameId, float progress);

    void onGameCacheComplete(boolean isActiveGame, int gameId);
}
