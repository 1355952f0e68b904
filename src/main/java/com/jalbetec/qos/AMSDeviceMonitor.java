/*
 * Samples device load for QoS reporting. A single, lazily created MonitorThread reads memory use
 * from ActivityManager (or /proc/meminfo), CPU load from /proc/stat and the delay of a task posted
 * to the main looper, and keeps the latest values in fields that the static getters return. Every
 * static entry point goes through monitor(), which creates the instance and also keeps its
 * background loop alive, so sampling runs only while callers keep asking. On each pass an optional
 * SystemInfoProvider is polled and its map is forwarded to the registered SystemInfoListeners on
 * the main thread. A getter called before the first pass completes returns the initial 0.
 */
package com.jalbetec.qos;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalbetec.log.AMSLog;
import com.jalbetec.utils.StreamContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * 引擎监控：
 * 1、统计cpu资源使用率
 * 2、统计MainThread的负载，即其他线程占用CPU资源对引擎线程的影响
 */
public class AMSDeviceMonitor {
    private static final String TAG = "AMSDeviceMonitor";

    /**
     * Guards only the one-time creation of monitor in monitor().
     */
    private static Object locker = new Object();
    private static MonitorThread monitor;
    private static SystemInfoProvider systemInfoProvider;
    /**
     * Read on every pass. false skips provider polling but keeps the provider that was set.
     */
    private static boolean enableSystemInfoProvider = true;

    public static void enableSystemInfoProvider(boolean enable) {
        enableSystemInfoProvider = enable;
    }

    public static void setSystemInfoProvider(SystemInfoProvider provider) {
        systemInfoProvider = provider;
    }

    public static void addSystemInfoListener(SystemInfoListener listener) {
        try {
            if (listener != null) {
                // Registering a listener also goes through monitor(), so it creates the instance
                // and starts the loop if it is not running.
                monitor().listeners.add(listener);
            }
        } catch (Exception e) {
            AMSLog.e(TAG, "addSystemInfoListener_exception:" + e.getMessage());
        }
    }

    public static void removeSystemInfoListener(SystemInfoListener listener) {
        try {
            if (listener != null) {
                monitor().listeners.remove(listener);
            }
        } catch (Exception e) {
            AMSLog.e(TAG, "removeSystemInfoListener_exception:" + e.getMessage());
        }
    }

    /**
     * A fraction from 0 to 1. It is computed only below API 26; on newer devices it stays 0.
     */
    public static float cpuUsage() {
        return monitor().cpuUsage;
    }

    public static String cpuName() {
        return monitor().getCpuName();
    }

    public static float memUsage() {
        return monitor().memUsage;
    }

    /**
     * Delay, in microseconds, before the main looper ran the last probe task.
     */
    public static long runableTime() {
        return monitor().runableTime;
    }

    /**
     * Double-checked creation, followed by checkAvailable(). That call restarts a stopped loop and
     * refreshes the keep-alive timestamp, so any getter counts as activity.
     */
    private static MonitorThread monitor() {
        if (monitor == null) {
            synchronized (locker) {
                if (monitor == null) {
                    monitor = new MonitorThread();
                }
            }
        }
        monitor.checkAvailable();
        return monitor;
    }

    private static class MonitorThread {
        long totalMem = 0;
        long availMem = 0;
        long lastCpuUsed = 0;
        long lastCpuTotal = 0;
        float cpuUsage = 0.f;
        float memUsage = 0.f;
        long runableTime = 0;
        String cpuModel = null;
        String cpuName = null;
        long lastException = 0;
        private final Handler uiHandler = new Handler(Looper.getMainLooper());
        private final CopyOnWriteArrayList<SystemInfoListener> listeners = new CopyOnWriteArrayList<>();
        volatile boolean looping = false;
        /**
         * Starts at creation time, so the first loop is not stopped by a stale value.
         */
        long lastCheckAvail = System.currentTimeMillis();

        public MonitorThread() {
            updateCpuInfo();
        }

        /**
         * Synchronized so that two callers who both see looping false cannot start two threads;
         * start() sets looping to true before returning.
         */
        public synchronized void checkAvailable() {
            if (!looping) {
                start();
            }
            lastCheckAvail = System.currentTimeMillis();
        }

