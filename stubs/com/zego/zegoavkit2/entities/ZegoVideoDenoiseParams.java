// Stand-in for the Zego LiveRoom SDK (zegoavkit2): no media, no network.
package com.zego.zegoavkit2.entities;

public class ZegoVideoDenoiseParams {
    public int mode;
    public int strength;
}
