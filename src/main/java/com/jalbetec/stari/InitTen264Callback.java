package com.jalbetec.stari;

/**
 * Result of the ten264 codec authorization: errMsg is null on success.
 */
public interface InitTen264Callback {
    void onInitTen264(String errMsg);
}
