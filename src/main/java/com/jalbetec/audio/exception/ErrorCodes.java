/*
 * Holds integer error codes for the audio layer and classifies a code as fatal when it falls in
 * the native-callback fatal range.
 */
package com.jalbetec.audio.exception;

public class ErrorCodes {
    public static final int ERR_ENGINE_TYPE_MISMATCH = 100002;
    public static final int ERR_INVALID_AUDIO_SERVER = 100003;
    public static final int ERR_INTERRUPTE_DEXCEPTION = 100004;
    public static final int ERR_EXECUTION_EXCEPTION = 100005;
    public static final int ERR_TIMEOUT_EXCEPTION = 100006;
    public static final int ERR_ILLEGAL_ARGUMENT_EXCEPTION = 100007;
    public static final int ERR_UNKNOW_EXCEPTION = 100999;

    public static final int ERR_RECORD_MICROPHONE_OCCUPIED = 20018;

    public static final int ERR_NATIVE_CALLBACK_FATAL_ERROR_BEGIN = 2000;
    public static final int ERR_NATIVE_CALLBACK_FATAL_ERROR_END = 3000;


    public static boolean isAudioFatalError(int errCode) {
        // Both bounds are inclusive: 2000 and 3000 count as fatal, 1999 and 3001 do not, and 20018
        // lies outside the range.
        if (errCode >= ERR_NATIVE_CALLBACK_FATAL_ERROR_BEGIN && errCode <= ERR_NATIVE_CALLBACK_FATAL_ERROR_END) {
            return true;
        }
        return false;
    }

}
