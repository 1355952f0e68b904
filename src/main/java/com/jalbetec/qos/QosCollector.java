package com.jalbetec.qos;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.jalbetec.log.AMSLog;
import com.jalbetec.utils.AMSHttpClient;
import com.jalbetec.utils.StreamContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The statistics thread: the Statistics* classes run their timers on it, and their records are
 * collected in buckets that it posts to the QoS server, one line per record ("extra&record"), at
 * POST https://streaming-media-qos.&lt;appDomain&gt;/&lt;eventId&gt;. The system property "ams.server"
 * replaces "https://streaming-media-qos.&lt;appDomain&gt;" (e.g. http://127.0.0.1:8080).
 */
public class QosCollector {
    private static final String TAG = "QosCollector";
    /** Records are sent once this many are pending, */
    static final int FLUSH_COUNT = 20;
    /** or this long after the first pending one. */
    static final long FLUSH_DELAY_MS = 10 * 1000L;

    public static final QosCollector INSTANCE = new QosCollector();

    private final Handler handler;
    private final AMSHttpClient httpClient = new AMSHttpClient();

    private QosCollector() {
        HandlerThread thread = new HandlerThread("ams-qos");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void post(Runnable r) {
        handler.post(r);
    }

    public void postDelayed(Runnable r, long delayMs) {
        handler.postDelayed(r, delayMs);
    }

    public void removeCallbacks(Runnable r) {
        handler.removeCallbacks(r);
    }

    public void removeCallbacksAndMessages() {
        handler.removeCallbacksAndMessages(null);
    }

    public static LiveStatistcsBucket createBucket(String eventId, String extra) {
        return new LiveStatistcsBucket(eventId, extra);
    }

    static String serverUrl(String eventId) {
        String domain = StreamContext.getInstance().getAppDomain();
        if (TextUtils.isEmpty(domain)) {
            domain = "streaming-host.example";
        }
        return System.getProperty("ams.server", "https://streaming-media-qos." + domain) + "/" + eventId;
    }

    /**
     * Records of one session under one event id; extra is the session header put before each
     * record. After close, pushes are dropped.
     */
    public static class LiveStatistcsBucket {
        private final String eventId;
        private String extra;
        private final List<String> pending = new ArrayList<>();
        private boolean closed = false;
        private final Runnable flushRunnable = this::flush;

        LiveStatistcsBucket(String eventId, String extra) {
            this.eventId = eventId;
            this.extra = extra;
        }

        public synchronized void resetExtra(String extra) {
            this.extra = extra;
        }

        public void push(KeyValues kv) {
            synchronized (this) {
                if (closed) {
                    AMSLog.i(TAG, "bucket closed, drop " + kv);
                    return;
                }
                pending.add(TextUtils.isEmpty(extra) ? kv.toString() : extra + "&" + kv);
                if (pending.size() < FLUSH_COUNT) {
                    if (pending.size() == 1) {
                        INSTANCE.postDelayed(flushRunnable, FLUSH_DELAY_MS);
                    }
                    return;
                }
            }
            INSTANCE.removeCallbacks(flushRunnable);
            flush();
        }

        /**
         * Sends what is pending; later pushes are dropped.
         */
        public void close() {
            synchronized (this) {
                closed = true;
            }
            INSTANCE.removeCallbacks(flushRunnable);
            flush();
        }

        /**
         * Posts the pending records on a thread of their own, so that clearing the statistics
         * thread's queue never drops them.
         */
        private void flush() {
            List<String> lines;
            synchronized (this) {
                if (pending.isEmpty()) {
                    return;
                }
                lines = new ArrayList<>(pending);
                pending.clear();
            }
            INSTANCE.httpClient.postAsync(serverUrl(eventId), TextUtils.join("\n", lines), null,
                    new AMSHttpClient.OnRequestCallBack() {
                        @Override
                        public void onSuccess(String response) {
                            AMSLog.d(TAG, "report " + eventId + " records:" + lines.size());
                        }

                        @Override
                        public void onFailure(String errMsg) {
                            AMSLog.i(TAG, "report " + eventId + " failed:" + errMsg + " records:" + lines.size());
                        }
                    });
        }
    }
}
