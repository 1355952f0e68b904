// Stand-in for the Zego LiveRoom SDK (zegoliveroom): no media, no network.
package com.zego.zegoliveroom.entity;

public class ZegoBigRoomMessage {
}
