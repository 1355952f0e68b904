package com.jalbetec.sei;

import com.jalbetec.log.AMSLog;
import com.jalbetec.utils.JSONExtObject;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Side info of audio-only streams, sent as media side info every second: a JSON object with the
 * valid items in "data", each with its "type", as VideoSideInfoHelper builds them.
 */
public class AudioSideInfoHelper implements MediaSideInfo.Listener {
    private static final String TAG = "AudioSideInfoHelper";

    public static class SideSendInfo {
        /** JSON to send, "" when no item is valid. */
        public String data = "";
        /** True when no item needs further periodic sends. */
        public boolean isStop = true;
    }

    public static class SideRecvInfo {
        public String userId;
        public long time;
        /** type 2 → MediaSideInfoAccompany.AccompanyInfo, type 3 → String, in the order sent. */
        public List<Map.Entry<Integer, Object>> objects = new ArrayList<>();
    }

    private final Map<Integer, MediaSideInfo> sideInfoMap = new LinkedHashMap<>();

    /**
     * One item per type; a second item of the same type replaces the first.
     */
    public synchronized void add(MediaSideInfo info) {
        sideInfoMap.put(info.type(), info);
        info.setListener(this);
    }

    public synchronized void remove(MediaSideInfo info) {
        sideInfoMap.remove(info.type());
    }

    public synchronized SideSendInfo getSideInfo() {
        SideSendInfo send = new SideSendInfo();
        JSONArray dataArray = new JSONArray();
        for (MediaSideInfo info : sideInfoMap.values()) {
            if (!info.valid()) {
                continue;
            }
            if (info.canSend()) {
                send.isStop = false;
            }
            JSONExtObject obj = info.encode();
            obj.put("type", info.type());
            dataArray.put(obj);
        }
        if (dataArray.length() > 0) {
            JSONExtObject root = new JSONExtObject();
            root.put("data", dataArray);
            root.put("time", System.nanoTime() / 1000 / 1000);
            send.data = root.toString();
        }
        return send;
    }

    @Override
    public void onUpdateMediaSideInfo(MediaSideInfo info) {
        // audio side info goes out with the caller's next send
    }

    /**
     * Null for empty or non-JSON data; unknown types are skipped.
     */
    public static SideRecvInfo parse(String userId, byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            JSONExtObject root = new JSONExtObject(new String(data, StandardCharsets.UTF_8));
            SideRecvInfo recv = new SideRecvInfo();
            recv.userId = userId;
            recv.time = root.optLong("time");
            JSONArray dataArray = root.optJSONArray("data");
            if (dataArray != null) {
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject element = dataArray.optJSONObject(i);
                    if (element == null) {
                        continue;
                    }
                    JSONExtObject obj = new JSONExtObject(element.toString());
                    int type = obj.optInt("type");
                    Object value = null;
                    if (type == MediaSideInfoAccompany.TYPE) {
                        value = new MediaSideInfoAccompany().decode(obj);
                    } else if (type == MediaSideInfoCustom.TYPE) {
                        value = MediaSideInfoCustom.decode(obj);
                    }
                    if (value != null) {
                        recv.objects.add(new AbstractMap.SimpleEntry<>(type, value));
                    }
                }
            }
            return recv;
        } catch (JSONException e) {
            AMSLog.i(TAG, "parse error:" + e.getMessage() + " userId:" + userId);
            return null;
        }
    }
}
