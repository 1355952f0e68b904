// Stand-in for the Zego LiveRoom SDK (zegoliveroom): no media, no network.
package com.zego.zegoliveroom.entity;

public class ZegoPublishStreamParams {
    public String streamID;
    public String streamTitle;
    public String roomID;
    public String extraInfo;
    public int publishFlag;
    public int channelIndex;
    public int forceSynchronousNetworkTime;
}
