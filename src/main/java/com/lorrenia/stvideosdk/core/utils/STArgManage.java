/*
 * Each setter sends its float, as a decimal string, to JNICaller.setFilterArgs under a fixed pair
 * of integer ids.
 */
package com.lorrenia.stvideosdk.core.utils;

import com.lorrenia.stvideosdk.core.jni.JNICaller;

public class STArgManage {

        public static void setFaceColorArg(float arg) {
            JNICaller.setFilterArgs(14, 1400, String.valueOf(arg));
        }

        public static void setMoPiArg(float arg) {
            JNICaller.setFilterArgs(0, 0, String.valueOf(arg));
        }

        public static void setXianMingArg(float arg) {
            JNICaller.setFilterArgs(0, 1, String.valueOf(arg));
        }
}
