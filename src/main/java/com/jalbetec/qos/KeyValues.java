/*
 * Builds a query-string text of key=value pairs joined by '&' for QoS reports; values are
 * URL-encoded with SystemUtils.urlEncode and keys are written as given. The appendX helpers
 * collect device, app, runtime and QosStats fields into the same builder, and toString returns the
 * accumulated text. A repeated key is appended again, not replaced.
 */
package com.jalbetec.qos;

import android.os.Build;
import android.text.TextUtils;

import com.jalbetec.utils.ConnectionUtils;
import com.jalbetec.utils.StreamContext;
import com.jalbetec.utils.SystemUtils;

import java.util.Map;

public class KeyValues {
    // CDN 服务类型
    public static final String TAG_CDN_TYPE = "cdn_type";
    // 错误码
    public static final String TAG_CODE = "code";
    // 时长
    public static final String TAG_DURATION = "duration";
    // 扩展参数
    public static final String TAG_EXTR = "extr";
    public static final String TAG_EXTR2 = "extr2";
    public static final String TAG_EXTR3 = "extr3";
    // 消息
    public static final String TAG_MSG = "msg";
    // 场景
    public static final String TAG_SCENE = "scene";
    public static final String TAG_SCENE_ID = "scene_id";
    // 直播场景
    public static final String TAG_LIVE_SCENE = "live_scene";
    // 会话 ID
    public static final String TAG_SESSION = "session_id";
    // 类型
    public static final String TAG_TYPE = "type";

    /**
     * Stays null until the first non-empty value arrives, and toString then returns "".
     */
    private StringBuilder builder;

    public KeyValues append(String key, long value) {
        // Numbers are turned into their decimal text, so they are never empty and are always
        // written, 0 included. For example, 0.75f becomes "0.75".
        return append(key, "" + value);
    }

    public KeyValues append(String key, float value) {
        return append(key, "" + value);
    }

    public KeyValues append(String key, String value) {
        // A null or empty value drops the whole pair. append("a", 1) then append("b", "") gives
        // "a=1".
        if (TextUtils.isEmpty(value)) {
            return this;
        }
        if (builder == null) {
            builder = new StringBuilder(512);
        }
        // 检查是否已有参数，若有，添加一个 &
        if (builder.length() > 0) {
            builder.append("&");
        }
        builder.append(key).append("=").append(TextUtils.isEmpty(value) ? "" : SystemUtils.urlEncode(value));
        return this;
    }

    @Override
    public String toString() {
        if (builder == null) {
            return "";
        }
        return builder.toString();
    }

    public void appendUserInfo(long id, String country) {
        append("userId", id);
        append("app_country", country);
    }

    public void appendSystemInfo() {
        append("os", "android");
        append("os_sdk", Build.VERSION.SDK_INT);
        append("os_resolution", SystemUtils.getScreenSize());
        append("net_carrier", ConnectionUtils.getProvider(SystemUtils.getContext()));
        append("dev_mem", SystemUtils.getTotalMemInMB());
        append("dev_cpu_freq", SystemUtils.getMaxCPU());
        append("dev_cpu_cores", SystemUtils.getNumCores());
        // AMSDeviceMonitor.cpuName() goes through its monitor(), so this call creates the monitor
        // and starts its sampling thread if needed. The "_x86" suffix is added when
        // SystemUtils.isX86CPU() is true.
        append("dev_cpu", new StringBuilder("").append(AMSDeviceMonitor.cpuName()).append(SystemUtils.isX86CPU() ? "_x86" : "").toString());
        append("app_name", StreamContext.getInstance().getAppName());
        append("app_ver", SystemUtils.getVersionName());
        append("app_verfull", SystemUtils.getVersionCode());
        append("version", "3.3.90-3.0");
        append("app_dev", Build.MANUFACTURER + "/" + Build.MODEL);
        append("app_lang", StreamContext.getInstance().getLanguageCode());
    }

    public void appendRuntimeInfo() {
        // 0 until the monitor has measured one probe; the call also keeps the monitor loop alive.
        append("profiler_t", AMSDeviceMonitor.runableTime());
    }

    public KeyValues appendQos(QosStats qos) {
        append("netBr", qos.netBr);
        append("dataBr", qos.dataBr);
        append("expectBr", qos.expectBr);
        append("expectFps", qos.expectFps);
        // 帧率
        append("fps", qos.fps);
        append("drop", qos.dropRate);
        append("quality", qos.quality);
        append("delay", qos.delay);
        append("e2eDelay", qos.e2eDelayMs);
        return this;
    }

    public void appendQosLocalAudio(QosStats qos) {
        append("recordBr", qos.recordBr);
        appendQos(qos);
    }

    public void appendQosLocalVideo(QosStats qos) {
        append("recordFps", qos.recordFps);
        append("renderFps", qos.renderFps);
        append("extr", qos.extr);
        append("width", qos.width);
        append("height", qos.height);
        append("encFps", qos.encFps);
        appendQos(qos);
    }

    public void appendExpandInfo(Map<String, Object> info) {
        if (info == null || info.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> entry : info.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Long and Float use the numeric overloads. Every other type, Integer included, is
            // written as its string form, so a null value is written as the text "null".
            if (value instanceof Long) {
                append(key, ((Long) entry.getValue()).longValue());
            } else if (value instanceof Float) {
                append(key, ((Float) entry.getValue()).floatValue());
            } else {
                append(key, entry.getValue() + "");
            }
        }
    }

    /**
     * Returns 0 for null, empty or non-numeric input, so such input cannot be told apart from "0".
     */
    public static long string2Long(String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                return Long.parseLong(str);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }
}
