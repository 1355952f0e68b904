package net.syrodex.sdk;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.syrodex.sdk.models.GameSoundListItem;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Game and sound addresses, game preloading and the stored sound lists. A game lives at
 * {domain}/{list dir}/{game dir}/{model}/, and the cache mirrors the path below the domain.
 */
public class UrlBuilder {

    /** Host of the games' sound files; SyroDexSDK matches sound urls against the same prefix. */
    public static final String SOUND_HOST = "https://ac-livegame.cdn1.example/games_sounds/";

    public interface Callback {
        void onGameSoundList(int gameId, List<String> soundPaths, List<GameSoundListItem> items);

        void onGameCacheComplete(boolean success, int gameId);

        void onGameCacheProgress(boolean success, int gameId, float rate);
    }

    /** Base address of a game, ending with "/". */
    public static String build(boolean https, String domain, String listDir, String gameDir, String model) {
        return (https ? "https://" : "http://") + domain + "/" + gamePath(listDir, gameDir, model);
    }

    /** "games/pond/full/": the non-empty parts, each followed by "/". */
    static String gamePath(String listDir, String gameDir, String model) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{listDir, gameDir, model}) {
            String p = normalizePart(part);
            if (!p.isEmpty()) {
                sb.append(p).append('/');
            }
        }
        return sb.toString();
    }

    private static String normalizePart(String part) {
        String p = part == null ? "" : part.trim();
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * The game's entry page on the selected domain, versioned by the game's ver and carrying the
     * platform, user and device; the game's own query is appended as given.
     */
    public static String buildGameUrl(boolean isAg, GameInfo game, String model) {
        SdkConfig config = SdkConfig.getInstance();
        ServerConfig list = isAg ? config.getAgGameList() : config.getGameList();
        String base = isAg ? config.getAgUrl() : config.getGameUrl();
        UrlSet urls = config.urls;
        StringBuilder url = new StringBuilder(base != null ? base : "")
                .append(gamePath(list != null ? list.dir : null, game.dir, model))
                .append("index.html?v=").append(game.ver);
        appendParam(url, "platform", config.getPlatform());
        appendParam(url, "uid", urls.userId);
        appendParam(url, "name", urls.userName);
        appendParam(url, "avatar", urls.userAvatar);
        appendParam(url, "lang", urls.language);
        appendParam(url, "device", urls.deviceId);
        if (game.query != null && !game.query.isEmpty()) {
            url.append('&').append(game.query);
        }
        return url.toString();
    }

    private static void appendParam(StringBuilder url, String key, String value) {
        if (value != null) {
            url.append('&').append(key).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
    }

    /**
     * Runs on the calling thread: fetches the entry page of each model of each game into the
     * cache (kept if already there), then hands on the game's stored sound list. Unknown ids
     * complete with false.
     */
    public static void preloadGames(boolean isAg, List<Integer> gameIds, Callback callback) {
        SdkConfig config = SdkConfig.getInstance();
        ServerConfig list = isAg ? config.getAgGameList() : config.getGameList();
        String base = isAg ? config.getAgUrl() : config.getGameUrl();
        for (int gameId : gameIds) {
            GameInfo game = list != null ? list.findGame(gameId) : null;
            if (game == null || game.models == null || base == null) {
                callback.onGameCacheComplete(false, gameId);
                continue;
            }
            boolean ok = true;
            for (int i = 0; i < game.models.size() && ok; i++) {
                String path = gamePath(list.dir, game.dir, game.models.get(i));
                ok = preloadFile(base + path + "index.html?v=" + game.ver, CachePaths.cacheDir + path,
                        "index.html", gameId, callback);
            }
            ArrayList<String> soundPaths = new ArrayList<>();
            List<GameSoundListItem> items = loadSoundList(game.dir, soundPaths);
            callback.onGameSoundList(gameId, soundPaths, items);
            callback.onGameCacheComplete(ok, gameId);
        }
    }

    private static boolean preloadFile(String url, String dir, String name, final int gameId, final Callback callback) {
        if (new File(dir, name).isFile()) {
            callback.onGameCacheProgress(true, gameId, 1f);
            return true;
        }
        final boolean[] done = {false};
        FileDownloader.download(url, dir, name, new FileDownloader.DownloadListener() {
            @Override
            public void onProgress(long downloaded, long totalSize) {
                callback.onGameCacheProgress(true, gameId, (float) downloaded / totalSize);
            }

            @Override
            public void onComplete() {
                done[0] = true;
                callback.onGameCacheProgress(true, gameId, 1f);
            }

            @Override
            public void onError(String error) {
                Logger.debug("preload failed: " + error);
                callback.onGameCacheProgress(false, gameId, 0f);
            }
        });
        return done[0];
    }

    private static File soundListFile(String dir) {
        return new File(CachePaths.cacheDir, "sound_lists/" + normalizeDir(dir) + ".json");
    }

    /** Stores the items' paths as given, as a JSON array per sound dir. */
    public static void saveSoundList(String dir, List<GameSoundListItem> items) {
        if (normalizeDir(dir).isEmpty()) {
            return;
        }
        File file = soundListFile(dir);
        file.getParentFile().mkdirs();
        try {
            String json = new JSONArray(GameSoundListItem.toPathStrings(items)).toString();
            Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.error("saveSoundList: " + e.getMessage());
        }
    }

    /**
     * Reads the stored list of a sound dir: the stored paths go to outPaths, and the items come
     * back with their paths resolved for playback. A missing or broken list gives none.
     */
    public static List<GameSoundListItem> loadSoundList(String dir, ArrayList<String> outPaths) {
        File file = soundListFile(dir);
        if (normalizeDir(dir).isEmpty() || !file.isFile()) {
            return new ArrayList<>();
        }
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            List<GameSoundListItem> items = GameSoundListItem.parseMixedListArray(new JSONArray(json));
            for (GameSoundListItem item : items) {
                outPaths.add(item.path);
                item.path = SyroDexSDK.isHttpUrl(item.path) ? resolveRemoteUrl(item.path)
                        : resolveSoundPath(dir, SyroDexSDK.withDefaultExtension(item.path));
            }
            return items;
        } catch (IOException | JSONException e) {
            Logger.error("loadSoundList: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /** A sound below the dir on the sound host, or its cached copy. */
    public static String resolveSoundPath(String dir, String rel) {
        return resolveRemoteUrl(SOUND_HOST + normalizeDir(dir) + "/" + SyroDexSDK.trimLeadingSlashes(rel));
    }

    /**
     * A sound-host url maps to its copy under the cache's games_sounds/ when the game package
     * holds one; any other url is returned unchanged.
     */
    public static String resolveRemoteUrl(String url) {
        String rel = SyroDexSDK.isSoundHostUrl(url) ? SyroDexSDK.stripSoundHost(url) : null;
        if (rel != null) {
            int q = rel.indexOf('?');
            File local = new File(CachePaths.cacheDir, "games_sounds/" + (q >= 0 ? rel.substring(0, q) : rel));
            if (local.isFile()) {
                return local.getAbsolutePath();
            }
        }
        return url;
    }

    /** Lowercase dir key without surrounding slashes; "" for null. */
    public static String normalizeDir(String dir) {
        return normalizePart(dir).toLowerCase(Locale.US);
    }
}
