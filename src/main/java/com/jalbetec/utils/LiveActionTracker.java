/*
 * Turns session events into GET request URLs and sends them, in queue order, from one background
 * thread. newTrack opens a session from StreamContext values and ends any earlier one. The action
 * methods then build a URL from tag, theme, user id and parameters, drop it if it repeats the
 * previous one, append device and timing fields, and queue it. pushJob starts the sender thread
 * when none is running. loop sends the queue head, retries it for up to 20 minutes, and exits
 * after about a minute with an empty queue while no stream runs. objectLock guards the queue, the
 * action counter and the thread flag.
 */
package com.jalbetec.utils;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalbetec.log.AMSLog;
import com.jalbetec.user.UserInterfaceManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 直播间 数据监控
 */
public class LiveActionTracker {

    /**
     * Theme values: the request path joins tag and theme with a dash, so tag "room" with Live
     * gives "room-live". TRACKEND is the theme of the closing event that endTrack sends.
     */
    public static final String Live = "live";
    public static final String Publish = "publish";
    public static final String MainStreamer = "mainstreamer";
    public static final String Peer = "peer";
    public static final String AudioService = "audioservice";
    public static final String Gateway = "gateway";
    public static final String Party = "party";
    public static final String Ktv = "ktv";
    public static final String Viewer = "viewer";
    public static final String Participant = "participant";
    public static final String TRACKEND = "trackend";

    final String TAG = "LiveActionTracker";
    // The system property "ams.server" (e.g. http://127.0.0.1:8080) replaces the tracker host.
    final String Host = System.getProperty("ams.server", "https://tracker.example") + "/track";
    public static LiveActionTracker INSTANCE = new LiveActionTracker();

    final Object objectLock = new Object();
    /**
     * FIFO queue of full URLs. The head stays in place while it is being sent and is removed only
     * after success or the retry timeout.
     */
    List<String> jobList = new LinkedList<>();
    /**
     * 连续 12 次（每次 5 秒）没有网络请求且未推流时,退出http请求线程
     */
    private static final int SLEEP_MAX_COUNT = 12;
    private volatile boolean isLoopRunning;
    private int sleepCount;

    Context applicationContext;
    String appName;
    String appVersion;
    String appVersionFull;
    String language;

    String userId;
    int trackId = 0;
    long trackStart = 0;
    /**
     * Per-session counter. newTrack resets it to 0, so the first event gets actionId 1.
     */
    long actionId = 0;
    String defaultParam;
    /**
     * URL of the last queued event, without the extra fields, used to drop an exact repeat;
     * newTrack clears it.
     */
    String lastUrl;
    String tag = "";

    private final AMSHttpClient httpClient = new AMSHttpClient();

    private LiveActionTracker() {
    }

    public void endTrack() {

        AMSLog.d(TAG, "endTrack");

        // Sends the closing event only if an action id was issued in this session. For example, a
        // session started 90 500 ms ago reports duration=90, because integer division drops the
        // remainder.
        if (actionId > 0) {

            long duration = (System.currentTimeMillis() - trackStart) / 1000;
            actionMsg(TRACKEND, "endTrack", "duration=" + duration);
        }

        // With trackStart cleared, every action call returns early until newTrack runs again.
        userId = "";
        defaultParam = "";
        trackStart = 0;
        actionId = 0;
    }

