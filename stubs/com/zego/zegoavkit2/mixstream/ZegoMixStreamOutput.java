// Stand-in for the Zego LiveRoom SDK (zegoavkit2): no media, no network.
package com.zego.zegoavkit2.mixstream;

public class ZegoMixStreamOutput {
    public boolean isUrl;
    public String target;
}
