// Stand-in for the Zego LiveRoom SDK (zegoliveroom): no media, no network.
package com.zego.zegoliveroom.entity;

public class ZegoPublishStreamQuality {
    public double akbps;
    public double vkbps;
    public double vnetFps;
    public int rtt;
    public int pktLostRate;
    public int quality;
    public int width;
    public int height;
}
