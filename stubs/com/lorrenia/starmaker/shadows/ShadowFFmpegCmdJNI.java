// Stand-in for the native ffmpeg_cmd library under Robolectric: nativeExeCmd runs Debian's ffmpeg program with the command's arguments.
package com.lorrenia.starmaker.shadows;

import com.lorrenia.starmaker.ffmpeg.FFmpegCmdJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * argv is a C main's argv: argv[0] is the program name (the code passes "ffmepg") and is replaced
 * by /usr/bin/ffmpeg. Each line ffmpeg prints (its log and its progress lines, which end in '\r')
 * goes to logcatCallback with a line break, as the library's log hook hands on its chunks; the
 * answer is ffmpeg's exit status.
 */
@Implements(value = FFmpegCmdJNI.class, isInAndroidSdk = false)
public class ShadowFFmpegCmdJNI {
    private static volatile Process running;

    @RealObject
    private FFmpegCmdJNI real;

    @Implementation
    protected int nativeExeCmd(int argc, String[] argv) throws IOException, InterruptedException {
        String[] command = Arrays.copyOf(argv, argc);
        command[0] = "/usr/bin/ffmpeg";
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        running = process;
        process.getOutputStream().close();
        try (BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = out.readLine(); line != null; line = out.readLine()) {
                real.logcatCallback(line + "\n");
            }
        }
        int status = process.waitFor();
        running = null;
        return status;
    }

    @Implementation
    protected void nativeRelease() {
        Process process = running;
        if (process != null) {
            process.destroy();
        }
    }
}
