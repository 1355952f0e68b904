/*
 * Samples a live streamer's video QoS on the main-thread Handler and reports poor push quality to
 * a listener. start() seeds a running bitrate average from the stream parameters and loads
 * thresholds. They come from the explicit JSON if set, else the SharedPreferences cache, with a
 * background HTTP fetch when the cache is missing, expired or unusable. It then posts run(), which
 * repeats every frequency milliseconds. Each tick feeds two checks: a per-window fps/bitrate
 * average, throttled by notifyDelta, and a long-running bitrate average that can end the loop by
 * setting stopLooped. stop() cancels the loop, and restartQosChecker() resumes after a low-bitrate
 * stop.
 */
package com.jalbetec.qos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.user.LiveMainStreamerInterface;
import com.jalbetec.utils.AMSHttpClient;
import com.jalbetec.utils.StreamContext;
import com.jalbetec.utils.SystemUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable posted to its own main-looper handler; every state change below happens in run(),
 * start(), reset() or the posted remote-config callback.
 */
public class LiveMainStreamerQosChecker implements Runnable {
    /**
     * Also used as the SharedPreferences file name, so the cached config is shared by every
     * instance.
     */
    private static final String TAG = "LiveMainStreamerQosChecker";

    // if fps is at most 1, consider it frozen
    private int FPS_VIDEO_FROZEN = 1;
    // if bitrate is 0, consider it frozen
    private int BITRATE_VIDEO_FROZEN = 0;
    // update push quality interval
    private int UPDATE_QUALITY_INTERVAL_IN_SECS = 120;
    // update push quality interval
    private int UPDATE_QUALITY_INTERVAL_IN_TIMEMILLS = UPDATE_QUALITY_INTERVAL_IN_SECS * 1000;
    // cache key of the quality config
    private String KEY_LIVE_QUALITY_CONFIG = "KEY_LIVE_QUALITY_CONFIG";
    // quality params config
    private QualityConfig qualityConfig = new QualityConfig();
    // sum for average calculation
    private int bitrates = 0;
    /**
     * Sum of per-tick fps for the current window; together with count it is cleared whenever count
     * reaches maxCount.
     */
    private int frames = 0;
    private int count = 0;
    // samples per window
    private int maxCount = 0;
    // last bad quality notify time
    private long lastNotifyTime = System.currentTimeMillis();

    // main streamer
    private final WeakReference<LiveMainStreamerInterface> mainStreamerWeakRef;
    // listener
    private final WeakReference<RoomStreamQosListener> streamQosListenerWeakRef;
    // cache config
    private final SharedPreferences sharedPreferences;
    // http client to get remote config
    private final AMSHttpClient httpclient;
    // frequence
    private long frequency = 2000;
    // qos config json string
    private String msQosConfig;
    // streamer params
    private final WeakReference<StreamerStreamEngineParameter> parameterWeakRef;
    // background status
    private boolean isBackground = false;
    // stop the check loop
    private boolean stopLooped = false;
    // last valid qos calculatetime
    private long lastQosTs = 0;
    // samples in the bitrate average
    private int bitrateCount = 0;
    /**
     * Weighted running average of the bitrate, where bitrateCount is the weight given to the
     * history when each new sample is folded in.
     */
    private int lastVideoBitrateAvg = 0;
    // low bitrate warning count
    private int badPushQualityCount = 0;
    // last quality update time
    private long lastUpdateQualityTimeMiils = SystemClock.elapsedRealtime();
    // is stoped
    private boolean stoped = false;
    // handler for thread switch
    private Handler handler = new Handler(Looper.getMainLooper());
    // record max bitrate, in case of bitrate changed from max to min
    private int maxBitrateKBps = 0;

    /**
     * Holds the streamer, parameters and listener only weakly, so every method returns early once
     * any of them has been collected.
     */
    public LiveMainStreamerQosChecker(LiveMainStreamerInterface lmsi, StreamerStreamEngineParameter parameter,
                                      RoomStreamQosListener listener) {
        parameterWeakRef = new WeakReference<>(parameter);
        mainStreamerWeakRef = new WeakReference<>(lmsi);
        streamQosListenerWeakRef = new WeakReference<>(listener);
        // SystemUtils.getContext() must already return a usable Context when the checker is
        // constructed.
        sharedPreferences = SystemUtils.getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        httpclient = new AMSHttpClient();
    }

