package com.jalbetec.qos;

/**
 * One QoS sample of a stream ("audio_local", "audio_remote", "video_local", "video_remote",
 * "video_e2e_delay"). -1 marks a value the engine does not report.
 */
public class QosStats {
    public String type;
    public String userId;
    public String country;
    public String scene;

    public int netBr;
    public int dataBr;
    public int expectBr;
    public int recordBr;
    public int expectFps;
    public float fps;
    public int delay;
    public long e2eDelayMs;
    public long totalFrozenTimeMs;
    public float frozenRate;
    public int frozenCounts;
    public int extr;
    public int width;
    public int height;
    public int quality;
    public int encType;
    public float dropRate;
    public float encFps;
    public float recordFps;
    public float renderFps;

    public QosStats(String type) {
        this.type = type;
    }

    /**
     * Clears the measured values; type, userId, country and scene stay.
     */
    public void reset() {
        netBr = 0;
        dataBr = 0;
        expectBr = 0;
        recordBr = 0;
        expectFps = 0;
        fps = 0;
        delay = 0;
        e2eDelayMs = 0;
        totalFrozenTimeMs = 0;
        frozenRate = 0;
        frozenCounts = 0;
        extr = 0;
        width = 0;
        height = 0;
        quality = 0;
        encType = 0;
        dropRate = 0;
        encFps = 0;
        recordFps = 0;
        renderFps = 0;
    }
}
