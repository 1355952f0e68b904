/*
 * Declares the operations of a mini or cloud game engine: setup with app id, SDK version, token
 * and user info; attaching a view container and an event listener; starting and stopping games;
 * volume; listing games; token refresh; and teardown. Initialisation, start, stop and listing
 * report their results through AMSGameCommonListener callbacks rather than return values.
 */
package com.jalbetec.peer;

import android.view.ViewGroup;

import com.jalbetec.listener.AMSGameCommonListener;
import com.jalbetec.listener.AMSGameEngineListener;
import com.jalbetec.model.AMSGameInfo;
import com.jalbetec.model.AMSGameUserInfo;

import java.util.HashMap;
import java.util.List;

public interface BaseCloudGameInterface {

    void initMiniGameEngine(long appId, String sdkVersion, String token,
                            AMSGameUserInfo userInfo, AMSGameCommonListener<String> listener);

    void setCloudGameContainer(ViewGroup gameContainer);

    void setGameEngineListener(AMSGameEngineListener listener);

    void startCloudGame(String gameCode, String transCode, String subCode,
                        HashMap<String, Object> params, AMSGameCommonListener<String> listener);

    void stopCloudGame(String gameCode, String roomID, String userId, AMSGameCommonListener<String> listener);

    void setPlayVolume(int volume);

    void getAllGameList(AMSGameCommonListener<List<AMSGameInfo>> listener);

    void updateToken(String gameToken);

    void unInit();

    void destroyInstance();

    boolean isInit();

    String getVersion();
}
