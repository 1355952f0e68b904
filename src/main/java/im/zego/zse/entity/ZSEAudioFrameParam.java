package im.zego.zse.entity;

/**
 * Format of one PCM frame handed to ZSE.
 */
public class ZSEAudioFrameParam {
    public int sampleRate;
    public int channel;
}
