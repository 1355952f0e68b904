/*
 * Notified when encoding starts and stops; encodeException is a default method that does nothing
 * unless it is overridden.
 */
package com.lorrenia.stvideosdk.core.common;

public interface IVideoEncodeCallback {
    void startEncode();

    void stopEncode();
    default void encodeException(boolean start,String file){};

}
