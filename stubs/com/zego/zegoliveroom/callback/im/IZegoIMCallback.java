// Stand-in for the Zego LiveRoom SDK (zegoliveroom): no media, no network.
package com.zego.zegoliveroom.callback.im;

import com.zego.zegoliveroom.entity.ZegoUserState;
import com.zego.zegoliveroom.entity.ZegoRoomMessage;
import com.zego.zegoliveroom.entity.ZegoBigRoomMessage;

public interface IZegoIMCallback {
    void onUserUpdate(ZegoUserState[] users, int updateType, String roomID);
    void onRecvRoomMessage(String roomID, ZegoRoomMessage[] messages);
    void onRecvBigRoomMessage(String roomID, ZegoBigRoomMessage[] messages);
    void onUpdateOnlineCount(String roomID, int onlineCount);
}
