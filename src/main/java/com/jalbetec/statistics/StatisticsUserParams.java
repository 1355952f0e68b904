/*
 * Mutable holder for a live session's reporting values. Each setter returns the same object, so
 * calls can be chained. The four strings start empty, and reset() puts all five fields back to
 * that starting state (liveId 0, strings "").
 */
package com.jalbetec.statistics;

public class StatisticsUserParams {

    private long liveId;
    private String mainStreamerUid = "";
    private String rtcType = "";
    private String streamType = "";
    private String mainStreamerCountry = "";

    public long getLiveId() {
        return liveId;
    }

    public StatisticsUserParams setLiveId(long liveId) {
        this.liveId = liveId;
        return this;
    }

    public String getMainStreamerUid() {
        return mainStreamerUid;
    }

    public StatisticsUserParams setMainStreamerUid(String mainStreamerUid) {
        this.mainStreamerUid = mainStreamerUid;
        return this;
    }

    public String getRtcType() {
        return rtcType;
    }

    public StatisticsUserParams setRtcType(String rtcType) {
        this.rtcType = rtcType;
        return this;
    }

    public String getStreamType() {
        return streamType;
    }

    public StatisticsUserParams setStreamType(String streamType) {
        this.streamType = streamType;
        return this;
    }

    public String getMainStreamerCountry() {
        return mainStreamerCountry;
    }

    public StatisticsUserParams setMainStreamerCountry(String mainStreamerCountry) {
        this.mainStreamerCountry = mainStreamerCountry;
        return this;
    }

    /**
     * Clears the holder in place rather than creating a new one, so any code holding this
     * reference sees the cleared values.
     */
    public void reset() {
        liveId = 0;
        mainStreamerUid = "";
        rtcType = "";
        streamType = "";
        mainStreamerCountry = "";
    }

    @Override
    public String toString() {
        // Builds JSON-shaped text by plain concatenation with only liveId, mainStreamerUid and
        // mainStreamerCountry; rtcType and streamType are not included.
        return "{\"liveId\":" + liveId + ",\"mainStreamerUid\":\"" + mainStreamerUid +"\",\"mainStreamerCountry\":\"" + mainStreamerCountry + "\"}";
    }
}
