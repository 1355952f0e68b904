/*
 * Hosts one SDK game inside a FrameLayout that Flutter shows as a platform view. The constructor
 * reads gameId, isActiveGame and gameMode from the creation map and opens the game right away,
 * handing the SDK the container to draw into and a listener from the current SyroDexGameImpl. The
 * outcome reaches Dart as onOpenGameSuccess or onOpenGameFailed through that impl's event channel,
 * and dispose closes the game only while it is still the SDK's current one.
 */
package com.milelin.third_game.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.milelin.third_game.SyroDexGameImpl;

import io.flutter.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

import net.syrodex.sdk.SyroDexApiExtended;
import net.syrodex.sdk.SyroDexSDK;

public class GameView implements PlatformView {

    private static final String TAG = "QNGameView";

    private final FrameLayout container;
    private final int viewId;
    /**
     * Whatever SyroDexSDK.openGame returned; null before opening, after a failed open and after
     * dispose.
     */
    private Object gameView;

    @SuppressWarnings("unchecked")
    GameView(Context context, Activity activity, int viewId, Object args,
             BinaryMessenger messenger) {
        this.viewId = viewId;

        this.container = new FrameLayout(context);

        // Without a Map of params or an activity, the container stays empty and no event is sent.
        if (args instanceof Map && activity != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> params = (Map<String, Object>) args;

            // A missing gameId falls back to 0, and isActiveGame is true only for an explicit
            // true.
            int gameId = params.containsKey("gameId")
                    ? ((Integer) params.get("gameId")).intValue() : 0;
            boolean isActiveGame = Boolean.TRUE.equals(params.get("isActiveGame"));
            String gameMode = params.containsKey("gameMode") ? (String) params.get("gameMode") : null;

            openGame(activity, isActiveGame, gameId, gameMode);
        } else {
            Log.w(TAG, "GameView: missing args or activity");
        }
    }

    /**
     * Map gameMode string to the SDK mode string.
     * Only accepts: hd, full, half
     */
    private String mapGameMode(String mode) {
        // Null and empty both return null, the same as an unknown mode, which openGame then turns
        // into full.
        if (mode == null || mode.isEmpty()) {
            return null;
        }
        switch (mode) {
            case "hd":
                return "hd";
            case "full":
                return "full";
            case "half":
                return "half";
            default:
                Log.w(TAG, "Unknown game mode: " + mode + ", will use SDK default");
                return null;
        }
    }

    private void openGame(Activity activity, boolean isActiveGame, int gameId, String gameMode) {
        SyroDexGameImpl gameImpl = SyroDexGameImpl.getInstance();
        // With no live impl the SDK gets a null listener and sendOpenGameEvent sends nothing.
        SyroDexApiExtended callback = gameImpl != null
                ? gameImpl.createGameCallback() : null;

        String sdkMode = mapGameMode(gameMode);

        if (sdkMode == null) {
            // Missing or invalid mode - fall back to full mode
            Log.d(TAG, "Using SDK default mode (gameMode was " + 
                  (gameMode == null ? "null" : "invalid") + ")");
            sdkMode = "full";
        }

        // An exception thrown synchronously by openGame, or no WebView (the SDK refused the
        // game), counts as failure.
        try {
            gameView = SyroDexSDK.openGame(
                    isActiveGame, activity, gameId,
                    sdkMode, callback, container
            );
            // Throwing here sends the null result into the same catch as an SDK exception, so both
            // end in onOpenGameFailed.
            if (gameView == null) {
                throw new IllegalStateException("Game " + gameId + " could not be opened");
            }
            
            Log.d(TAG, "openGame success: gameId=" + gameId + 
                  ", isActiveGame=" + isActiveGame +
                  ", requestedMode=" + gameMode +
                  ", sdkMode=" + sdkMode);
            
            // Send success event to Flutter
            sendOpenGameEvent(gameImpl, "onOpenGameSuccess", gameId, isActiveGame, 
                             gameMode, sdkMode, null);
            
        } catch (Exception e) {
            Log.e(TAG, "openGame failed: " + e.getMessage(), e);
            
            // Send failure event to Flutter
            sendOpenGameEvent(gameImpl, "onOpenGameFailed", gameId, isActiveGame, 
                             gameMode, sdkMode, e.getMessage());
        }
    }
    
    /**
     * Send openGame result event to Flutter side via EventChannel.
     */
    private void sendOpenGameEvent(SyroDexGameImpl gameImpl, String eventName,
                                   int gameId, boolean isActiveGame,
                                   String requestedMode, String sdkMode,
                                   String errorMessage) {
        if (gameImpl == null) {
            return;
        }
        
        Map<String, Object> params = new HashMap<>();
        params.put("gameId", gameId);
        params.put("isActiveGame", isActiveGame);
        // requestedMode goes out as an empty string when absent, while sdkMode is always set
        // because openGame defaults it to full; errorMessage appears only when the failure carries
        // a message.
        params.put("requestedMode", requestedMode != null ? requestedMode : "");
        params.put("sdkMode", sdkMode);
        if (errorMessage != null) {
            params.put("errorMessage", errorMessage);
        }
        
        gameImpl.sendEvent(eventName, params);
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {
        // Closes this view's game through the SDK while it is still the open one; a game that a
        // later open replaced was already closed by that open.
        if (gameView != null && gameView == SyroDexSDK.webView) {
            SyroDexSDK.closeGame();
        }
        container.removeAllViews();
        gameView = null;
        Log.d(TAG, "GameView disposed: viewId=" + viewId);
    }
}
