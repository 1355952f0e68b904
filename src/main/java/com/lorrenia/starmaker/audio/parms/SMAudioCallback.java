/*
 * Merges IPlayEndCallback and IErrorCallback into one type without adding methods, so one object
 * can be passed for both.
 */
package com.lorrenia.starmaker.audio.parms;

public interface SMAudioCallback extends IPlayEndCallback, IErrorCallback {
}
