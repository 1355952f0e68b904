/*
 * Embeds web games in an Android WebView and bridges them to the host app through static state.
 * initApp records configuration and runs the game update on a single worker HandlerThread, then
 * reports to the listener on the main thread and, if asked, preloads every listed game; cacheGame
 * queues more preloads on that same thread. openGame validates the requested game and model,
 * attaches a sized WebView and keeps it in a static field that the JavaScript calls, closeGame and
 * cache clearing all read. Sound lists arrive from preloads, worker lookups and the page's
 * SOUND_BRIDGE messages and are stored in gameSoundPaths, which resolveSoundUrl consults when the
 * page asks to play a sound. setUserInfo must run before openGame, and initSound must register a
 * bridge listener before any sound list is dispatched.
 */
package net.syrodex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import net.syrodex.sdk.models.GameSoundListItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyroDexSDK {
    public static final String VERSION = "1.0.0";
    public static final String MODEL_FULL = "full";
    public static final String MODEL_HD = "hd";
    public static final String MODEL_HALF = "half";

    /**
     * Set by the last openGame that passed validation. closeGame leaves it set, so getGameID,
     * getGameName and sound resolution still see it after the game is closed.
     */
    public static GameInfo currentGame;
    /**
     * The one open game WebView, or null. Every JavaScript call below does nothing while it is
     * null.
     */
    public static WebView webView;
    public static SyroDexSDKListener listener;
    /**
     * Model name passed to the last successful openGame.
     */
    public static String gameModel;
    /**
     * Container created by the five-argument openGame. closeGame removes it together with the
     * WebView it holds.
     */
    public static FrameLayout gameContainer;
    /**
     * Read and written under the class lock. initApp skips its preload while this is set, and
     * cacheGame sets it before posting its work.
     */
    public static boolean cachingInProgress;
    /**
     * Picks the JavaScript dialect for the calls below: the lx_sdk object when true, global
     * functions otherwise. It is set from openGame's isAg.
     */
    public static boolean useLxApi;
    /**
     * Receiver for sound lists and play requests. Only initSound sets it, and every sound dispatch
     * is skipped while it is null.
     */
    public static SyroDexWebViewBridgeListener webViewBridgeListener;

    /**
     * Bridge name and action values that dispatchGameEventFromWeb accepts in messages from the
     * page.
     */
    public static final String SOUND_BRIDGE_NAME = "SOUND_BRIDGE";
    public static final String SOUND_LIST_ACTION = "sound_list";
    public static final String SOUND_ACTION = "sound";
    public static final String MUSIC_ACTION = "music";
    public static final String SOUND_STOP_ACTION = "sound_stop";
    public static final String MUSIC_STOP_ACTION = "music_stop";
    /**
     * Event names that notifySoundEffectPlayComplete and notifyMusicPlayComplete pass to event.
     */
    public static final String SOUND_PLAY_COMPLETE_EVENT = "qn_sdk_sound_play_complete";
    public static final String MUSIC_PLAY_COMPLETE_EVENT = "qn_sdk_music_play_complete";

    // Sound paths per game id
    public static final ConcurrentHashMap<Integer, List<String>> gameSoundPaths = new ConcurrentHashMap<>();
    /**
     * Keys of games whose sound list has already reached the bridge listener. dispatchSoundList
     * adds keys here, and initSound clears the map so that a newly registered listener receives
     * every list again.
     */
    public static final ConcurrentHashMap<Integer, Boolean> soundListSent = new ConcurrentHashMap<>();

    /**
     * One background thread runs all posted SDK work in posting order, so an initApp task finishes
     * before a later cacheGame or sound-list task starts. mainHandler carries results back to the
     * UI thread.
     */
    public static HandlerThread workerThread;
    public static Handler workerHandler;
    public static Handler mainHandler;

    static {
        // Created once when the class loads, so the worker exists before any method can post to
        // it.
        workerThread = new HandlerThread("SyroDexSDK-Worker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Rejects a null activity and hands its application context to initApp.
     */
    public static void init(Activity activity, String platform, String gameId, boolean useTestEnv, boolean cacheToDisk, SyroDexSDKListener sdkListener) {
        if (activity == null) {
            Logger.error("application is null or finishing");
            return;
        }
        initApp(activity.getApplicationContext(), platform, gameId, useTestEnv, cacheToDisk, sdkListener);
    }

    /**
     * Stores the listener and cache paths and reads the device id on the calling thread. The rest
     * runs on the worker: configuration, the start event, the game update and the init callback.
     * With cacheToDisk it then preloads the normal list and then the AG list, unless caching is
     * already flagged.
     */
    public static void initApp(Context application, String platform, String gameId, boolean useTestEnv, boolean cacheToDisk, SyroDexSDKListener sdkListener) {
        if (application == null) {
            Logger.error("application is null or finishing");
            return;
        }
        final Context context = application;
        listener = sdkListener;

        CachePaths.init(context);
        final String finalGameId = gameId;
        // Read on the caller's thread, before the worker task uses the configuration.
        SdkConfig.getInstance().urls.deviceId = DeviceInfo.getDeviceId();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                SdkConfig.getInstance().setPlatform(platform);
                SdkConfig.getInstance().setGameId(finalGameId);
                SdkConfig.getInstance().setTest(useTestEnv);
                EventReporter.sendSdkStart();

                // The update result decides both whether the success event is sent and which
                // listener callback runs.
                final boolean updateResult = GameUpdater.update(context);
                if (updateResult) {
                    EventReporter.sendInitSuccess();
                }

                // The init result is posted to the main thread before any preload starts, so the
                // host hears about init without waiting for caching.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (updateResult) {
                            listener.onInitComplete();
                        } else {
                            listener.onInitFailed();
                        }
                    }
                });

                // Caching goes ahead even when the update failed; it depends only on cacheToDisk
                // and the flag.
                if (cacheToDisk) {
                    // Test and set under the class lock. If cacheGame was called before this task
                    // ran, it has already set the flag, so the worker task returns here and skips
                    // this preload.
                    synchronized (SyroDexSDK.class) {
                        if (cachingInProgress)
                            return;
                        cachingInProgress = true;
                    }
                    // Captured once, so cache callbacks go to the listener present at this point
                    // even if initApp later stores a different one.
                    final SyroDexSDKListener currentListener = listener;

                    UrlBuilder.Callback callback = new UrlBuilder.Callback() {
                        @Override
                        public void onGameSoundList(final int gameId, final List<String> soundPaths, final List<GameSoundListItem> items) {
                            // Paths are stored on whatever thread invokes the callback, and the
                            // dispatch waits for the main thread. A null items list becomes an
                            // empty list, which dispatchSoundList ignores.
                            storeSoundPaths(gameId, soundPaths);
                            final List<GameSoundListItem> dispatchItems = items != null
                                    ? items
                                    : Collections.emptyList();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dispatchSoundList(gameId, dispatchItems);
                                }
                            });
                        }

                        @Override
                        public void onGameCacheComplete(final boolean success, final int gameId) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentListener != null) {
                                        currentListener.onGameCacheComplete(success, gameId);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onGameCacheProgress(final boolean success, final int gameId, final float rate) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentListener != null) {
                                        currentListener.onGameCacheProgress(success, gameId, rate);
                                    }
                                }
                            });
                        }
                    };

                    // Ids from the normal list are preloaded first, then ids from the AG list,
                    // each call with its own isAg flag but the same callback.
                    ServerConfig gameList = SdkConfig.getInstance().getGameList();
                    if (gameList != null && gameList.games != null) {
                        List<Integer> gameIdList = new ArrayList<>();
                        for (int i = 0; i < gameList.games.size(); ++i) {
                            gameIdList.add(gameList.games.get(i).gameId);
                        }
                        UrlBuilder.preloadGames(false, gameIdList, callback);
                    }

                    ServerConfig agGameList = SdkConfig.getInstance().getAgGameList();
                    if (agGameList != null && agGameList.games != null) {
                        List<Integer> agGameIdList = new ArrayList<>();
                        for (int i = 0; i < agGameList.games.size(); ++i) {
                            agGameIdList.add(agGameList.games.get(i).gameId);
                        }
                        UrlBuilder.preloadGames(true, agGameIdList, callback);
                    }

                    // Cleared after both preload calls return, so a later initApp or cacheGame can
                    // cache again.
                    synchronized (SyroDexSDK.class) {
                        cachingInProgress = false;
                    }
                }
            }
        });
    }

    /**
     * Stores user fields for URL building; a null or empty language becomes en-US. openGame
     * refuses to run until userId is non-null.
     */
    public static void setUserInfo(String userId, String userName, String userAvatar, String language) {
        String resolvedLanguage = language == null || language.isEmpty() ? "en-US" : language;
        SdkConfig.getInstance().urls.userId = userId;
        SdkConfig.getInstance().urls.userName = userName;
        SdkConfig.getInstance().urls.userAvatar = userAvatar;
        SdkConfig.getInstance().urls.language = resolvedLanguage;
    }

    // ========== Game Cache ==========

    /**
     * Pre-cache game resources.
     */
    public static void cacheGame(final boolean isAg, final List<Integer> games) {
        // The flag is set on the caller's thread before posting, so an initApp task still queued
        // on the worker sees it and skips its own preload. The worker clears it when preloadGames
        // returns.
        synchronized (SyroDexSDK.class) {
            cachingInProgress = true;
        }
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same callbacks as in initApp, except that progress and completion read the
                // static listener at the time they run instead of a captured one.
                UrlBuilder.Callback callback = new UrlBuilder.Callback() {
                    @Override
                    public void onGameSoundList(final int gameId, final List<String> soundPaths, final List<GameSoundListItem> items) {
                        storeSoundPaths(gameId, soundPaths);
                        final List<GameSoundListItem> dispatchItems = items != null
                                ? items
                                : Collections.emptyList();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dispatchSoundList(gameId, dispatchItems);
                            }
                        });
                    }

                    @Override
                    public void onGameCacheComplete(final boolean success, final int gameId) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onGameCacheComplete(success, gameId);
                                }
                            }
                        });
                    }

                    @Override
                    public void onGameCacheProgress(final boolean success, final int gameId, final float rate) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onGameCacheProgress(success, gameId, rate);
                                }
                            }
                        });
                    }
                };
                UrlBuilder.preloadGames(isAg, games, callback);
                synchronized (SyroDexSDK.class) {
                    cachingInProgress = false;
                }
            }
        });
    }

    // ========== Open Game ==========

    /**
     * Open game with default size.
     *
     * @param isAg    Whether this is an AG game
     * @param activity Activity context
     * @param gameId  Game ID
     * @param model   Game model: MODEL_FULL, MODEL_HD, MODEL_HALF
     * @param api     Event callback
     * @return WebView instance
     */
    public static WebView openGame(final boolean isAg, final Activity activity, final int gameId, final String model, final SyroDexApi api) {
        // Closing first removes any previous WebView, and the container that held it, before a new
        // container is added.
        closeGame();

        FrameLayout layout = new FrameLayout(activity);
        // The container covers the content area, on top of the activity's own views.
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.addContentView(layout, layout.getLayoutParams());

        // Recorded before the inner openGame so that a later closeGame recognizes this layout as
        // the WebView's parent and removes it as well.
        gameContainer = layout;
        WebView result = openGame(isAg, activity, gameId, model, api, layout);
        // A null result means validation failed and no WebView was added, so the empty container
        // is detached again.
        if (result == null) {
            ViewGroup container = (ViewGroup) layout.getParent();
            if (container != null) {
                container.removeView(layout);
            }
            gameContainer = null;
        }
        return result;
    }

    /**
     * Open game with custom view container.
     *
     * @param isAg    Whether this is an AG game
     * @param activity Activity context
     * @param gameId  Game ID
     * @param model   Game model
     * @param api     Event callback
     * @param view    Parent view container
     * @return WebView instance
     */
    public static WebView openGame(final boolean isAg, final Activity activity, final int gameId, final String model, final SyroDexApi api, final ViewGroup view) {
        // Checks run in order: user info, a live activity, the game list, the game, then its
        // models. Each failure logs and returns null, and the last four also show a toast.
        if (SdkConfig.getInstance().urls.userId == null) {
            Logger.error("Please set user info first");
            return null;
        }
        if (activity == null || activity.isFinishing()) {
            Logger.error("Activity is invalid, cannot open game");
            return null;
        }
        // Set before closeGame and before validation, so a call that later returns null still
        // switches the dialect used by the JavaScript calls.
        useLxApi = isAg;
        closeGame();

        // AG games are looked up in the AG list, others in the normal list.
        ServerConfig gameListConfig = isAg ? SdkConfig.getInstance().getAgGameList() : SdkConfig.getInstance().getGameList();
        if (gameListConfig == null) {
            Logger.error("Game list not available");
            Toast.makeText(activity, "Game list not available", Toast.LENGTH_SHORT).show();
            return null;
        }

        GameInfo game = gameListConfig.findGame(gameId);
        if (game == null) {
            Logger.error("Game does not exist");
            Toast.makeText(activity, "Game does not exist", Toast.LENGTH_SHORT).show();
            return null;
        }
        if (game.models == null || game.models.isEmpty()) {
            Logger.error("Game models not available");
            Toast.makeText(activity, "Game models not available", Toast.LENGTH_SHORT).show();
            return null;
        }

        // Validate model availability
        String loadModel = model;
        // Fallback example: with models [full, half], a request for hd loads full. With models
        // [hd], a request for half fails because full is missing too.
        if (!game.models.contains(model)) {
            if (!game.models.contains(MODEL_FULL)) {
                Logger.error(model + " does not exist and full model not available");
                Toast.makeText(activity, model + " does not exist and full model not available", Toast.LENGTH_SHORT).show();
                return null;
            }
            loadModel = MODEL_FULL;
        }

        // Recorded only after every check passes, so a failed open keeps the previous game here.
        currentGame = game;
        gameModel = model;

        WebView gameWebView = new WebView(activity);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Full and unknown models use MATCH_PARENT, and half is a square as tall as the
        // screen is wide. Hd keeps a 750:1044 ratio: a 1080-pixel-wide screen gets 1080 / 750 *
        // 1044 = 1503 pixels after truncation.
        int webHeight = screenWidth;
        if (MODEL_FULL.equals(model)) {
            webHeight = FrameLayout.LayoutParams.MATCH_PARENT;
        } else if (MODEL_HD.equals(model)) {
            webHeight = (int)(screenWidth / 750.0d * 1044.0d);
        } else if (!MODEL_HALF.equals(model)) {
            webHeight = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        // Width always fills the container; only the height depends on the model.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, webHeight);
        // Shorter models sit at the bottom of the container.
        layoutParams.gravity = Gravity.BOTTOM;
        gameWebView.setLayoutParams(layoutParams);
        view.addView(gameWebView, layoutParams);

        // The URL uses the model actually loaded, which may be the full fallback.
        String gameUrl = UrlBuilder.buildGameUrl(isAg, game, loadModel);
        Logger.debug("start game : " + gameUrl);

        // The WebView is configured before its URL loads, and it is published in the static field
        // only after that.
        NexusUtils.setupWebView(isAg, activity, gameWebView, api);
        gameWebView.loadUrl(gameUrl);
        webView = gameWebView;

        // The start event and the sound list lookup come last. The list is loaded on the worker
        // and dispatched only while this game is still current.
        EventReporter.sendGameStart(getGameName());
        parseAndDispatchSoundList(gameId, game.dir);
        return gameWebView;
    }

    // ========== Game Info ==========

    public static List<QuantumGameInfo> getActiveGameList() {
        // Lists the AG games and copies only id and name. The list is empty when the AG config or
        // its games are missing.
        List<QuantumGameInfo> result = new ArrayList<>();
        ServerConfig config = SdkConfig.getInstance().getAgGameList();
        if (config != null && config.games != null) {
            for (GameInfo g : config.games) {
                QuantumGameInfo info = new QuantumGameInfo();
                info.gameId = g.gameId;
                info.name = g.name;
                result.add(info);
            }
        }
        return result;
    }

    public static int getGameID() {
        // 0 means no game has been opened.
        return currentGame != null ? currentGame.gameId : 0;
    }

    public static List<QuantumGameInfo> getGameList() {
        // Same copy as getActiveGameList, but taken from the normal game list.
        List<QuantumGameInfo> result = new ArrayList<>();
        ServerConfig config = SdkConfig.getInstance().getGameList();
        if (config != null && config.games != null) {
            for (GameInfo g : config.games) {
                QuantumGameInfo info = new QuantumGameInfo();
                info.gameId = g.gameId;
                info.name = g.name;
                result.add(info);
            }
        }
        return result;
    }

    public static String getGameName() {
        // Empty string when no game has been opened.
        return currentGame != null ? currentGame.name : "";
    }

    // ========== Game Controls ==========

    /**
     * Notify JS that a sound effect has finished playing.
     *
     * @param id playback id of the finished sound effect
     */
    public static void notifySoundEffectPlayComplete(String id) {
        // Sends {"playId": id}, with null mapped to an empty string. In the global dialect, id a1
        // produces sdk_event('qn_sdk_sound_play_complete', {"playId":"a1"}). Nothing reaches the
        // page while no WebView is open, because event checks that.
        try {
            JSONObject payload = new JSONObject();
            payload.put("playId", id != null ? id : "");
            event(SOUND_PLAY_COMPLETE_EVENT, payload);
        } catch (Exception e) {
            Logger.error("notifySoundEffectPlayComplete: " + e.getMessage());
        }
    }

    /**
     * Notify JS that background music has finished playing.
     *
     * @param url url of the finished music; empty if unknown
     */
    public static void notifyMusicPlayComplete(String url) {
        // Same shape as the sound notice, with the key url; for example {"url":""} when the url is
        // null.
        try {
            JSONObject payload = new JSONObject();
            payload.put("url", url != null ? url : "");
            event(MUSIC_PLAY_COMPLETE_EVENT, payload);
        } catch (Exception e) {
            Logger.error("notifyMusicPlayComplete: " + e.getMessage());
        }
    }

    /**
     * Reload the game without closing WebView.
     */
    public static void reloadGame() {
        // Reload keeps currentGame and the static WebView; a failure is only logged.
        if (webView != null) {
            try {
                webView.reload();
            } catch (Exception e) {
                Logger.debug("Call WebView to reloadGame:" + e.getMessage());
            }
        }
    }

    /**
     * Close the game and destroy WebView.
     */
    public static void closeGame() {
        // Drops the stored sound paths of the current game but keeps currentGame itself.
        if (currentGame != null) {
            gameSoundPaths.remove(currentGame.gameId);
        }
        if (webView != null) {
            try {
                // The page is stopped and child views are removed before the WebView leaves its
                // parent and is destroyed.
                webView.stopLoading();
                webView.clearFormData();
                webView.removeAllViews();
                ViewParent parent = webView.getParent();
                if (parent != null) {
                    // The container created by openGame is removed together with the WebView
                    if (parent == gameContainer) {
                        FrameLayout layout = (FrameLayout) parent;
                        ViewGroup grandParent = (ViewGroup) layout.getParent();
                        if (grandParent != null) {
                            layout.removeAllViews();
                            grandParent.removeView(layout);
                        }
                        gameContainer = null;
                    } else if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(webView);
                    }
                }
                // Clients are detached before destroy. If anything in this block throws, the
                // exception is logged and webView keeps its reference.
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.destroy();
                webView = null;
            } catch (Exception e) {
                Logger.debug("Call WebView to closeGame:" + e.getMessage());
            }
        }
    }

    /**
     * Ask the game to close asynchronously.
     */
    public static void closeGameAsync(String data) {
        // data is escaped for a single-quoted JS string, so it's is sent as it\'s. The dialect
        // decides between lx_sdk.closeGameAsync and the global function.
        if (webView != null) {
            try {
                if (useLxApi) {
                    webView.loadUrl("javascript:lx_sdk.closeGameAsync('" + escapeJs(data) + "')");
                } else {
                    webView.loadUrl("javascript:closeGameAsync('" + escapeJs(data) + "')");
                }
            } catch (Exception e) {
                Logger.error("Call WebView to closeGameAsync:" + e.getMessage());
            }
        }
    }

    /**
     * Notify game to join microphone.
     */
    public static void joinMicrophone() {
        // Always uses the lx_sdk object, whatever useLxApi says; leaveMicrophone, help and
        // closeRoom do the same.
        if (webView != null) {
            try {
                webView.loadUrl("javascript:lx_sdk.joinMicrophone()");
            } catch (Exception e) {
                Logger.error("Call WebView to joinMicrophone:" + e.getMessage());
            }
        }
    }

    /**
     * Notify game to leave microphone.
     */
    public static void leaveMicrophone() {
        if (webView != null) {
            try {
                webView.loadUrl("javascript:lx_sdk.leaveMicrophone()");
            } catch (Exception e) {
                Logger.debug("Call WebView to leaveMicrophone:" + e.getMessage());
            }
        }
    }

    /**
     * Send text to the game.
     */
    public static void sendText(String text) {
        // Only the lx_sdk dialect has a text call; with useLxApi false nothing is sent.
        if (webView != null) {
            try {
                if (useLxApi) {
                    webView.loadUrl("javascript:lx_sdk.sendText('" + escapeJs(text) + "')");
                }
            } catch (Exception e) {
                Logger.error("Call WebView to sendText:" + e.getMessage());
            }
        }
    }

    /**
     * Ask the game to refresh the coin balance.
     */
    public static void updateCoin() {
        // Both dialects have a coin refresh, under different names.
        if (webView != null) {
            try {
                if (useLxApi) {
                    webView.loadUrl("javascript:lx_sdk.updateCoin()");
                } else {
                    webView.loadUrl("javascript:updateCoin()");
                }
            } catch (Exception e) {
                Logger.error("Call WebView to updateCoin:" + e.getMessage());
            }
        }
    }

    /**
     * Notify game to open help page.
     */
    public static void help() {
        if (webView != null) {
            try {
                webView.loadUrl("javascript:lx_sdk.help()");
            } catch (Exception e) {
                Logger.debug("Call WebView to help:" + e.getMessage());
            }
        }
    }

    /**
     * Notify game room to close.
     */
    public static void closeRoom() {
        if (webView != null) {
            try {
                webView.loadUrl("javascript:lx_sdk.closeRoom()");
            } catch (Exception e) {
                Logger.debug("Call WebView to closeRoom:" + e.getMessage());
            }
        }
    }

    /**
     * Pass the music setting to the game.
     */
    public static void music(float volume) {
        // The float is concatenated as Java prints it, so 0.5f gives lx_sdk.music(0.5). The global
        // lxSoundOn takes music first and sound second, with null for the value not being set.
        if (webView != null) {
            try {
                if (useLxApi) {
                    webView.loadUrl("javascript:lx_sdk.music(" + volume + ")");
                } else {
                    webView.loadUrl("javascript:lxSoundOn(" + volume + ", null)");
                }
            } catch (Exception e) {
                Logger.debug("Call WebView to music:" + e.getMessage());
            }
        }
    }

    /**
     * Pass the sound effect setting to the game.
     */
    public static void sound(float volume) {
        // Mirror of music: here the volume goes into lxSoundOn's second argument.
        if (webView != null) {
            try {
                if (useLxApi) {
                    webView.loadUrl("javascript:lx_sdk.sound(" + volume + ")");
                } else {
                    webView.loadUrl("javascript:lxSoundOn(null, " + volume + ")");
                }
            } catch (Exception e) {
                Logger.debug("Call WebView to sound:" + e.getMessage());
            }
        }
    }

    /**
     * Only triggers the page function for the current dialect; nothing is returned here.
     */
    public static void getSound() {
        if (webView != null) {
            try {
                if (useLxApi) {
                    webView.loadUrl("javascript:lx_sdk.getSound()");
                } else {
                    webView.loadUrl("javascript:lxGetSound()");
                }
            } catch (Exception e) {
                Logger.debug("调用 WebView getSound:" + e.getMessage());
            }
        }
    }

    /**
     * The event type is escaped and quoted, while the JSON text is embedded unquoted as an object
     * literal. A null json leaves the second argument empty.
     */
    public static void event(String eventType, JSONObject json) {
        if (webView != null) {
            try {
                String data = "";
                if (json != null) {
                    data = json.toString();
                }
                if (useLxApi) {
                    webView.loadUrl("javascript:lx_sdk.event('" + escapeJs(eventType) + "', " + data + ")");
                } else {
                    webView.loadUrl("javascript:sdk_event('" + escapeJs(eventType) + "', " + data + ")");
                }
            } catch (Exception e) {
                Logger.error("Call WebView to closeGameAsync:" + e.getMessage());
            }
        }
    }

    /**
     * Escapes backslashes, single quotes and line breaks for a single-quoted JS string.
     */
    public static String escapeJs(String text) {
        if (text == null) {
            return "";
        }
        // Null becomes an empty string. Backslashes are replaced first; otherwise the backslash
        // added before a quote would itself be doubled, turning a'b into a\\'b, which ends the JS
        // string early.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    // ========== Sound Bridge ==========

    /**
     * Register the sound bridge listener and send the known sound lists.
     */
    public static void initSound(SyroDexWebViewBridgeListener listener) {
        // Clearing soundListSent lets a newly registered listener receive every list again. A null
        // listener only switches dispatch off.
        webViewBridgeListener = listener;
        soundListSent.clear();
        if (listener != null) {
            requestSoundLists();
        }
    }

    /**
     * Sends a game's sound list to the bridge listener, at most once per game.
     */
    public static boolean dispatchSoundList(int gameId, List<GameSoundListItem> items) {
        // Key example: gameId 0 while game 12 is open maps to key 12, so a later list for 12 is
        // dropped; with no game open the key stays 0. Null or empty lists are never marked as
        // sent.
        if (webViewBridgeListener != null && items != null && !items.isEmpty()) {
            int key = resolveSentKey(gameId);
            if (soundListSent.putIfAbsent(key, Boolean.TRUE) != null)
                return false;
            webViewBridgeListener.onSoundList(gameId, GameSoundListItem.toPathStrings(items));
            return true;
        }
        return false;
    }

    /**
     * Loads the sound lists of all known games on the worker thread and dispatches them.
     */
    public static void requestSoundLists() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Insertion-ordered map filled with putIfAbsent: a game id in both lists keeps the
                // normal list's directory, and games without a directory are skipped.
                LinkedHashMap<Integer, String> soundDirs = new LinkedHashMap<>();
                ServerConfig gameList = SdkConfig.getInstance().getGameList();
                if (gameList != null && gameList.games != null) {
                    for (GameInfo game : gameList.games) {
                        if (game != null && game.dir != null && !game.dir.isEmpty()) {
                            soundDirs.putIfAbsent(game.gameId, game.dir);
                        }
                    }
                }
                ServerConfig agGameList = SdkConfig.getInstance().getAgGameList();
                if (agGameList != null && agGameList.games != null) {
                    for (GameInfo game : agGameList.games) {
                        if (game != null && game.dir != null && !game.dir.isEmpty()) {
                            soundDirs.putIfAbsent(game.gameId, game.dir);
                        }
                    }
                }
                for (Map.Entry<Integer, String> entry : soundDirs.entrySet()) {
                    // Stops early if the listener was cleared while the worker was running.
                    if (webViewBridgeListener == null) {
                        break;
                    }
                    final int gameId = entry.getKey();
                    ArrayList<String> soundPaths = new ArrayList<>();
                    // loadSoundList also fills soundPaths. Those paths are stored on the worker,
                    // while the items are dispatched on the main thread.
                    final List<GameSoundListItem> items = UrlBuilder.loadSoundList(entry.getValue(), soundPaths);
                    storeSoundPaths(gameId, soundPaths);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchSoundList(gameId, items);
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the sound list of a game and dispatches it if that game is still open.
     */
    public static void parseAndDispatchSoundList(final int gameId, final String dir) {
        // A blank directory or a missing listener skips the whole lookup.
        if (webViewBridgeListener != null && dir != null && !dir.trim().isEmpty()) {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is checked again on the worker and once more on the main
                    // thread, because initSound or another openGame can run in between.
                    if (webViewBridgeListener == null) {
                        return;
                    }
                    ArrayList<String> soundPaths = new ArrayList<>();
                    final List<GameSoundListItem> items = UrlBuilder.loadSoundList(dir, soundPaths);
                    storeSoundPaths(gameId, soundPaths);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (webViewBridgeListener != null && currentGame != null && currentGame.gameId == gameId) {
                                dispatchSoundList(gameId, items);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Handles a sound bridge message sent by the game page.
     */
    public static void dispatchGameEventFromWeb(String bridgeName, String message) {
        // Messages from any other bridge, and empty or whitespace-only messages, are ignored.
        if (webViewBridgeListener == null || !SOUND_BRIDGE_NAME.equals(bridgeName)) {
            return;
        }
        String payload = message == null ? "" : message.trim();
        if (payload.isEmpty()) {
            return;
        }
        try {
            // A bare JSON array is a sound list with no game id. Id 0 makes every helper below
            // fall back to the open game.
            if (payload.charAt(0) == '[') {
                List<GameSoundListItem> items = GameSoundListItem.parseMixedListArray(new JSONArray(payload));
                if (!items.isEmpty()) {
                    // Order matters. Raw paths are stored first so that resolveItemPaths can match
                    // them, prepareSoundItems saves the items before rewriting their paths, and
                    // only the resolved paths are dispatched.
                    storeResolvedSoundPaths(0, new ArrayList<>(GameSoundListItem.toPathStrings(items)));
                    prepareSoundItems(0, items);
                    dispatchSoundList(0, items);
                }
                return;
            }
            JSONObject json = new JSONObject(payload);
            // gameId wins over game_id, and the id stays 0 when neither key is present.
            int gameId = json.optInt("gameId", json.optInt("game_id", 0));
            String action = json.optString("action", "");
            // Without an action, a data or urls array marks the message as a sound list.
            if (action.isEmpty() && json.has("data") && json.opt("data") instanceof JSONArray) {
                action = SOUND_LIST_ACTION;
            }
            if (action.isEmpty() && json.has("urls") && json.opt("urls") instanceof JSONArray) {
                action = SOUND_LIST_ACTION;
            }
            switch (action) {
                case SOUND_ACTION: {
                    // Example: {"action":"sound","url":"click","playId":7} plays click resolved
                    // against the game's sound directory, with count 1, volume 1.0 and play id
                    // "7".
                    String url = resolveSoundUrl(gameId, json.optString("url", ""));
                    int count = json.optInt("count", 1);
                    float volume = (float) json.optDouble("volume", 1.0);
                    String playId = optStringValue(json, "playId");
                    webViewBridgeListener.onSoundPlay(url, count, volume, playId);
                    break;
                }
                case MUSIC_ACTION: {
                    String url = resolveSoundUrl(gameId, json.optString("url", ""));
                    float volume = (float) json.optDouble("volume", 1.0);
                    webViewBridgeListener.onMusicPlay(url, volume);
                    break;
                }
                // Stops by play id; a missing id is passed as an empty string.
                case SOUND_STOP_ACTION:
                    webViewBridgeListener.onSoundStop(optStringValue(json, "playId"));
                    break;
                case MUSIC_STOP_ACTION:
                    webViewBridgeListener.onMusicStop();
                    break;
                case SOUND_LIST_ACTION: {
                    // data is preferred over urls when both are arrays.
                    JSONArray array = json.optJSONArray("data");
                    if (array == null) {
                        array = json.optJSONArray("urls");
                    }
                    if (array != null) {
                        List<GameSoundListItem> items = GameSoundListItem.parseMixedListArray(array);
                        if (!items.isEmpty()) {
                            storeResolvedSoundPaths(gameId, new ArrayList<>(GameSoundListItem.toPathStrings(items)));
                            prepareSoundItems(gameId, items);
                            dispatchSoundList(gameId, items);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            // Malformed JSON and any exception thrown by the listener are logged here, not
            // rethrown.
            Logger.error("dispatchGameEventFromWeb: " + e.getMessage());
        }
    }

    /**
     * Missing keys and JSON null give an empty string; other values are turned into text, so the
     * number 7 becomes "7".
     */
    public static String optStringValue(JSONObject json, String key) {
        if (json.has(key) && !json.isNull(key)) {
            return String.valueOf(json.opt(key));
        }
        return "";
    }

    /**
     * Returns the given game id, or the open game's id when it is 0.
     */
    public static int resolveGameId(int gameId) {
        // 0 stands for the open game, and the result stays 0 when no game has been opened.
        if (gameId != 0) {
            return gameId;
        }
        if (currentGame != null) {
            return currentGame.gameId;
        }
        return 0;
    }

    /**
     * Key for soundListSent: the resolved id, or 0 when no game can be resolved.
     */
    public static int resolveSentKey(int gameId) {
        int resolvedId = resolveGameId(gameId);
        if (resolvedId != 0) {
            return resolvedId;
        }
        return gameId;
    }

    /**
     * Id 0 is never stored. A non-empty list is copied into the map and replaces the previous one;
     * a null or empty list removes the game's entry.
     */
    public static void storeSoundPaths(int gameId, List<String> soundPaths) {
        if (gameId == 0) {
            return;
        }
        if (soundPaths != null && !soundPaths.isEmpty()) {
            gameSoundPaths.put(gameId, new ArrayList<>(soundPaths));
        } else {
            gameSoundPaths.remove(gameId);
        }
    }

    /**
     * Resolves id 0 to the open game first, so page messages without an id are stored under that
     * game.
     */
    public static void storeResolvedSoundPaths(int gameId, List<String> soundPaths) {
        storeSoundPaths(resolveGameId(gameId), soundPaths);
    }

    /**
     * Saves the items for the game's sound directory and resolves their paths.
     */
    public static void prepareSoundItems(int gameId, List<GameSoundListItem> items) {
        // Without a directory the items are not saved, but their paths are still resolved.
        String dir = getSoundDir(gameId);
        if (dir != null) {
            UrlBuilder.saveSoundList(dir, items);
        }
        resolveItemPaths(gameId, items);
    }

    /**
     * Rewrites each non-empty path in place through resolveSoundUrl, so the caller's item objects
     * change.
     */
    public static void resolveItemPaths(int gameId, List<GameSoundListItem> items) {
        if (items != null && !items.isEmpty()) {
            for (GameSoundListItem item : items) {
                if (item != null && item.path != null && !item.path.isEmpty()) {
                    item.path = resolveSoundUrl(gameId, item.path);
                }
            }
        }
    }

    /**
     * Returns the sound directory of the given game, falling back to the open game.
     */
    public static String getSoundDir(int gameId) {
        // The configured game's directory wins. A whitespace-only directory counts as missing, and
        // any miss falls back to the open game.
        if (gameId != 0) {
            GameInfo game = SdkConfig.getInstance().findGameById(gameId);
            if (game != null && game.dir != null && !game.dir.trim().isEmpty()) {
                return game.dir;
            }
        }
        if (currentGame != null && currentGame.dir != null && !currentGame.dir.trim().isEmpty()) {
            return currentGame.dir;
        }
        return null;
    }

    /**
     * Maps a sound url or path sent by the game to the path used for playback.
     */
    public static String resolveSoundUrl(int gameId, String url) {
        // Null or blank input gives an empty string.
        if (url == null) {
            return "";
        }
        String trimmed = url.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        String dir = getSoundDir(gameId);
        // Remote urls are mapped to local files only when they are on the sound host and a
        // directory is known: first to a stored sound path, then, if the url has no extension, to
        // the directory path with .mp3 added. Every other remote url goes to resolveRemoteUrl.
        if (isHttpUrl(trimmed)) {
            if (dir != null && isSoundHostUrl(trimmed)) {
                String hostRelative = stripSoundHost(trimmed);
                if (hostRelative != null) {
                    String dirRelative = stripDirPrefix(hostRelative, dir);
                    String cached = findCachedSoundPath(gameId, dir, dirRelative);
                    if (cached != null) {
                        return cached;
                    }
                    if (!hasExtension(hostRelative)) {
                        // When stripping the directory leaves nothing, the host-relative path is
                        // used instead.
                        return UrlBuilder.resolveSoundPath(dir, withDefaultExtension(!dirRelative.isEmpty() ? dirRelative : hostRelative));
                    }
                }
            }
            return UrlBuilder.resolveRemoteUrl(trimmed);
        }
        // A relative path with no known directory is returned as trimmed.
        if (dir == null) {
            return trimmed;
        }
        // Example: /sfx/click with stored path sfx/click.wav matches by path without extension and
        // resolves to sfx/click.wav in the directory. With nothing stored, /sfx/click gets .mp3
        // added before resolveSoundPath.
        String cached = findCachedSoundPath(gameId, dir, trimLeadingSlashes(trimmed));
        if (cached != null) {
            return cached;
        }
        return UrlBuilder.resolveSoundPath(dir, withDefaultExtension(trimmed));
    }

    /**
     * Returns null unless a directory is known, the path is non-empty after its leading slashes
     * are removed, and a stored path matches. A match without an extension gets .mp3.
     */
    public static String findCachedSoundPath(int gameId, String dir, String path) {
        if (dir != null && path != null) {
            String relative = trimLeadingSlashes(path);
            if (relative.isEmpty()) {
                return null;
            }
            String known = findKnownSoundPath(gameId, relative);
            if (known != null) {
                return UrlBuilder.resolveSoundPath(dir, withDefaultExtension(known));
            }
        }
        return null;
    }

    /**
     * Finds a stored sound path matching the name by full path, path without extension,
     * file name or file name without extension.
     */
    public static String findKnownSoundPath(int gameId, String name) {
        // Example: the name CLICK matches stored sfx/click.wav by base name, since case is
        // ignored. The first stored path that matches any of the four forms wins, and stored http
        // urls are never matched.
        if (name.isEmpty()) {
            return null;
        }
        int resolvedId = resolveGameId(gameId);
        if (resolvedId == 0) {
            return null;
        }
        List<String> paths = gameSoundPaths.get(resolvedId);
        if (paths != null && !paths.isEmpty()) {
            for (String candidate : paths) {
                if (candidate != null && !candidate.isEmpty() && !isHttpUrl(candidate)) {
                    String relative = trimLeadingSlashes(candidate);
                    if (relative.isEmpty()) {
                        continue;
                    }
                    if (relative.equalsIgnoreCase(name)
                            || stripExtension(relative).equalsIgnoreCase(name)
                            || fileName(relative).equalsIgnoreCase(name)
                            || baseName(relative).equalsIgnoreCase(name)) {
                        return candidate.trim();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the path below the sound host, or null if the url is not on it.
     */
    public static String stripSoundHost(String url) {
        String trimmed = url.trim();
        // Case-insensitive prefix test against the sound host; the substring below starts right
        // after its final slash.
        if (!trimmed.regionMatches(true, 0, UrlBuilder.SOUND_HOST, 0, UrlBuilder.SOUND_HOST.length())) {
            return null;
        }
        String relative = trimmed.substring(UrlBuilder.SOUND_HOST.length());
        // Slashes after the host are removed, and a url that is only the host with slashes gives
        // null.
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        if (relative.isEmpty()) {
            return null;
        }
        return relative;
    }

    public static boolean isSoundHostUrl(String url) {
        if (url == null) {
            return false;
        }
        // Same prefix test as stripSoundHost.
        return url.trim().regionMatches(true, 0, UrlBuilder.SOUND_HOST, 0, UrlBuilder.SOUND_HOST.length());
    }

    public static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        String trimmed = url.trim();
        return trimmed.length() > 7 && trimmed.regionMatches(true, 0, "http://", 0, 7)
                || trimmed.length() > 8 && trimmed.regionMatches(true, 0, "https://", 0, 8);
    }

    /**
     * Example: with dir key abc, ABC/click gives click in its original case, and a path equal to
     * abc gives an empty string. Other paths come back unchanged.
     */
    public static String stripDirPrefix(String path, String dir) {
        if (path != null && !path.isEmpty()) {
            String dirKey = UrlBuilder.normalizeDir(dir);
            if (!dirKey.isEmpty()) {
                String lowerPath = path.toLowerCase(Locale.US);
                String prefix = dirKey + "/";
                if (lowerPath.startsWith(prefix)) {
                    return path.substring(prefix.length());
                }
                if (lowerPath.equals(dirKey)) {
                    path = "";
                }
            }
        }
        return path;
    }

    public static String trimLeadingSlashes(String path) {
        if (path == null) {
            return "";
        }
        // Trims whitespace first, then every leading slash, so " //a/b" becomes a/b; null gives an
        // empty string.
        String trimmed = path.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        return trimmed;
    }

    /**
     * An extension needs a dot after the last slash and at least one character after that dot:
     * a.mp3 has one, while a.b/c and a. do not.
     */
    public static boolean hasExtension(String path) {
        if (path != null && !path.isEmpty()) {
            int slash = path.lastIndexOf('/');
            int dot = path.lastIndexOf('.');
            if (dot > slash && dot < path.length() - 1) {
                return true;
            }
        }
        return false;
    }

    public static String withDefaultExtension(String path) {
        // Adds .mp3 only to non-empty paths without an extension; null and empty values pass
        // through unchanged.
        return path != null && !path.isEmpty() && !hasExtension(path) ? path + ".mp3" : path;
    }

    /**
     * dot > 0 keeps names like .hidden whole, and a dot before the last slash is ignored, so a.b/c
     * is unchanged while sfx/click.wav becomes sfx/click.
     */
    public static String stripExtension(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > 0 && dot >= slash ? path.substring(0, dot) : path;
    }

    /**
     * sfx/click.wav gives click.wav; a path without a slash is returned as it is.
     */
    public static String fileName(String path) {
        int slash = path.lastIndexOf('/');
        if (slash >= 0) {
            path = path.substring(slash + 1);
        }
        return path;
    }

    /**
     * sfx/click.wav gives click.
     */
    public static String baseName(String path) {
        return stripExtension(fileName(path));
    }

    // ========== WebView Cache ==========

    /**
     * Clear the WebView cache and the SDK's cache directories.
     */
    public static void clearCache() {
        // The WebView cache is cleared first, then the download and cache directories are deleted
        // if present. ensureDirs recreates them afterwards.
        clearWebViewCache();
        String[] dirs = {CachePaths.cacheDir, CachePaths.downDir};
        for (int i = dirs.length - 1; i >= 0; --i) {
            File dir = new File(dirs[i]);
            if (dir.exists()) {
                deleteRecursively(dir);
            }
        }
        CachePaths.ensureDirs();
    }

    /**
     * Clears the WebView cache on the main thread, waiting for it when called from another thread.
     */
    public static void clearWebViewCache() {
        if (webView == null) {
            return;
        }
        // On the main thread the cache is cleared directly. Posting to the main thread and waiting
        // there would block forever, because the posted task could only run after this method
        // returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.clearCache(true);
            return;
        }
        // From other threads the caller blocks until the main thread has run the clear. The
        // finally block counts down even if clearCache throws, so the waiting thread is always
        // released.
        final CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (webView != null) {
                        webView.clearCache(true);
                    }
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait and restores the interrupt flag. clearCache then goes on
            // deleting directories, possibly before the WebView cache has been cleared.
            Thread.currentThread().interrupt();
            Logger.debug("Interrupted while clearing WebView cache: " + e.getMessage());
        }
    }

    /**
     * Children are deleted before their directory, since File.delete fails on a non-empty
     * directory. A null listFiles result skips the children, and failed deletions are only logged.
     */
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (!file.delete()) {
            Logger.debug("Failed to delete cache file: " + file.getAbsolutePath());
        }
    }
}
