/*
 * Fetches per-user engine parameters from a remote endpoint, keeps the last response JSON in
 * memory and in a per-user SharedPreferences file, and applies it to video encoding settings.
 * query parses the cached JSON into streamParameterEntry, starts an asynchronous request and
 * returns the cached entry. The response is stored through saveConfig, and it reaches
 * streamParameterEntry only on a later query; the callback meanwhile receives a freshly parsed
 * entry. Completion is posted to handler, and a 5000 ms timeout delivers null when no usable
 * response arrives, so the callback runs at most once.
 */
package com.jalbetec.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.jalbetec.log.AMSLog;
import com.jalbetec.model.VideoParameter;
import com.jalbetec.qos.AMSDeviceMonitor;
import com.jalbetec.utils.AMSHttpClient;
import com.jalbetec.utils.JSONExtObject;
import com.jalbetec.utils.StreamContext;
import com.jalbetec.utils.SystemUtils;

import java.util.concurrent.atomic.AtomicReference;

/**
 * AMS 参数由接口动态下发管理器
 */

public class ConfigManager {
    private static final String KEY_AMS_CONFIG_MANAGER = "KEY_AMS_CONFIG_MANAGER";
    private static final String TAG = "AMSConfigManager";
    private static final String QUERY_PATH = "sfu_lb/ams/v1";
    private static final int TIME_OUT_MS = 5000;

    /**
     * 请求参数
     */
    @SuppressWarnings("FieldCanBeLocal")
    static class RequestParameter {
        public String userId = "";

        public String version = "3.3.90-3.0";
        public String appName = StreamContext.getInstance().getAppName();
        public String appVersion = SystemUtils.getVersionName();
        public String os = "Android";
        public String osVersion = String.valueOf(Build.VERSION.SDK_INT);
        public String devModel = Build.MANUFACTURER + "/" + Build.MODEL;
        public String cpu = "" + AMSDeviceMonitor.cpuName() + (SystemUtils.isX86CPU() ? "_x86" : "");
        public String countryCode = StreamContext.getInstance().getCountryCode();
    }

    /**
     * Built once when ConfigManager is initialized, so the app, OS and device values are captured
     * then and only userId changes per request.
     */
    private static final RequestParameter requestParameter = new RequestParameter();

    /**
     * Only 0 and 1 count as a forced choice; the default -1 or any other value defers to the
     * server config in autoVideoQualitySpecOpened.
     */
    private int forceAutoVideoQualitySpec = -1; // 是否开启自动画质
    /**
     * Last value read by getViewerIsCnc; it stays INVALID_VALUE until a cached config contains the
     * secondStreamer section.
     */
    private int viewerIsCnc = ConfigManagerQueryEntry.INVALID_VALUE;

    /* 业务回调 */
    private RequestCallback requestCallback;
    public static ConfigManager INSTANCE = new ConfigManager();

    private ConfigManagerQueryEntry streamParameterEntry;

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that first
     * initializes this class.
     */
    private final Handler handler = new Handler();
    /**
     * An empty string means nothing is cached in memory yet, which both loadConfig and saveConfig
     * test for.
     */
    private final AtomicReference<String> lastParameterJson = new AtomicReference<>("");

    private final AMSHttpClient httpClient = new AMSHttpClient();
    private SharedPreferences sharedPreferences;


    private ConfigManager() {
        String userId = StreamContext.getInstance().getUserId();
        AMSLog.i(TAG, "ConfigManager userId:" + userId);
        // The preferences file is per user, named from TAG and userId; without a userId, opening
        // it waits until query supplies one.
        if (sharedPreferences == null && !TextUtils.isEmpty(userId)) {
            sharedPreferences = SystemUtils.getContext().getSharedPreferences(TAG + "_" + userId, Context.MODE_PRIVATE);
        }
    }

    /**
     * Fires TIME_OUT_MS after the request starts if nothing completed it, handing null to the
     * pending callback.
     */
    private final Runnable timeoutRunnable = () -> postComplete(null);

