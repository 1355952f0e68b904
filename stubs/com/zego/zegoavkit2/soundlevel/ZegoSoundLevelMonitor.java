// Stand-in for the Zego LiveRoom SDK: no media, no network.
package com.zego.zegoavkit2.soundlevel;

public final class ZegoSoundLevelMonitor {
    private static final ZegoSoundLevelMonitor INSTANCE = new ZegoSoundLevelMonitor();
    private IZegoSoundLevelCallback callback;
    private int cycle = 200;
    private boolean started;

    private ZegoSoundLevelMonitor() {}

    public static ZegoSoundLevelMonitor getInstance() { return INSTANCE; }

    public void setCallback(IZegoSoundLevelCallback callback) { this.callback = callback; }

    public boolean setCycle(int cycle) {
        this.cycle = cycle;
        return true;
    }

    /**
     * This only sets a flag, so no sound level update ever fires, unlike the SDK, which reports
     * once per cycle.
     */
    public boolean start() {
        started = true;
        return true;
    }

    public boolean stop() {
        started = false;
        return true;
    }
}
