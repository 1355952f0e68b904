/*
 * Response holder whose single data field groups a call limit, push URL, type, info text, stream
 * token and stream app id. Both classes have an empty constructor and one that takes every field.
 */
package com.jalbetec.model;

public class LiveStreamInfoResponse {
    public Data data;

    public LiveStreamInfoResponse() {
    }

    public LiveStreamInfoResponse(Data data) {
        this.data = data;
    }

    /**
     * Static nested, so Data can be created without an outer response object.
     */
    public static class Data {
        public int callLimit;
        public String pushUrl;
        public String type;
        public String info;
        public StreamTokenInfo streamToken;
        public StreamAppIdInfo streamAppId;

        public Data(int callLimit, String pushUrl, String type, String info, StreamTokenInfo streamToken, StreamAppIdInfo streamAppId) {
            this.callLimit = callLimit;
            this.pushUrl = pushUrl;
            this.type = type;
            this.info = info;
            this.streamToken = streamToken;
            this.streamAppId = streamAppId;
        }

        public Data(){}
    }
}