    /**
     * 动态下发 参数回调
     */
    public interface RequestCallback {
        /**
         * 请求结果回调
         *
         * @param entry 结果
         */
        void onComplete(ConfigManagerQueryEntry entry);
    }


    /**
     * 主动设置是否开启自动画质
     * 设置此参数则不采用动态下发
     *
     * @param enable 是否开启自动画质
     */
    public void setAutoVideoQualitySpec(int enable) {
        forceAutoVideoQualitySpec = enable;
    }

    /**
     * 查询一下自动画质接口
     *
     * @param userId   通过哪个userid请求
     * @param callback 自动画质接口请求结果处理
     * @return 上次配置到参数，可能为空
     */
    public ConfigManagerQueryEntry query(String userId, RequestCallback callback) {
        try {
            // Once a file is open, later calls with a different userId keep using that same file.
            if (sharedPreferences == null) {
                sharedPreferences = SystemUtils.getContext().getSharedPreferences(TAG + "_" + userId, Context.MODE_PRIVATE);
            }

            String config = loadConfig();
            if (!TextUtils.isEmpty(config)) {
                // The cached entry replaces streamParameterEntry before the network call, so the
                // return value is the last saved response, or the previous entry, or null if none
                // was ever loaded.
                streamParameterEntry = new ConfigManagerQueryEntry(config);
            }

            request(userId, callback);
        } catch (Exception e) {
            // Failures in opening preferences, parsing cached JSON or starting the request are
            // only logged, and the current streamParameterEntry is still returned.
            AMSLog.i(TAG, "query " + e.getMessage());
        }


        return streamParameterEntry;
    }

    public int getViewerIsCnc() {
        String config = loadConfig();
        if (!TextUtils.isEmpty(config)) {
            // The cached JSON is parsed again on every call rather than read from
            // streamParameterEntry.
            ConfigManagerQueryEntry configManagerQueryEntry = new ConfigManagerQueryEntry(config);

            if (configManagerQueryEntry.engineParameter != null && configManagerQueryEntry.engineParameter.live != null && configManagerQueryEntry.engineParameter.live.secondStreamer != null) {
                viewerIsCnc = configManagerQueryEntry.engineParameter.live.secondStreamer.viewerIsCnc;
            }
        }

        return viewerIsCnc;
    }

    /**
     * 获取自动画质是否开启
     *
     * @return 是否开启自动画质
     */
    public boolean autoVideoQualitySpecOpened() {
        // 如果主动设置参数了则用，否则采用服务器配置
        if (forceAutoVideoQualitySpec == 0 || forceAutoVideoQualitySpec == 1) {
            return forceAutoVideoQualitySpec == 1;
        }

        try {
            // Any missing level in this chain throws, which the catch turns into false, and a null
            // streamParameterEntry ends the same way.
            return streamParameterEntry.engineParameter.live.secondStreamer.enableAutoVideoQuality == 1;
        } catch (Exception e) {
            AMSLog.i(TAG, "getAutoVideoQualityEnabled :" + e.getMessage());
        }

        return false;
    }

    public ConfigManagerQueryEntry.BackupDomain getBackupDomain() {
        if (streamParameterEntry != null) {
            return streamParameterEntry.backupDomain;
        } else {
            return null;
        }
    }

