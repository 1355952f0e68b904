package com.milelin.st_media_stream;

import com.jalbetec.RtcConstants;
import com.jalbetec.model.StreamAppIdInfo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The streaming engines' app ids, one entry per engine key, handed to StreamContext, which keeps
 * them as they are and decrypts them natively when it needs them (appIdEncrypted). The encrypted
 * values are not part of these sources, so each entry holds the StreamAppIdInfo defaults (empty).
 */
public final class StreamConst {
    public static final StreamConst INSTANCE = new StreamConst();

    private final Map<String, StreamAppIdInfo> streamAppIdInfoMap;

    private StreamConst() {
        Map<String, StreamAppIdInfo> map = new LinkedHashMap<>();
        map.put(RtcConstants.KeyAppIdInfo.APP_ID_ZEGO, new StreamAppIdInfo());
        map.put(RtcConstants.KeyAppIdInfo.APP_ID_ZEGOPLUS, new StreamAppIdInfo());
        map.put(RtcConstants.KeyAppIdInfo.APP_ID_ZORRO_LIVE, new StreamAppIdInfo());
        map.put(RtcConstants.KeyAppIdInfo.APP_ID_ZORRO_CHAT, new StreamAppIdInfo());
        streamAppIdInfoMap = Collections.unmodifiableMap(map);
    }

    public Map<String, StreamAppIdInfo> getStreamAppIdInfoMap() {
        return streamAppIdInfoMap;
    }
}
