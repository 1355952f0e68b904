package com.lanvatec.milelin.ichat;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Process;
import java.io.BufferedReader;
import java.io.FileReader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Robolectric leaves ActivityManager.getProcessMemoryInfo unanswered (null). This host's answer:
 * for this process, the PSS and RSS the kernel reports for the JVM (/proc/self/smaps_rollup);
 * other pids get empty records.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemoryActivityManager extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            if (pids[i] == Process.myPid()) {
                try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/smaps_rollup"))) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        String[] parts = line.trim().split("\\s+");
                        if (parts[0].equals("Pss:")) {
                            infos[i].otherPss = Integer.parseInt(parts[1]);
                        } else if (parts[0].equals("Rss:")) {
                            infos[i].otherRss = Integer.parseInt(parts[1]);
                        }
                    }
                } catch (Exception ignored) {
                    // No smaps_rollup on this host: the record stays empty.
                }
            }
        }
        return infos;
    }
}