    public VideoParameter loadVideoParameter(String startCall, VideoParameter videoParameter,
                                             int streamerMode) {
        if (streamParameterEntry == null) {
            return videoParameter;
        }
        try {
            ConfigManagerQueryEntry.ProtocolParameter protocolParameter = null;
            // 0: 主推流, 1: 副推流
            if (streamerMode == 0) {
                protocolParameter = streamParameterEntry.engineParameter.live.mainStreamer.protocol.
                        getProtocolParameter(startCall);
            } else if (streamerMode == 1) {
                protocolParameter = streamParameterEntry.engineParameter.live.secondStreamer.protocol.
                        getProtocolParameter(startCall);
            }

            if (protocolParameter != null) {
                // Overrides go into the clone, so this method writes nothing to the caller's
                // object; each field is replaced only when the server value differs from
                // INVALID_VALUE.
                videoParameter = videoParameter.clone();
                if (protocolParameter.vidEncBitrateMode != ConfigManagerQueryEntry.INVALID_VALUE) {
                    videoParameter.encBitrateMode = protocolParameter.vidEncBitrateMode;
                }

                if (protocolParameter.vidEncStrategy != ConfigManagerQueryEntry.INVALID_VALUE) {
                    videoParameter.encStrategy = protocolParameter.vidEncStrategy;
                }

                if (protocolParameter.videoDec != ConfigManagerQueryEntry.INVALID_VALUE) {
                    videoParameter.dec = protocolParameter.videoDec;
                }

                if (protocolParameter.vidEncMode != ConfigManagerQueryEntry.INVALID_VALUE) {
                    videoParameter.encMode = protocolParameter.vidEncMode;
                }

                if (protocolParameter.forceGenKeyFrame != ConfigManagerQueryEntry.INVALID_VALUE) {
                    // Any valid value other than 1, for example 0, turns forced key frames off.
                    videoParameter.forceGenKeyFrame = protocolParameter.forceGenKeyFrame == 1;
                }

                if (protocolParameter.supportedControlBitrate != ConfigManagerQueryEntry.INVALID_VALUE) {
                    videoParameter.supportedControlBitrate = protocolParameter.supportedControlBitrate;
                }
                // 视频编码数据源配置
                if (protocolParameter.vidEncDataSource != ConfigManagerQueryEntry.INVALID_VALUE &&
                        videoParameter.enableVideoEncDataSourceServerCfg) {
                    // The two data-source overrides also require enableVideoEncDataSourceServerCfg
                    // on the passed parameters; otherwise the local values stay.
                    videoParameter.videoHwEncodeDataSource = protocolParameter.vidEncDataSource;
                }

                // 视频编码数据源配置
                if (protocolParameter.vidSoftEncDataSource != ConfigManagerQueryEntry.INVALID_VALUE &&
                        videoParameter.enableVideoEncDataSourceServerCfg) {
                    videoParameter.videoSoftEncodeDataSource = protocolParameter.vidSoftEncDataSource;
                }
            }
            AMSLog.tracker(TAG, "publish", "loadVideoParameter_ConfigManager", "videoParameter=" + videoParameter + ", streamType=" + startCall +
                    ", objIsEmpty=" + (protocolParameter == null));
        } catch (Exception e) {
            // 崩溃风险必须做捕获
            AMSLog.tracker(TAG, "publish", "loadVideoParameter_exception_ConfigManager", "exception=" + e.getMessage());
        }
        // After an exception this is the original object if the failure came before the clone,
        // such as a missing live or protocol section, and otherwise the partly overridden clone.
        return videoParameter;
    }

    private String getRequestUrl() {
        String url = "";
        // The test-environment flag selects a fixed test host; otherwise the host comes from the
        // app domain, with a built-in fallback domain when that is empty.
        if (StreamContext.getInstance().getAmsConfigTestEnv()) {
            url = "http://203.0.113.10:7004/" + QUERY_PATH;
        } else {
            String domain = StreamContext.getInstance().getAppDomain();
            if (TextUtils.isEmpty(domain)) {
                domain = "media-app.example";
            }
            // The system property "ams.server" (e.g. http://127.0.0.1:8080) replaces the config host.
            url = System.getProperty("ams.server", "https://zorro-lb." + domain) + "/" + QUERY_PATH;
        }
        return url;
    }