    public void newTrack(String tag) {
        AMSLog.d(TAG, "newTrack in tag=" + tag);
        // These values and the tag are set before endTrack runs. So the previous session's closing
        // event already uses the new tag and app details, but still carries the old userId and
        // trackId.
        applicationContext = StreamContext.getInstance().getContext();
        appName = StreamContext.getInstance().getAppName();
        appVersion = StreamContext.getInstance().getVersionName();
        appVersionFull = "" + SystemUtils.getVersionCode();
        language = StreamContext.getInstance().getLanguageCode();
        this.tag = tag;

        endTrack();

        this.userId = StreamContext.getInstance().getUserId();
        actionId = 0;
        trackId++;
        defaultParam = "";
        trackStart = System.currentTimeMillis();
        lastUrl = null;
        AMSLog.d(TAG, "newTrack out userId=" + userId + " appName=" + appName);
    }
    /**
     * 补充说明:
     * theme[action]:
     * theme为观察的对象，即为应用名称，如：stream
     * action为所执行的动作，如：start，stop，play
     * parameters:为对app具体执行动作的参数说明
     * quality=1&device=1&...
     *
     * @param theme            模块名称， 如：media/shell
     * @param action           模块功能
     * @param paramsAndValue   其他辅助信息
     */
    @Deprecated
    public void action(String theme, String action,String... paramsAndValue) {
        String realTheme = tag + "-" + theme;
        // The id is taken before the session check, so calls made before newTrack and dropped
        // repeats still use up an action id.
        long id = newActionId();
        if (trackStart <= 0) {
            Log.w(TAG, "call newTrack first,action,theme:" + realTheme+",aciton:"+action);

            return;
        }

        Log.d(TAG, "action,theme:" + realTheme + ",action:" + action);

        String url = Host + "/" + realTheme + "?appUid=" + userId + "&act=" + action;

        // Starts from defaultParam, which newTrack and endTrack set to empty. Items that check
        // rejects are skipped, and the rest are joined with &.
        String param = defaultParam;
        for (String paramItem : paramsAndValue) {
            String checkedItem = check(paramItem);
            if (checkedItem != null && checkedItem.length() > 0) {
                if (param.length() > 0) {
                    param += "&";
                }
                param += checkedItem;
            }
        }

        if (!param.isEmpty()) {
            url = url + "&" + param;
        }

        // The repeat test runs before the extra fields are appended, because their timestamp and
        // action id would make every URL differ.
        if (lastUrl != null && lastUrl.compareTo(url) == 0) {
            Log.d(TAG, "action,theme:" + realTheme + ", action:" + action + ", ignore ...");
            return;
        }

        lastUrl = url;
        url += "&" + getExtra(id);
        pushJob(url);
    }

    public void actionMsg(String theme, String action, String msg) {
        String realTheme = tag + "-" + theme;
        long id = newActionId();
        if (trackStart <= 0) {
            Log.w(TAG, "call newTrack first,action,theme:" + realTheme+",aciton:"+action);

            return;
        }

        String url = Host + "/" + realTheme + "?appUid=" + userId + "&act=" + action;
        if (!TextUtils.isEmpty(msg)) {
            url += "&msg=" + SystemUtils.urlEncode(msg);
        }
        if (lastUrl != null && lastUrl.compareTo(url) == 0) {
            Log.d(TAG, "action,theme:" + realTheme + ", action:" + action + ", ignore ...");
            return;
        }

        lastUrl = url;
        url += "&" + getExtra(id);
        pushJob(url);
    }

    /**
     * Builds the fields shared by every event: network type, OS release, app name and version,
     * maker/model, language, session and action ids, time in seconds and the calling thread id.
     * String values are URL-encoded; verFull and the numbers are not.
     */
    private String getExtra(long id) {
        String net = SystemUtils.urlEncode(NetworkUtil.getNetworkType(applicationContext));
        String os = SystemUtils.urlEncode(android.os.Build.VERSION.RELEASE);

        String app = SystemUtils.urlEncode(appName);
        String ver = SystemUtils.urlEncode(appVersion);
        String verFull = "" + appVersionFull;
        String dev = SystemUtils.urlEncode(android.os.Build.MANUFACTURER + "/" + android.os.Build.MODEL);
        String lang = SystemUtils.urlEncode(language);
        long ts = System.currentTimeMillis() / 1000;
        long tid = Thread.currentThread().getId();

        return "net=" + net +
                "&os=" + os +
                "&app=" + app +
                "&ver=" + ver +
                "&verFull=" + verFull +
                "&dev=" + dev +
                "&lang=" + lang +
                "&trackId=" + trackId +
                "&actionId=" + id +
                "&ts=" + ts +
                "&tid=" + tid;
    }

    public void action(String theme, String action,Map<String,Object> params) {
        String realTheme = tag + "-" + theme;
        long id = newActionId();
        if (trackStart <= 0) {
            Log.w(TAG, "call newTrack first,action,theme:" + realTheme+",aciton:"+action);

            return;
        }

        String url = Host + "/" + realTheme + "?appUid=" + userId + "&act=" + action;

        // Keys are appended as given. Values pass through String.valueOf and are URL-encoded, so a
        // null value is sent as the text null. Entries with empty keys are skipped.
        if(params!=null&&params.size()>0){
            StringBuilder sb = new StringBuilder();
            for(Map.Entry<String,Object> entry:params.entrySet()){
                String k = entry.getKey();
                Object v = entry.getValue();
                if(TextUtils.isEmpty(k)){
                    continue;
                }
                if(sb.length()>0){
                    sb.append("&");
                }
                sb.append(k).append("=").append(SystemUtils.urlEncode(String.valueOf(v)));
            }

            url +="&"+sb.toString();
        }

        if (lastUrl != null && lastUrl.compareTo(url) == 0) {
            Log.d(TAG, "action,theme:" + realTheme + ", action:" + action + ", ignore ...");
            return;
        }

        lastUrl = url;
        url += "&" + getExtra(id);
        pushJob(url);
    }

