/*
 * Lazily created single logger that writes bitrate lines to a file under the log directory. The
 * static enableLog flag gates all output.
 */
package com.jalbetec.utils;

import com.jalbetec.log.Logger;
import com.jalbetec.log.Spdlog;

import java.io.File;

/**
 * @hide
 */

public class BitrateLogger {

    private static final String TAG = "BitrateLogger";
    private static BitrateLogger g_inst = null;
    public static boolean enableLog = false;
    private final Logger logger;

    public static BitrateLogger inst() {
        if (g_inst == null) {
            g_inst = new BitrateLogger();
        }
        return g_inst;
    }

    /**
     * The constructor resets enableLog to false, so a true value set before the first inst() call
     * is overwritten.
     */
    BitrateLogger() {
        enableLog = false;
        logger = new Logger();
        logger.init("bitrate_monitor", Spdlog.getLogDirPath() + File.separator + "normal/bitrate_monitor.log", true, 2 * 1024 * 1024, 2);
    }

    public void i(String name, String msg, Object... args) {
        if (enableLog) {
            logger.i(name, msg, args);
        }
    }
}