    /**
     * Only read by loadConfig(), so it must be set before start() or reset() to take effect;
     * returns this for chaining.
     */
    public LiveMainStreamerQosChecker setMsQosConfig(String msQosConfig) {
        AMSLog.i(TAG, "setMsQosConfig:" + msQosConfig);
        this.msQosConfig = msQosConfig;
        return this;
    }

    /**
     * stop
     */
    public void stop() {
        AMSLog.i(TAG, "LiveMainStreamerQosChecker stop," + hashCode());
        // Removes any pending run() and sets stoped so that a remote config arriving later is not
        // applied; it does not touch stopLooped.
        handler.removeCallbacks(this);
        stoped = true;
    }

    /**
     * start
     */
    public void start() {
        StreamerStreamEngineParameter parameter = parameterWeakRef.get();
        LiveMainStreamerInterface lmsi = mainStreamerWeakRef.get();
        // Without either reference nothing is posted, and the checker stays idle.
        if (parameter == null || lmsi == null) {
            return;
        }

        lastQosTs = System.currentTimeMillis();
        // init to current
        bitrateCount = 1;
        // Starts the average at the max-percent share of the target, e.g. 80 * 2000 / 100 = 1600
        // kbps, counted as one sample. Multiplying before dividing keeps integer precision.
        lastVideoBitrateAvg = parameter.videoParameter.bitrateMaxPercent * parameter.videoParameter.bitrateKbps / 100;
        // Remembered so calVideoQuality can detect a bitrate change and call reset().
        maxBitrateKBps = parameter.videoParameter.bitrateKbps;

        //load config 
        loadConfig();

        // run after 10s
        handler.postDelayed(this, 10 * 1000L);
    }

    public void onBecameBackground(boolean background) {
        isBackground = background;
    }

    @Override
    public void run() {
        // Once the low-bitrate check sets stopLooped, the loop ends here without reposting;
        // restartQosChecker() is the way back.
        if (stopLooped) {
            return;
        }

        calVideoQuality();

        // set next run
        handler.postDelayed(this, frequency);
    }

    /**
     * Use the given qos config if set, otherwise the saved config,
     * and load the remote config when nothing is saved or the saved one is expired
     */
    private void loadConfig() {
        boolean msConfigEmpty = TextUtils.isEmpty(msQosConfig);
        AMSLog.d(TAG, "loadConfig begin msConfigEmpty:" + msConfigEmpty);

        // An explicit config always wins, and its expired result is ignored, so it never triggers
        // a remote fetch.
        if (!msConfigEmpty) {
            loadConfFromJson(msQosConfig);
            return;
        }

        // try to load config saved
        boolean expired = false;
        String savedConfig = sharedPreferences.getString(KEY_LIVE_QUALITY_CONFIG, null);
        if (!TextUtils.isEmpty(savedConfig)) {
            // The return value is true when the cached JSON is older than two hours, fails to
            // parse, or lacks the engine and "v1" sections. Its thresholds are still applied while
            // the remote fetch runs.
            expired = loadConfFromJson(savedConfig);
        } else {
            expired = true;
        }

        if (expired) {
            loadRemoteConfig();
        }
    }

