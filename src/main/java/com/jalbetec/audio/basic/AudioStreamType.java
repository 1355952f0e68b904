/*
 * Integer codes 0 through 5 for audio stream kinds, with AST_BEGIN and AST_END as the inclusive
 * bounds, and an AST annotation that limits an int to those codes.
 */
package com.jalbetec.audio.basic;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AudioStreamType {
    //定义音频类型
    public final static int AST_BEGIN = 0;
    public final static int AST_NONE = 0;
    public final static int AST_GENERIC = 1;
    public final static int AST_CAMCORDER = 2;
    public final static int AST_VOICE_RECOGNITION = 3;
    public final static int AST_VOICE_COMMUNICATION = 4;
    public final static int AST_UNPROCESSED = 5;
    public final static int AST_END = 5;

    /**
     * SOURCE retention keeps this annotation only for build-time lint checks; nothing enforces it
     * at runtime.
     */
    @IntDef(
        flag = false,
        value = {
                AST_NONE,
                AST_GENERIC,
                AST_CAMCORDER,
                AST_VOICE_RECOGNITION,
                AST_VOICE_COMMUNICATION,
                AST_UNPROCESSED
        })
    @Retention(RetentionPolicy.SOURCE)
    public @interface AST {
    }
}
