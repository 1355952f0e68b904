/*
 * Receives calls from the page's JavaScript and forwards them to the SyroDexApi callback on the UI
 * thread. Each entry point first runs isUnusable, then posts a Runnable with runOnUiThread,
 * because these methods are invoked on a WebView background thread. Calls mapped to optional
 * callbacks reach the api only when it is a SyroDexApiExtended and are otherwise dropped. The
 * construction time is kept so that loadComplete can report how long the load took.
 */
package net.syrodex.sdk;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class JsBridge {

    /**
     * Millisecond timestamp taken in the constructor; loadComplete measures from it.
     */
    long         createdAt = 0;
    SyroDexApi api;
    Activity         activity;

    public JsBridge(Activity act, SyroDexApi api) {
        activity = act;
        this.api = api;

        createdAt = System.currentTimeMillis();
    }

    /** Guard: bail early if activity is finishing/destroyed or API is released */
    private boolean isUnusable() {
        // The check runs on the calling JavaScript thread; the posted Runnable does not repeat it.
        if (activity == null) {
            Logger.debug("Activity 已经释放，无法调用 JS 接口");
            return true;
        }
        if (activity.isFinishing()) {
            Logger.debug("Activity 正在结束，无法调用 JS 接口");
            return true;
        }
        if (api == null) {
            Logger.debug("SyroDexApi 已经释放，无法调用 JS 接口");
            return true;
        }
        return false;
    }

    @JavascriptInterface
    public void closeGame() {
        if (isUnusable()) return;
        // The callback runs later on the UI thread, so the api method is invoked after this
        // JavaScript call has already returned.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                api.closeGame();
            }
        });
    }

    @JavascriptInterface
    public void closeRoomComplete() {
        if (isUnusable()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without the extended interface, the call is dropped without a log entry; the
                // other optional callbacks below behave the same way.
                if (api instanceof SyroDexApiExtended) {
                    ((SyroDexApiExtended)api).onCloseRoomComplete();
                }
            }
        });
    }

    @JavascriptInterface
    public void gameEvent(final String eventName, final String eventData) {
        if (isUnusable()) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // The SDK-level dispatch runs before the api callback, both on the UI thread, with
                // the strings passed on as received.
                SyroDexSDK.dispatchGameEventFromWeb(eventName, eventData);
                api.gameEvent(eventName, eventData);
            }
        });
    }

    @JavascriptInterface
    public void help() {
        if (isUnusable()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (api instanceof SyroDexApiExtended) {
                    ((SyroDexApiExtended)api).onHelp();
                }
            }
        });
    }

    @JavascriptInterface
    public void loadComplete() {
        // Elapsed milliseconds since construction; created at 10,000 and called at 13,500 gives
        // 3500.
        int used = (int) (System.currentTimeMillis() - createdAt);
        EventReporter.sendGameComplete(used);

        // The report above has already been sent even when this guard then blocks the callback.
        if (isUnusable()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                api.onLoadComplete();
            }
        });
    }

    @JavascriptInterface
    public void loadProgress(String progressStr) {
        if (isUnusable()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Parsing happens on the UI thread. Text that is not a float, such as "50%",
                    // is logged and the callback is skipped.
                    float progress = Float.parseFloat(progressStr);
                    api.loadGameProgress(progress);
                } catch (NumberFormatException e) {
                    Logger.error("loadProgress 无法解析为 float: " + progressStr);
                }
            }
        });
    }

    @JavascriptInterface
    public void notLeave() {
        if (isUnusable()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (api instanceof SyroDexApiExtended) {
                    ((SyroDexApiExtended)api).onNotLeave();
                }
            }
        });
    }

    @JavascriptInterface
    public void pay() {
        if (isUnusable()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                api.pay();
            }
        });
    }

    @JavascriptInterface
    public void ready() {
        if (isUnusable()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (api instanceof SyroDexApiExtended) {
                    ((SyroDexApiExtended)api).onReady();
                }
            }
        });
    }

    @JavascriptInterface
    public void sitDown() {
        if (isUnusable()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (api instanceof SyroDexApiExtended) {
                    ((SyroDexApiExtended)api).onSitDown();
                }
            }
        });
    }

    @JavascriptInterface
    public void sitDownFailed() {
        if (isUnusable()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (api instanceof SyroDexApiExtended) {
                    ((SyroDexApiExtended)api).onSitDownFailed();
                }
            }
        });
    }

    /**
     * Both volumes are passed through unchanged, with no range check here.
     */
    @JavascriptInterface
    public void sound(final double musicVolume, final double soundVolume) {
        if (isUnusable()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                api.sound(musicVolume, soundVolume);
            }
        });
    }

    @JavascriptInterface
    public void standUp() {
        if (isUnusable()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (api instanceof SyroDexApiExtended) {
                    ((SyroDexApiExtended)api).onStandUp();
                }
            }
        });
    }
}
