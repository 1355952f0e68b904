/*
 * Holds integer error codes for the audio layer, most in the 100001 to 100999 band, plus a 2000 to
 * 3000 band that isAudioFatalError uses to mark codes from native callbacks as fatal.
 */
package com.lorrenia.starmaker.audio.exception;

public class ErrorCodes {
    public static final int ERR_LOAD_SO_EXCEPTION = 100001; //load so库异常
    public static final int ERR_NATIVE_SERVER_NOT_INIT = 10006; //engine 未初始化
    public static final int ERR_ENGINE_TYPE_MISMATCH = 100002; //engine 类型与调用方法不匹配
    public static final int ERR_INVALID_AUDIO_SERVER = 100003; //无效的 audio server
    public static final int ERR_INTERRUPTE_DEXCEPTION = 100004; //线程中断异常
    public static final int ERR_EXECUTION_EXCEPTION = 100005; //线程执行异常
    public static final int ERR_TIMEOUT_EXCEPTION = 100006; //请求超时
    public static final int ERR_ILLEGAL_ARGUMENT_EXCEPTION = 100007; //非法的请求参数
    public static final int ERR_AUDIO_EFFECT_NOT_MATCH_EXCEPTION = 100008; //请求的音效类型不匹配
    public static final int ERR_RECORD_MICROPHONE_OCCUPIED = 20018;//麦克风被占用
    public static final int ERR_UNKNOW_EXCEPTION = 100999; //未知异常

    /**
     * Both bounds are inclusive when checked by isAudioFatalError.
     */
    public static final int ERR_NATIVE_CALLBACK_FATAL_ERROR_BEGIN = 2000;
    public static final int ERR_NATIVE_CALLBACK_FATAL_ERROR_END = 3000;

    /**
     * Returns true for 2000 and 3000 themselves but false for 1999 or 3001, so codes such as 20018
     * or 100006 are never treated as fatal.
     */
    public static boolean isAudioFatalError(int errorCode) {
        return errorCode >= ERR_NATIVE_CALLBACK_FATAL_ERROR_BEGIN
                && errorCode <= ERR_NATIVE_CALLBACK_FATAL_ERROR_END;
    }
}
