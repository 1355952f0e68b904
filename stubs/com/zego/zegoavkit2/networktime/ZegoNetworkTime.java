// Stand-in for the Zego LiveRoom SDK: no media, no network.
package com.zego.zegoavkit2.networktime;

public final class ZegoNetworkTime {
    public static class NetworkTimeInfo {
        public long timestamp;
        public int maxDeviation;
    }

    private ZegoNetworkTime() {}

    /** The device clock stands in for the synchronized network clock. */
    public static NetworkTimeInfo getNetworkTimeInfo() {
        NetworkTimeInfo info = new NetworkTimeInfo();
        info.timestamp = System.currentTimeMillis();
        return info;
    }
}