        /**
         * Each pass samples memory and CPU load, posts a main-thread timing probe, pushes provider
         * data, then sleeps 30 s.
         * After waking, the thread exits if monitor() has not been called in the last 30 s. A
         * later monitor() call starts a new thread.
         */
        private void start() {
            looping = true;
            new Thread(() -> {
                Handler handler = new Handler(Looper.getMainLooper());
                while (true) {
                    loadMemInfo();
                    LoadCpuUsage();
                    measureRunnableTime(handler);
                    loadProviderSystemInfo();
                    try {
                        Thread.sleep(30 * 1000);
                    } catch (InterruptedException ignored) {
                    }
                    // Checked only after the sleep, so one full sampling pass always runs. An
                    // interrupt just ends the sleep early. If any monitor() call arrived during
                    // the last 30 s, the loop goes on.
                    if (System.currentTimeMillis() - lastCheckAvail > 30 * 1000) {
                        looping = false;
                        return;
                    }
                }
            }, "AMSDeviceMonitor").start();
        }

        private void loadProviderSystemInfo() {
            // Copied into a local so that a concurrent setSystemInfoProvider(null) between the
            // null check and the call cannot fail.
            SystemInfoProvider provider = systemInfoProvider;
            if (provider != null && enableSystemInfoProvider) {
                try {
                    Map<String, Object> propertys = provider.provideSystemInfo();
                    if (propertys != null) {
                        notifyListeners(propertys);
                    }
                } catch (Exception e) {
                    AMSLog.e(TAG, "Error getting system info from provider" + e.getMessage());
                }
            }
        }

        private void notifyListeners(Map<String, Object> propertys) {
            if (listeners.isEmpty()) {
                return;
            }
            for (SystemInfoListener l : listeners) {
                try {
                    // Every listener receives the same map instance on the main thread. This catch
                    // sees only posting errors, because the callback itself runs later on the main
                    // thread.
                    uiHandler.post(() -> l.onSystemInfoUpdated(propertys));
                } catch (Exception e) {
                    AMSLog.e(TAG, "Error notifying system info listener" + e.getMessage());
                }
            }
        }

        // 1. 获取物理内存获取大小
        // 2. 获取允许应用程序使用的内存大小
        private void loadMemInfo() {
            // Cleared first, so a pass where both sources fail reports zeros instead of the
            // previous sample.
            totalMem = 0;
            availMem = 0;
            memUsage = 0.f;
            try {
                ActivityManager activityManager = (ActivityManager) StreamContext.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(mi);
                totalMem = mi.totalMem;
                availMem = mi.availMem;
                // Example: totalMem 4 GB and availMem 1 GB give (4 − 1) / 4 = 0.75.
                memUsage = totalMem > 0 ? (totalMem - availMem) * 1.f / totalMem : 0;
            } catch (Exception e) {
                // 通过ActivityManager获取失败时改读 /proc/meminfo
                try {
                    // Fallback source. Its values are in kB, hence the × 1024.
                    BufferedReader bufferReader = new BufferedReader(new FileReader("/proc/meminfo"));
                    String line = bufferReader.readLine();
                    while (line != null) {
                        if (line.startsWith("MemTotal:")) {
                            // "MemTotal:   3882940 kB" splits into ["MemTotal:", "3882940", "kB"],
                            // so index 1 is the number.
                            String[] meminfos = line.split("[ ]+", 3);
                            totalMem = Integer.parseInt(meminfos[1]) * 1024L;
                        } else if (line.startsWith("MemAvailable:")) {
                            String[] memavilinfos = line.split("[ ]+", 3);
                            availMem = Integer.parseInt(memavilinfos[1]) * 1024L;
                        }
                        // Stops reading once both values are found. If MemAvailable never appears,
                        // availMem stays 0 and the usage comes out as 1.0.
                        if (availMem > 0 && totalMem > 0) {
                            break;
                        }
                        line = bufferReader.readLine();
                    }
                    bufferReader.close();

                    memUsage = totalMem > 0 ? (totalMem - availMem) * 1.f / totalMem : 0;
                } catch (Exception ee) {
                    lastException = System.currentTimeMillis();
                }
            }
        }