    private void request(String userId, RequestCallback callback) {
        // Stored before the checks below, so on the early return the callback is kept but never
        // invoked, because no timeout has been scheduled.
        requestCallback = callback;

        String requestUrl = getRequestUrl();

        if (TextUtils.isEmpty(requestUrl) || TextUtils.isEmpty(userId)) {
            return;
        }

        requestParameter.userId = userId;

        JSONExtObject body = new JSONExtObject();
        try {
            body.put("userId", requestParameter.userId);
            body.put("version", requestParameter.version);
            body.put("appName", requestParameter.appName);
            body.put("appVersion", requestParameter.appVersion);
            body.put("os", requestParameter.os);
            body.put("osVersion", requestParameter.osVersion);
            body.put("devModel", requestParameter.devModel);
            body.put("cpu", requestParameter.cpu);
            body.put("countryCode", requestParameter.countryCode);
        } catch (Exception e) {
            // A failed put leaves that key out, and the request still goes out with the fields
            // added so far.
            e.printStackTrace();
        }

        String bodyJson = body.toString();

        if (!TextUtils.isEmpty(bodyJson)) {
            // Started before the call so that a hung request still completes the callback with
            // null; calling request again resets the timer.
            restartTimeoutRunnable();

            httpClient.getAsync(requestUrl, bodyJson, null, new AMSHttpClient.OnRequestCallBack() {
                @Override
                public void onSuccess(String data) {
                    // An empty body neither completes the callback nor updates the cache, which
                    // leaves the timeout to deliver null.
                    if (TextUtils.isEmpty(data)) {
                        return;
                    }

                    if (requestCallback != null) {
                        try {
                            ConfigManagerQueryEntry result = new ConfigManagerQueryEntry(data);
                            // The callback gets this freshly parsed result, while
                            // streamParameterEntry keeps holding the cached one.
                            postComplete(result);
                        } catch (Exception e) {
                            AMSLog.i(TAG, "onResponse " + e.getMessage());
                            postComplete(null);
                        }
                    }
                    // Saved even when no callback is waiting or parsing failed, so the next query
                    // or getViewerIsCnc reads this response.
                    saveConfig(data);
                }

                @Override
                public void onFailure(String e) {
                    AMSLog.i(TAG, "onFailure " + e);
                    postComplete(null);
                }
            });
        }
    }

    private void postComplete(ConfigManagerQueryEntry result) {
        handler.post(() -> {
            // Clearing requestCallback after the first delivery makes it fire once; a late
            // response or the timeout that follows finds it null and is ignored.
            handler.removeCallbacks(timeoutRunnable);
            if (requestCallback != null) {
                requestCallback.onComplete(result);
                requestCallback = null;
            }
        });
    }

    private void restartTimeoutRunnable() {
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, TIME_OUT_MS);
    }

    /**
     * 保存参数配置至文件 及内存
     *
     * @param parameter 参数Json字符串
     */
    private void saveConfig(String parameter) {
        String originParameter = lastParameterJson.get();
        // The length check rejects most changes before the full equals, and unchanged JSON is not
        // written again.
        if (TextUtils.isEmpty(originParameter) ||
                originParameter.length() != parameter.length() ||
                !originParameter.equals(parameter)) {
            // compareAndSet lets only one of two concurrent saves from the same starting value go
            // through; memory is updated even when no preferences file is open.
            if (lastParameterJson.compareAndSet(originParameter, parameter)) {
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putString(KEY_AMS_CONFIG_MANAGER, parameter).apply();
                    AMSLog.i(TAG, "saveConfig newParameter");
                }
            }
        }
    }

    /**
     * 获取之前配置的参数
     *
     * @return 参数Json字符串
     */
    private String loadConfig() {
        // Memory is checked first, and the file is read only while the in-memory copy is empty.
        String result = lastParameterJson.get();
        if (!TextUtils.isEmpty(result)) {
            return result;
        }

        if (sharedPreferences != null) {
            result = sharedPreferences.getString(KEY_AMS_CONFIG_MANAGER, "");
            // Cached only if memory is still empty, so a save that raced ahead is not overwritten;
            // an empty stored value comes back as an empty string.
            lastParameterJson.compareAndSet("", result);
            return result;
        }

        // null only when memory is empty and no preferences file is open, and callers test the
        // result with TextUtils.isEmpty.
        return null;
    }
}
