// Stand-in for the Zego LiveRoom SDK: no media, no network.
package com.zego.zegorangeaudio;

public final class ZegoRangeAudio {
    private static final ZegoRangeAudio INSTANCE = new ZegoRangeAudio();

    private ZegoRangeAudio() {}

    public static ZegoRangeAudio getInstance() { return INSTANCE; }

    public boolean init() { return true; }

    public void unInit() {}

    public void setMode(int mode) {}

    public void setTeamID(String teamId) {}

    public void enableMicrophone(boolean enable) {}

    public void enableSpeaker(boolean enable) {}

    public void muteUser(String userId, boolean mute) {}

    /**
     * Positions are dropped here, whereas the SDK uses them to place each speaker's audio and fade
     * it with distance.
     */
    public void updateAudioSource(String userId, float[] position) {}

    public void updateSelfPosition(float[] position, float[] axisForward, float[] axisRight, float[] axisUp) {}
}
