package com.lorrenia.starmaker.ffmpeg;

/**
 * One piece of a raw ffmpeg command line: text outside quotes, which FFmpegCmdJNI still splits on
 * spaces (needParse), or a quoted argument, which stays whole.
 */
class CmdArgument {
    final String value;
    final boolean needParse;

    CmdArgument(String value, boolean needParse) {
        this.value = value;
        this.needParse = needParse;
    }
}
