/*
 * Single-method callback that receives the result of an I/O reset as an SMAudioResult carrying no
 * value.
 */
package com.lorrenia.starmaker.audio.parms;

public interface IResetIOCallback {

    void onResetIOComplete(SMAudioResult<Void> result);

}
