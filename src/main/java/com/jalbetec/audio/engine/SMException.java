/*
 * An exception that carries one of three int codes, LOAD_SO_CODE, ENGINE_TYPE_MISMATCH or OTHER,
 * and logs its message at error level as soon as it is constructed, even if it is never thrown.
 */
package com.jalbetec.audio.engine;

import android.util.Log;

public class SMException extends Exception {
    public static final int LOAD_SO_CODE=1;
    public static final int ENGINE_TYPE_MISMATCH=2;
    public static final int OTHER=3;
    private int mExceptionCode;
    private static final String TAG="SMException";
    public SMException(String msg,int exceptionCode){
        super(msg);
        this.mExceptionCode =exceptionCode;
        Log.e(TAG, "SMException:"+msg);
    }

    public int getExceptionCode() {
        return mExceptionCode;
    }
}
