/*
 * Single-method listener told when a seek finishes, with a Long payload in its SMAudioResult.
 */
package com.lorrenia.starmaker.audio.parms;

public interface ISeekListener {

    void onSeekComplete(SMAudioResult<Long> result);

}