    /**
     * load remote config
     */
    private void loadRemoteConfig() {
        // The HTTP request runs on a plain thread because Android forbids network calls on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AMSLog.d(TAG, "loadRemoteConfig begin");
                    String appDomain = StreamContext.getInstance().getAppDomain();
                    appDomain = TextUtils.isEmpty(appDomain) ? "mediahost.example" : appDomain;
                    // The system property "ams.server" (e.g. http://127.0.0.1:8080) replaces the QoS host.
                    String url = System.getProperty("ams.server", "https://streaming-media-qos." + appDomain) + "/qos/live/quality";
                    AMSHttpClient.Response response = httpclient.get(url);

                    // A failed response or any exception leaves the current thresholds and cache
                    // untouched.
                    if (response.isSuccessful) {
                        final String data = response.message;
                        // Parsing is posted back to the main looper so qualityConfig is only
                        // written on the thread that runs the checks.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(data) && !stoped) {
                                    // remove old config 
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // Dropping the old cache lets loadConfFromJson store the
                                    // fetched JSON if it carries no lastCacheTime of its own.
                                    editor.remove(KEY_LIVE_QUALITY_CONFIG);
                                    editor.apply();
                                    loadConfFromJson(data);
                                }
                            }
                        });
                    }
                }catch (Exception e){
                    AMSLog.e(TAG, "loadRemoteConfig exception:"+e);
                }
            }
        }).start();
    }

    /**
     * parse config json
     * {
     * "window": ...,
     * "notifyDelta": ...,
     * "v1": {
     * "hd": { "fps", "bitrate", "warn_fps", "warn_bitrate" },
     * "mid": { ... },
     * "normal": { ... }
     * }
     * }
     *
     * @param configJson config json string
     * @return true if the config is expired or unusable, otherwise false
     */
    private boolean loadConfFromJson(String configJson) {
        try {
            LiveMainStreamerInterface streamer = mainStreamerWeakRef.get();
            StreamerStreamEngineParameter parameter = parameterWeakRef.get();
            if (streamer == null || parameter == null) {
                // Returning false here means a vanished streamer never triggers a remote fetch.
                return false;
            }

            AMSLog.d(TAG, "loadJson:" + configJson);
            JSONObject jsonData = new JSONObject(configJson);

            // expire
            boolean expire = false;
            // need to cache config
            boolean shouldCache = false;

            // last cache time
            long lastCacheTime = jsonData.optLong("lastCacheTime", -1);
            // A missing or non-positive timestamp marks fresh JSON; it is stamped with now and
            // cached below. A stamp taken at T and read at T plus 3 hours exceeds two hours, so it
            // counts as expired.
            if (lastCacheTime <= 0) {
                jsonData.put("lastCacheTime", System.currentTimeMillis());
                shouldCache = true;
            } else if (System.currentTimeMillis() - lastCacheTime > 2 * 60 * 60 * 1000L) {
                expire = true;
            }

            // Both values are in milliseconds; note the notifyDelta fallback here is 180 s, not
            // the 5 min field default.
            qualityConfig.window = jsonData.optInt("window", 60 * 1000); // default 60s
            qualityConfig.notifyDelta = jsonData.optInt("notifyDelta", 3 * 60 * 1000); // default 180s

            // Samples per window, e.g. 60000 / 2000 = 30 ticks. A window shorter than frequency
            // gives 0, and then every tick closes a window.
            maxCount = (int) (qualityConfig.window / frequency);

            // The lower-cased engine type names the section to use; "v1" is the fallback.
            String serverType = streamer.getStreamEngineType().toLowerCase();

            JSONObject configData = jsonData.optJSONObject(serverType);
            if (configData == null) {
                configData = jsonData.optJSONObject("v1");
                AMSLog.d(TAG, "NetbrandMonitor loadJson,not found streamType:" + serverType + ",use default");
            }
            if (configData != null) {
                JSONObject globalQuality = null;
                // Tier by pixel count: 1280x720 = 921600 or more (a 1080x1920 portrait stream too)
                // is hd, 518400 (960x540) or more is mid, anything smaller is normal.
                if (parameter.videoParameter.width * parameter.videoParameter.height >= 1280 * 720) {
                    globalQuality = configData.optJSONObject("hd");
                } else if (parameter.videoParameter.width * parameter.videoParameter.height >= 960 * 540) {
                    globalQuality = configData.optJSONObject("mid");
                } else {
                    globalQuality = configData.optJSONObject("normal");
                }
                if (globalQuality != null) {
                    // Missing keys fall back to the stream parameters. For 2000 kbps, 30 fps,
                    // frameRateMinPercent 50 and bitrateMinPercent 30, this gives bitrate 1000,
                    // fps 15, warnBitrate 600 and warnFps (int)(30*50*0.6/100) = 9.
                    qualityConfig.bitrate = globalQuality.optInt("bitrate", (int) (parameter.videoParameter.bitrateKbps * 0.5)); // bitrate default to half of max
                    qualityConfig.fps = globalQuality.optInt("fps", parameter.videoParameter.frameRate*parameter.videoParameter.frameRateMinPercent/100); // fps default to mininum
                    qualityConfig.warnBitrate = globalQuality.optInt("warn_bitrate", parameter.videoParameter.bitrateKbps*parameter.videoParameter.bitrateMinPercent/100); // warn bitrate default to mininum
                    qualityConfig.warnFps = globalQuality.optInt("warn_fps", (int) (parameter.videoParameter.frameRate*parameter.videoParameter.frameRateMinPercent*0.6/100)); // warn fps default to 60% of mininum
                    AMSLog.d(TAG, "NetbrandMonitor loadJson done,bitrate:" + qualityConfig.bitrate + ",fps:" + qualityConfig.fps + ",warnBitrate:" + qualityConfig.warnBitrate + ",warnFps:" + qualityConfig.warnFps+",width:"+parameter.videoParameter.width+",height:"+parameter.videoParameter.height);

                    // The JSON is cached only when a tier matched and it was newly stamped.
                    if (shouldCache) {
                        // save config json
                        String jsonString = jsonData.toString();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(KEY_LIVE_QUALITY_CONFIG, jsonString);
                        editor.apply();
                        AMSLog.d(TAG, "NetbrandMonitor loadJson,save config, " + jsonString);
                    }
                } else {
                    // With no tier, the thresholds keep their previous values, which are zero
                    // before any config has loaded.
                    AMSLog.d(TAG, "NetbrandMonitor loadJson,no quality found,width:"+parameter.videoParameter.width+",height:"+parameter.videoParameter.height);
                }
                return expire;
            }

            AMSLog.d(TAG, "NetbrandMonitor loadJson config == null");
            // A missing section counts as unusable, so loadConfig fetches the remote config.
            return true;
        } catch (JSONException e) {
            AMSLog.e(TAG, "loadConfFromJson exception:" + e);
            // A parse failure also counts as expired, which triggers the remote fetch.
            return true;
        }
    }

    /**
     * One tick: a frozen check, a bitrate-change check, then the windowed check and the
     * long-running check on the same sample.
     */
    private void calVideoQuality() {
        LiveMainStreamerInterface streamer = mainStreamerWeakRef.get();
        StreamerStreamEngineParameter parameter = parameterWeakRef.get();
        if (streamer == null || parameter == null || streamer.getVideoQos() == null) {
            return;
        }

        QosStats stats = streamer.getVideoQos();

        // check frozen
        if (stats.netBr == BITRATE_VIDEO_FROZEN || stats.fps <= FPS_VIDEO_FROZEN) {
            // check engine status
            streamer.checkEngineStatus();
        }

        // bitrate changed or reseted
        if (parameter.videoParameter.bitrateKbps != maxBitrateKBps) {
            // reset() reseeds the averages and reloads config for the new bitrate; the current
            // sample is discarded.
            reset();
            return;
        }

        // use expectBr when supported, otherwise netBr
        int bitrate;
        if (stats.expectBr == -1) {
            bitrate = stats.netBr;
        } else {
            bitrate = stats.expectBr;
        }
        bitrates += bitrate;

        frames += (int) (stats.fps);
        count++;

        // Closes the window. E.g. 30 samples with an fps sum of 600 give avgFps 20; it is bad if
        // that is under fps, or if avgBr is under the bitrate threshold.
        if (count >= maxCount) {
            int avgFps = frames / count;
            int avgBr = bitrates / count;
            RoomStreamQosListener streamQosListener = streamQosListenerWeakRef.get();
            if (avgFps < qualityConfig.fps
                    || avgBr < qualityConfig.bitrate) {
                long time = System.currentTimeMillis() - lastNotifyTime;
                // lastNotifyTime starts at construction or reset, so the first notification can
                // only come notifyDelta after that.
                boolean needNofity = time >= qualityConfig.notifyDelta;
                AMSLog.e(TAG, "bandwidth BAD, bitrate avg:" + avgBr
                        + ", require:" + qualityConfig.bitrate
                        + ", fps avg:" + avgFps
                        + ", require:" + qualityConfig.fps
                        + ", this:" + hashCode()
                        + " lastNotifyTime:" + lastNotifyTime
                        + " notify:" + needNofity
                        + " interval:" + time
                        + " qualityConfig.notifyDelta:" + qualityConfig.notifyDelta);

                if (needNofity) {
                    if (streamQosListener != null) {
                        // The flag is true when the resolution is above 640x368 = 235520 pixels.
                        streamQosListener.onNotifyBadPushQuality(parameter.videoParameter.width * parameter.videoParameter.height > 640 * 368);
                    }
                    lastNotifyTime = System.currentTimeMillis();
                }
            } else {
                AMSLog.e(TAG, "bandwidth OK, bitrate avg:" + avgBr
                        + ", require:" + qualityConfig.bitrate
                        + ", fps avg:" + avgFps
                        + ", require:" + qualityConfig.fps
                        + ", this:" + hashCode());
            }
            // Sums are cleared after either verdict, so windows never overlap.
            bitrates = 0;
            count = 0;
            frames = 0;
        }

        // avoid notify warn
        if (parameter.avoidLowBitrateWarn) {
            // Skips only the long-running check; the windowed check above has already run.
            return;
        }
        long currentQosTs = System.currentTimeMillis();
        long interval = currentQosTs - lastQosTs;

        // 计算平均带宽
        int avg = (lastVideoBitrateAvg * bitrateCount + bitrate) / (bitrateCount + 1);
        lastVideoBitrateAvg = avg;
        // A verdict is taken only after window milliseconds since lastQosTs.
        if (interval > qualityConfig.window) {
            // 平均带宽低于告警码率，且当前带宽不高于目标码率
            if (avg < qualityConfig.warnBitrate && bitrate <= qualityConfig.bitrate) {
                // 对可能偶发的低带宽容忍一下, 防止误推关播
                badPushQualityCount++;
                // The counter is zeroed only here, so bad verdicts add up across good verdicts and
                // across reset(); the sixth one stops the loop.
                if (badPushQualityCount > 5) {
                    badPushQualityCount = 0;
                    AMSLog.e(TAG, "LiveBitrateTracker,lowbitrate,should close");
                    // The run() already in progress still reposts itself, but that next run() sees
                    // the flag and returns.
                    stopLooped = true;
                    RoomStreamQosListener streamQosListener = streamQosListenerWeakRef.get();
                    if (streamQosListener != null) {
                        streamQosListener.onWarnBadPushQuality();
                        streamQosListener.onNotifyBadPushQuality(parameter.videoParameter.width
                                * parameter.videoParameter.height > 640 * 368);
                    }
                } else {
                    // 重新开始检测一次
                    bitrateCount /= 2;
                    // Halving the weight lets new samples move the average faster. Backdating by
                    // half a window brings the next verdict after window/2, e.g. 30 s for a 60 s
                    // window.
                    lastQosTs = System.currentTimeMillis() - qualityConfig.window / 2;
                }
            } else {
                // 重新开始检测一次
                bitrateCount /= 2;
                lastQosTs = System.currentTimeMillis() - qualityConfig.window / 2;
            }
        }

        // The weight grows every tick, so older history steadies the average more over time.
        bitrateCount++;
    }

    /**
     * reset stats
     */
    void reset() {
        StreamerStreamEngineParameter parameter = parameterWeakRef.get();
        if (parameter == null) {
            return;
        }
        // Clears the stop flag without scheduling run(); restartQosChecker does the posting.
        stopLooped = false;
        // 重置计数
        bitrateCount = 1;
        lastVideoBitrateAvg = parameter.videoParameter.bitrateMaxPercent * parameter.videoParameter.bitrateKbps / 100;
        maxBitrateKBps = parameter.videoParameter.bitrateKbps;
        bitrates = 0;
        count = 0;
        frames = 0;
        // Restarts the notify throttle and the long-check window from now.
        lastNotifyTime = System.currentTimeMillis();
        lastQosTs = System.currentTimeMillis();
        // bitrate changed, update config
        loadConfig();
    }

    /**
     * Acts only after a low-bitrate stop. Removing callbacks first guarantees a single pending
     * run(), which fires after one frequency interval.
     */
    public void restartQosChecker() {
        if (stopLooped) {
            reset();
            // run after one check interval
            handler.removeCallbacks(this);
            handler.postDelayed(this, frequency);
        }
    }

    /**
     * quality thresholds
     */
    static class QualityConfig {
        /**
         * fps and bitrate are minimums for the windowed averages; warnBitrate is the floor for the
         * long-running average.
         */
        int fps = 0;
        int bitrate = 0;
        int warnFps = 0;
        int warnBitrate = 0;
        /**
         * The window sets both the sample count per windowed check and the interval between
         * long-running verdicts.
         */
        int window = 60 * 1000;
        int notifyDelta = 5 * 60 * 1000;
    }
}
