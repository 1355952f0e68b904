/*
 * Runs an ffmpeg command line through the native library "ffmpeg_cmd", using a single instance
 * that is created lazily. exeCmd splits the command string into arguments, stores the log callback
 * in shared instance state, and then passes argc and argv to nativeExeCmd. logcatCallback forwards
 * each log line to whichever callback is stored at that moment. clearCallback and release both
 * drop that callback, and release also frees the native resources.
 */
package com.lorrenia.starmaker.ffmpeg;

import android.os.RemoteException;
import android.text.TextUtils;

import com.lorrenia.starmaker.mediacore.IFFmpegLogcatCallback;

import java.util.ArrayList;
import java.util.List;

public class FFmpegCmdJNI {
    private static FFmpegCmdJNI instance;
    private IFFmpegLogcatCallback mCallback;
    /**
     * A static flag, so the constructor loads the library at most once.
     */
    private static boolean isLoaded = false;

    public static FFmpegCmdJNI getInstance() {
        if (instance == null) {
            instance = new FFmpegCmdJNI();
        }
        return instance;
    }

    private FFmpegCmdJNI() {
        if (!isLoaded) {
            System.loadLibrary("ffmpeg_cmd");
            isLoaded = true;
        }
    }

    /**
     * 执行ffmpeg命令
     *
     * @param cmd
     *            命令行参数
     * @param callback
     *            日志回调接口
     * @return 执行结果，命令无效时返回-1
     */
    public int exeCmd(String cmd, IFFmpegLogcatCallback callback) {
        // Stays -1 when the command is empty or has no arguments after parsing, so the native call
        // is skipped in those cases.
        int result = -1;
        if (!TextUtils.isEmpty(cmd)) {
            String[] strs = parseCmd(cmd);
            if (strs != null) {
                // Stored before the native call, so logcatCallback can reach it while the command
                // runs. It stays set after the call returns until it is cleared or replaced.
                mCallback = callback;
                result = nativeExeCmd(strs.length, strs);
            }
        }
        return result;
    }

    /**
     * ffmpeg底层日志回调
     *
     * @param logcat
     */
    public void logcatCallback(final String logcat) {
        if (mCallback != null) {
            // A RemoteException from the callback is printed and then swallowed, so it does not
            // propagate to the caller.
            try {
                mCallback.logcatCallback(logcat);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 清除日志回调接口
     */
    public void clearCallback() {
        mCallback = null;
    }

    /**
     * 释放底层资源
     */
    public void release() {
        mCallback = null;
        nativeRelease();
    }

    /**
     * Splits the string on spaces, except inside double-quoted spans; each quoted span becomes one
     * argument with the quotes removed. For example, -i "a b.mp4" out.mp4 gives [-i, a b.mp4,
     * out.mp4, -y]. An unmatched quote ends the loop and stays in the plain text. Empty quotes add
     * nothing. Returns null when no token remains, for example when the string holds only spaces.
     */
    private String[] parseCmd(String rawCmd) {
        List<CmdArgument> argumentList = new ArrayList<>();
        int startIndex = rawCmd.indexOf("\"");
        int endIndex = rawCmd.indexOf("\"", startIndex + 1);
        while (startIndex >= 0 && endIndex > 0 && startIndex < endIndex) {
            CmdArgument preArg = new CmdArgument(rawCmd.substring(0, startIndex), true);
            CmdArgument currentArg = new CmdArgument(rawCmd.substring(startIndex + 1, endIndex), false);
            argumentList.add(preArg);
            argumentList.add(currentArg);
            rawCmd = rawCmd.substring(endIndex + 1);
            startIndex = rawCmd.indexOf("\"");
            // When no quote remains, startIndex is -1, so this search starts at index 0, also
            // returns -1, and the loop ends.
            endIndex = rawCmd.indexOf("\"", startIndex + 1);
        }
        CmdArgument lastArgument = new CmdArgument(rawCmd, true);
        argumentList.add(lastArgument);

        List<String> stringArray = new ArrayList<>();
        for (CmdArgument help : argumentList) {
            if (help.needParse && !help.value.isEmpty()) {
                String[] split = help.value.split(" ");
                for (String item : split) {
                    if (!item.isEmpty()) {
                        stringArray.add(item);
                    }
                }
            } else if (!help.value.isEmpty()) {
                stringArray.add(help.value);
            }
        }
        if (stringArray.size() > 0) {
            // Adds -y once if it is not already there. This is ffmpeg's flag for overwriting
            // output files without asking.
            if (!stringArray.contains("-y")) {
                stringArray.add("-y");
            }
            String[] strArray = new String[stringArray.size()];
            stringArray.toArray(strArray);
            return strArray;
        } else {
            return null;
        }
    }

    public native void nativeRelease();

    public native int nativeExeCmd(int argc, String[] argv);

}
