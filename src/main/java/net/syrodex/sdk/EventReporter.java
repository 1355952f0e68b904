/*
 * Sends analytics events as JSON over HTTP POST. sendEvent fills an EventData from SdkConfig, the
 * user fields of its UrlSet and SyroDexSDK's game name. toJson turns it into a JSONObject, and
 * postJson queues the upload on a background thread. The sendGameStart, sendGameComplete,
 * sendSdkStart and sendInitSuccess helpers only choose the name, param and value. Callers get no
 * result: JSON and I/O failures caught here end only in a log line.
 */
package net.syrodex.sdk;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {
    private static final String EVENT_URL = "https://log.example/api/event";
    /**
     * One worker thread runs the queued posts one at a time, in the order sendEvent submitted
     * them, so a slow request delays the ones behind it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    // 事件数据类
    public static class EventData {
        public String uid;
        public String platform;
        public String name;
        public String param;
        public int value;
        public String lang;
        public String os;
        public String model;
        public String gameName;

        private EventData() {}
    }

    /**
     * Returns once the post is queued. The value argument goes out as the JSON number "value"; for
     * example, sendGameComplete puts the exit code there.
     */
    public static void sendEvent(String name, String param, int value) {
        UrlSet urls = SdkConfig.getInstance().urls;
        EventData data = new EventData();
        data.platform = SdkConfig.getInstance().getPlatform();
        data.name = name;
        data.param = param;
        data.value = value;
        data.os = "android";
        data.gameName = SyroDexSDK.getGameName();
        // With no user set, the event carries the fixed uid "qt" and empty lang and model; otherwise
        // these come from the user and device fields of UrlSet.
        if (urls.userId == null) {
            data.uid = "qt";
            data.lang = "";
            data.model = "";
        } else {
            data.uid = urls.userId;
            data.lang = urls.language;
            data.model = urls.deviceId;
        }

        try {
            JSONObject json = toJson(data);
            String jsonString = json.toString();
            // The full payload is logged at info level, which Logger prints only while logging is
            // enabled.
            Logger.info("sendEvent: " + jsonString);
            postJson(jsonString);
        } catch (JSONException e) {
            Logger.debug("sendEvent error: " + e.getMessage());
        }
    }


    /**
     * The lambda captures only the finished JSON string, so later changes to SdkConfig or UrlSet
     * don't alter an event that is already queued.
     */
    private static void postJson(String jsonString) {
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // The system property syrodex.event.url replaces the placeholder host.
                URL url = new URL(System.getProperty("syrodex.event.url", EVENT_URL));
                conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = jsonString.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                int responseCode = conn.getResponseCode();
                // Only 200 counts as success. Any other code, including other 2xx codes, is logged
                // at debug level and the event is dropped without a retry.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try (InputStream is = conn.getInputStream();
                         BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                        // 读完响应体，内容不使用
                        while (reader.readLine() != null) {
                        }
                        Logger.info("sendEvent success");
                    }
                } else {
                    Logger.debug("sendEvent error: Response not successful, code: " + responseCode);
                }
            } catch (IOException e) {
                Logger.debug("sendEvent error: " + e.getMessage());
            } finally {
                if (conn != null) {
                    // disconnect runs in finally, so the connection is released the same way on
                    // success, on a non-200 code and after an IOException.
                    conn.disconnect();
                }
            }
        });
    }

    // 预定义的事件发送方法
    public static void sendGameStart(String gameName) {
        // The passed name goes in param, while the game_name field still comes from
        // SyroDexSDK.getGameName().
        sendEvent("sdk_game_start", gameName, 1);
    }

    public static void sendGameComplete(int exitCode) {
        sendEvent("sdk_game_complete", SyroDexSDK.getGameName(), exitCode);
    }

    public static void sendSdkStart() {
        // sendSdkStart and sendInitSuccess both send the fixed string "1.0.0" as param and 1 as
        // value.
        sendEvent("sdk_start", "1.0.0", 1);
    }

    public static void sendInitSuccess() {
        sendEvent("sdk_init_success", "1.0.0", 1);
    }

    // 转换为JSON
    private static JSONObject toJson(EventData data) throws JSONException {
        // Keys follow the wire names, with gameName sent as "game_name". A null field leaves its
        // key out, because org.json's put removes a key whose value is null.
        JSONObject json = new JSONObject();
        json.put("uid", data.uid);
        json.put("platform", data.platform);
        json.put("name", data.name);
        json.put("param", data.param);
        json.put("value", data.value);
        json.put("lang", data.lang);
        json.put("os", data.os);
        json.put("model", data.model);
        json.put("game_name", data.gameName);
        return json;
    }
}
