// Stand-in for the Zego LiveRoom SDK (zegoliveroom): no media, no network.
package com.zego.zegoliveroom.entity;

import com.zego.zegoavkit2.ZegoStreamExtraPlayInfo;

public class ZegoPlayStreamParams {
    public String streamID;
    public String roomID;
    public Object displayView;
    public int channelIndex;
    public ZegoStreamExtraPlayInfo extraInfo;
}
