package com.jalbetec.stari;

/**
 * The Stari library behind AMS.CreateStariProxy (not part of this build, so the factory gives
 * null).
 */
public interface StariProxyInterface {
    void initTen264Async(int appId, int authId, int timeoutMs, InitTen264Callback callback);

    void initialize(Object config);

    String generatePushUrl(String streamUrl, String pushUrl);
}
