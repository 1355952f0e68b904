// Stand-in for the Zego LiveRoom SDK (zegoliveroom): no media, no network.
package com.zego.zegoliveroom.entity;

public class ZegoPlayStreamQuality {
    public double akbps;
    public double vkbps;
    public double vnetFps;
    public int rtt;
    public int pktLostRate;
    public int peerToPeerDelay;
    public int audioCumulativeBreakCount;
    public double audioCumulativeBreakRate;
    public int audioCumulativeBreakTime;
    public int videoCumulativeBreakCount;
    public double videoCumulativeBreakRate;
    public int videoCumulativeBreakTime;
}