        // 1. compute cpu used and total
        // 2. get the difference since last time cpu get
        // 3. compute cpu used speed
        protected void LoadCpuUsage() {
            cpuUsage = 0.f;
            // On API 26 and later the block is skipped and cpuUsage keeps the 0 set above.
            if (Build.VERSION.SDK_INT < 26) {
                try {
                    BufferedReader bufferReader = new BufferedReader(new FileReader("/proc/stat"));
                    String line = bufferReader.readLine();
                    bufferReader.close();
                    // The first line, "cpu  100 0 50 800 50 0 0 0 0", splits into "cpu" plus
                    // counters; indexes 1 to 7 are summed.
                    String[] cpuinfos = line.split("[ ]+", 9);
                    if (cpuinfos != null && cpuinfos.length >= 9) {
                        long iowaitLong = Long.parseLong(cpuinfos[4]);
                        long nowCpuTotal = Long.parseLong(cpuinfos[1]) + Long.parseLong(cpuinfos[2]) + Long.parseLong(cpuinfos[3]) + Long.parseLong(cpuinfos[4]) + Long.parseLong(cpuinfos[5]) + Long.parseLong(cpuinfos[6]) + Long.parseLong(cpuinfos[7]);
                        // "Used" is the total minus the counter at index 4.
                        long nowCpuUsed = nowCpuTotal - iowaitLong;
                        long dis_total = nowCpuTotal - lastCpuTotal;
                        long dis_used = nowCpuUsed - lastCpuUsed;
                        if (dis_total > 0) {
                            // Uses the delta since the last pass. Example: previous total 1000 and
                            // used 600, now total 1200 and used 750, gives 150 / 200 = 0.75.
                            cpuUsage = dis_used * 1.f / dis_total;
                        } else {
                            cpuUsage = 0;
                        }
                        // Kept for the next delta. On the first pass the previous values are 0, so
                        // the result covers the whole time the counters have run.
                        lastCpuTotal = nowCpuTotal;
                        lastCpuUsed = nowCpuUsed;
                    }
                } catch (Exception e) {
                    lastException = System.currentTimeMillis();
                }
            }
        }

        /**
         * Records the time between posting and the main looper running the task. The value is
         * written asynchronously, so a reader may see the probe from an earlier pass, and a
         * blocked main thread leaves the old value in place.
         */
        protected void measureRunnableTime(Handler handler) {
            final long startTime = System.nanoTime();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long endTime = System.nanoTime();
                    long taskTime = endTime - startTime;
                    long waitTimeInNanos = TimeUnit.NANOSECONDS.toMicros(taskTime);
                    runableTime = waitTimeInNanos;
                }
            });
        }

        /**
         * Returns cpuName whenever it is non-null, even if it is empty. "unknown" is returned only
         * when /proc/cpuinfo gave no Hardware line.
         */
        public String getCpuName() {
            if (cpuName != null) {
                return cpuName;
            } else {
                if (TextUtils.isEmpty(cpuName)) {
                    return "unknown";
                } else {
                    return cpuName;
                }
            }
        }

        public String getCpuModel() {
            if (cpuModel != null) {
                return cpuModel;
            } else {
                if (TextUtils.isEmpty(cpuModel)) {
                    return "unknown";
                } else {
                    return cpuModel;
                }
            }
        }

        private void updateCpuInfo() {
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader("/proc/cpuinfo");
                br = new BufferedReader(fr);
                int lineNum = 0;
                String text = br.readLine();
                while (text != null) {
                    if (lineNum == 0) {
                        // "Processor\t: X" splits on the colon and following whitespace into
                        // ["Processor\t", "X"].
                        String[] strs = text.split(":\\s+", 2);
                        if (strs != null && strs.length > 1) {
                            cpuModel = strs[1].trim();
                        }
                    } else if (text.startsWith("Hardware")) {
                        String[] strs = text.split(":", 2);
                        if (strs != null && strs.length > 1) {
                            cpuName = strs[1].trim();
                        }
                    }
                    text = br.readLine();
                    lineNum++;
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (fr != null) {
                        fr.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public interface SystemInfoListener {
        void onSystemInfoUpdated(Map<String, Object> properties);
    }

    public interface SystemInfoProvider {
        Map<String, Object> provideSystemInfo();
    }
}
