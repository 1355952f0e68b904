package net.syrodex.sdk;

import java.util.List;

/**
 * Receives the game page's sound bridge messages, with paths already resolved for playback.
 */
public interface SyroDexWebViewBridgeListener {
    void onSoundList(int gameId, List<String> paths);

    void onSoundPlay(String url, int count, float volume, String playId);

    void onMusicPlay(String url, float volume);

    void onSoundStop(String playId);

    void onMusicStop();
}
