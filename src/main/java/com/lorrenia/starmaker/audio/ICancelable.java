/*
 * Contract for objects whose running work can be cancelled.
 */
package com.lorrenia.starmaker.audio;

public interface ICancelable {
    //取消
    void cancel();
}
