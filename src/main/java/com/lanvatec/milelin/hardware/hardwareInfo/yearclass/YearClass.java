package com.lanvatec.milelin.hardware.hardwareInfo.yearclass;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rates the device by the year its hardware would have been high end: one year each for its
 * memory, core count and top clock, and the median of those that are known. -1 when none is.
 */
public final class YearClass {
    public static final int UNKNOWN = -1;

    private YearClass() { }

    public static int get(Context context) {
        List<Integer> years = new ArrayList<>();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            long mb = info.totalMem / (1024L * 1024L);
            if (mb > 0) years.add(mb <= 512 ? 2010 : mb <= 1024 ? 2012 : mb <= 2048 ? 2014 : mb <= 4096 ? 2016 : mb <= 8192 ? 2019 : 2022);
        }
        int cores = Runtime.getRuntime().availableProcessors();
        if (cores > 0) years.add(cores == 1 ? 2009 : cores <= 2 ? 2011 : cores <= 4 ? 2013 : 2015);
        long mhz = maxClockKhz() / 1000;
        if (mhz > 0) years.add(mhz <= 1000 ? 2010 : mhz <= 1500 ? 2012 : mhz <= 2000 ? 2014 : mhz <= 2500 ? 2016 : 2019);
        if (years.isEmpty()) return UNKNOWN;
        Collections.sort(years);
        return years.get(years.size() / 2);
    }

    /** The highest cpuinfo_max_freq of all cores, in kHz; 0 when none can be read. */
    private static long maxClockKhz() {
        long max = 0;
        for (int cpu = 0; ; cpu++) {
            File file = new File("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/cpuinfo_max_freq");
            if (!file.exists()) return max;
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                max = Math.max(max, Long.parseLong(reader.readLine().trim()));
            } catch (Exception ignored) {
                // An unreadable core is skipped.
            }
        }
    }
}