    long newActionId() {
        synchronized (objectLock) {
            actionId++;
            return actionId;
        }
    }

    void pushJob(String url) {
        synchronized (objectLock) {
        // Starts the sender thread when none is marked running. The flag is set inside the same
        // lock, so concurrent pushes cannot start a second thread. If start throws, the flag stays
        // false and the next push tries again.
        if (!isLoopRunning) {
            try {
                sleepCount = 0;
                new Thread(this::loop, "AMSActionTracker").start();
                AMSLog.i(TAG, "pushJob loop_kb start");
                isLoopRunning = true;
            } catch (Exception e) {
                AMSLog.e(TAG, "pushJob loop_kb start exception:" + e.getMessage());
            }
        }

        // New URLs are dropped once the queue holds more than 500.
        if (jobList.size() <= 500) {
            synchronized (objectLock) {
                jobList.add(url);
            }
        }
        }
    }

    /**
     * Called only from http, on the sender thread, once the head was sent or its retry time ran
     * out.
     */
    void popJob() {
        if (jobList.size() > 0) {
            synchronized (objectLock) {
                if (jobList.size() > 0) {
                    jobList.remove(0);
                }
            }
        }
    }

    String peekJob() {
        if (jobList.size() > 0) {
            synchronized (objectLock) {
                if (jobList.size() > 0) {
                    return jobList.get(0);
                }
            }
        }

        return null;
    }

    /**
     * Keeps a key=value item with a non-empty key and value, URL-encoding only the value. For
     * example, "q=a b" keeps key q and encodes "a b", while "=x", "q=" and "q" all return "",
     * which the caller skips.
     */
    String check(String src) {
        String v = "";
        int i = src.indexOf('=');
        if (i > 0) {
            String value = src.substring(i + 1);
            if (value.length() > 0) {
                v = src.substring(0, i) + "=" + SystemUtils.urlEncode(value);
            }
        }

        return v;
    }

    void loop() {
        while (true) {
            String url = peekJob();
            if (url != null) {
                http(url);
                sleep(1000);
                sleepCount = 0;
                continue;
            }

            if (UserInterfaceManager.getInstance().streamRunning()) {
                sleepCount = 0;
            } else {
                // Idle passes are counted only while no stream runs. Passes with counts 0 to 11
                // each sleep 5 s, so the thread stops on the thirteenth idle pass, about 60 s
                // after the queue emptied. It stops only if the queue is still empty under the
                // lock.
                if (sleepCount++ >= SLEEP_MAX_COUNT) {
                    synchronized (objectLock) {
                        if (jobList.isEmpty()) {
                            AMSLog.e(TAG, "loop_kb stop");
                            isLoopRunning = false;
                            break;
                        }
                    }
                }
            }
            sleep(5000);
        }
    }

    /**
     * Blocks until the URL is sent or 20 minutes (1 200 000 ms) have passed since the first
     * attempt. Each failure waits 5 s, so a failing URL is tried at most about 240 times.
     */
    void http(String fullurl) {
        long startTs = System.currentTimeMillis();
        // _r_job_count_ reports the queue length at send time, which includes this URL.
        String url = fullurl + "&" + "_r_job_count_=" + jobList.size();
        int retry = 0;
        while (true) {
            String err = "";
            try {
                AMSHttpClient.Response response = httpClient.get(url);
                if (response.isSuccessful) {
                    popJob(); // remove it
                    break;
                } else {
                    err = "http_" + response.code;
                    Log.d(TAG, "http code error:" + response.code);
                    sleep(5000);
                }
            } catch (Exception e) {
                Log.d(TAG, "run http exception:" + e);
                err = "exception_" + e.getMessage();
                sleep(5000);
            }

            retry++;
            long now = System.currentTimeMillis();
            if (now - startTs > 1000 * 60 * 20) {
                Log.d(TAG, "max retry timeout,remove it...");
                popJob(); // limit time of retry
                break;
            }
            // Each retry is rebuilt from the original URL, adding the attempt count, elapsed
            // milliseconds and the last error, such as http_500 or exception_ followed by the
            // message.
            url = fullurl + "&" + "_r_job_count_=" + jobList.size() + "&_r_retry_=" + retry + "&" + "_r_duration_=" + (System.currentTimeMillis() - startTs) + "&_r_err_=" + SystemUtils.urlEncode(err);
        }
    }

    /**
     * An interrupt ends the wait early and is not passed on to the caller.
     */
    void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {

        }
    }

    @Deprecated
    public void newTrack(Application application, String tag, String userId, String appName, String appVersion,
            String language, String versionFull, String param) {
    }
}
