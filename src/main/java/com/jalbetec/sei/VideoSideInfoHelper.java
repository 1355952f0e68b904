/*
 * Builds and reads H.264 SEI side data carried in video frames. Registered MediaSideInfo sources,
 * keyed by type, call back this helper as their listener, which marks an insert as pending. The
 * next onVideoFrame or onVideoFrameV2 call then encodes every valid source into one JSON string,
 * prefixes a 16-byte UUID, wraps the result in an SEI NAL unit and appends it after the frame
 * bytes. On receipt, getSeiType reads the type, parse checks the UUID and extracts the JSON, and
 * parseObject turns that JSON into typed objects, one per record type. The source map and the
 * insert switch are accessed under the instance lock.
 */
package com.jalbetec.sei;

import com.jalbetec.log.AMSLog;
import com.jalbetec.utils.JSONExtObject;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSideInfoHelper implements MediaSideInfo.Listener{
    private static final String TAG = "VideoSideInfoHelper";
    /**
     * User-data-unregistered SEI: its body starts with a 16-byte UUID, and it is both written by
     * makeNaluSeiBytes and handled by parse.
     */
    public static final int SEI_TYPE_USER_DATA_UNREG = 5;
    /**
     * Type whose whole payload is JSON with no UUID prefix, as parse handles it.
     */
    public static final int SEI_TYPE_ZEGO_MIX_USER_DATA = 100;
    /**
     * The two UUID tags share their first 14 bytes and differ only in the last two. The SEI_UUID
     * given at construction picks which tag is written, and parse uses the tag to choose the
     * payload layout.
     */
    private static final byte[] VIDEO_SEI_3T_UUID = {0x3C, (byte) 0xA3, (byte) 0xDE, 0x19, (byte) 0xB6, 0x18, 0x49, (byte) 0xDC, (byte) 0xAA, 0x33, (byte) 0xA5, (byte)0xFE, (byte)0x8F, (byte)0xD2, (byte)0xFD, 0x5E};
    private static final byte[] VIDEO_SEI_SM_UUID = {0x3C, (byte) 0xA3, (byte) 0xDE, 0x19, (byte) 0xB6, 0x18, 0x49, (byte) 0xDC, (byte) 0xAA, 0x33, (byte) 0xA5, (byte) 0xFE, (byte) 0x8F, (byte) 0xD2, 0x53,  0x4d};

    public enum SEI_UUID {
        TTT,
        SM
    }
    private SEI_UUID uuid;
    private String uid;
    /**
     * Set by a source's update callback and cleared when a frame consumes it. It is atomic because
     * onUpdateMediaSideInfo writes it without taking the instance lock.
     */
    private AtomicBoolean needInsert = new AtomicBoolean(false);
    /**
     * Master switch: while false, nothing is inserted, even when a frame passes enforceInsert.
     */
    private boolean enableInsert = true;

    public VideoSideInfoHelper(SEI_UUID aUuid, String aUid){
        this.uuid = aUuid;
        this.uid = aUid;
    }

    synchronized public void enableInsert(boolean enable) {
        if(enableInsert != enable) {
            enableInsert = enable;
            AMSLog.i(TAG,"enableInsert:" + enable);
        }
    }

    /**
     * Holds one source per type, so adding a second source of the same type replaces the first.
     */
    private HashMap<Integer, MediaSideInfo> sideInfoMap = new HashMap<Integer, MediaSideInfo>();
    synchronized public void add(MediaSideInfo info) {
        sideInfoMap.put(info.type(), info);
        // Registers this helper so that the source's updates mark an insert as pending.
        info.setListener(this);
    }
    synchronized public void remove(MediaSideInfo info) {
        // Removes whichever source holds this type, even if it is a different instance. The
        // removed source keeps this helper as its listener.
        sideInfoMap.remove(info.type());
    }

    /**
     * Returns the UUID followed by the payload. TTT selects the 3T tag; any other value, null
     * included, selects the SM tag. For example, 100 payload bytes give a 116-byte result.
     */
    public static byte[] makeSeiPayload(SEI_UUID aUuid, byte[] aPayload) {
        byte[] UUID;
        if(aUuid == SEI_UUID.TTT)
            UUID = VIDEO_SEI_3T_UUID;
        else
            UUID = VIDEO_SEI_SM_UUID;
        int size = UUID.length + aPayload.length;
        byte[] payloadBytes = new byte[size];
        System.arraycopy(UUID, 0, payloadBytes, 0, UUID.length);
        System.arraycopy(aPayload, 0, payloadBytes, UUID.length, aPayload.length);
        return payloadBytes;
    }

    /**
     * Returns the empty string when no source is valid; callers read that as "nothing to insert".
     */
    public String getVideoSideInfoJson() {
        JSONExtObject videoSideInfoObj = new JSONExtObject();
        JSONArray dataArray = new JSONArray();
        synchronized (this) {
            for (MediaSideInfo info : sideInfoMap.values()) {
                // Invalid sources are skipped, so encode runs only on valid ones.
                if(!info.valid()) continue;
                JSONExtObject obj = info.encode();
                obj.put("type", info.type());
                // type 1 (background) is merged into the top level object
                if(info.type() == 1)
                    videoSideInfoObj.putAll(obj);
                else
                    dataArray.put(obj);
            }
            if(dataArray.length() > 0)
                videoSideInfoObj.put("data", dataArray);
        }
        if (videoSideInfoObj.length() > 0) {
            // Milliseconds from System.nanoTime, a monotonic clock with an arbitrary origin, not
            // wall-clock time.
            videoSideInfoObj.put("time", System.nanoTime() / 1000 / 1000);
            videoSideInfoObj.put("uid", uid);
            return videoSideInfoObj.toString();
        }
        return "";
    }

    /**
     * Returns a new direct buffer laid out as header_len zeroed bytes left for the caller, then
     * the frame's remaining bytes, then the SEI NAL unit. Its position is reset to 0 and its limit
     * stays at capacity. With nothing to insert, the input frame is returned untouched.
     */
    public ByteBuffer onVideoFrame( int header_len,ByteBuffer aFrame, boolean enforceInsert, long externTimeStamp) {
        String retSeiJson = "";
        synchronized (this) {
            // The flag test, the flag clear and the JSON build happen together under the lock, so
            // two frames cannot both consume one pending update.
            if (enableInsert && (enforceInsert || needInsert.get())) {
                needInsert.set(false);
                retSeiJson = getVideoSideInfoJson();
            }
        }

        if(retSeiJson.isEmpty())
            return aFrame;

        // String.getBytes uses the platform default charset.
        byte[] nalu = makeNaluSeiBytes(SEI_TYPE_USER_DATA_UNREG,this.uuid,retSeiJson.getBytes());


        ByteBuffer target = ByteBuffer.allocateDirect(header_len+aFrame.remaining() + nalu.length);
        ((Buffer) target).position(header_len);
        // Consumes aFrame: its position moves to its limit.
        target.put(aFrame);
        target.put(nalu);
        ((Buffer) target).position(0);
        return target;
    }

    /**
     * Same as onVideoFrame, but writes into the caller's target buffer. The target needs room for
     * header_len plus the frame's remaining bytes plus the NAL unit, otherwise put throws
     * BufferOverflowException. After flip, position is 0 and the limit marks the end of the
     * written data.
     */
    public ByteBuffer onVideoFrameV2(int header_len, ByteBuffer aFrame, ByteBuffer target, boolean enforceInsert, long externTimeStamp) {
        String retSeiJson = "";
        synchronized (this) {
            if (enableInsert && (enforceInsert || needInsert.get())) {
                needInsert.set(false);
                retSeiJson = getVideoSideInfoJson();
            }
        }

        if(retSeiJson.isEmpty())
            return aFrame;

        byte[] nalu = makeNaluSeiBytes(SEI_TYPE_USER_DATA_UNREG,this.uuid,retSeiJson.getBytes());

        ((Buffer) target).clear();
        ((Buffer) target).position(header_len);
        target.put(aFrame);
        target.put(nalu);
        ((Buffer) target).flip();

        return target;
    }

    @Override
    public void onUpdateMediaSideInfo(MediaSideInfo aMediaSideInfo) {
        needInsert.set(true);
    }

    /**
     * Layout: start code 00 00 00 01, NAL header byte 6, then the payload type and the payload
     * size, then the UUID-prefixed payload, then the trailing byte 0x80. The type and the size are
     * each written as one 0xFF byte per full 255, followed by a remainder byte.
     */
    private byte[] makeNaluSeiBytes(int payloadType,SEI_UUID aSourceSEIType,  byte[] aPayload) {
        byte[] payloadBytes = makeSeiPayload(aSourceSEIType, aPayload);

        // The 6 counts the four start-code bytes, the NAL header and the trailing byte; each +1 is
        // the final type or size byte. Example: type 5 with 116 payload bytes gives 116+6+0+1+0+1
        // = 124. With 300 payload bytes, the size is written as 0xFF then 45, and len is 309.
        int len = payloadBytes.length + 6 + payloadType / 0xFF + 1 + payloadBytes.length / 0xFF + 1;
        int offset_ = 0;
        byte[] sei_data = new byte[len];
        sei_data[offset_++] = 0;
        sei_data[offset_++] = 0;
        sei_data[offset_++] = 0;
        sei_data[offset_++] = 1;
        sei_data[offset_++] = 6;

        for (int i = 0; i < payloadType / 0xFF; i++)
            sei_data[offset_++] = (byte) 0xFF;
        sei_data[offset_++] = (byte) (payloadType % 0xFF);

        for (int i = 0; i < payloadBytes.length / 0xFF; i++)
            sei_data[offset_++] = (byte) 0xFF;
        sei_data[offset_++] = (byte) (payloadBytes.length % 0xFF);

        System.arraycopy(payloadBytes, 0, sei_data, offset_, payloadBytes.length);
        offset_ += payloadBytes.length;

        sei_data[offset_++] = (byte) 0x80;
        return sei_data;
    }

    /**
     * Returns null for any other type, for data that is too short or inconsistent, and for JSON
     * that fails to parse.
     */
    public static JSONExtObject parse(int type, byte[] data){
        if(type == SEI_TYPE_USER_DATA_UNREG) {
            if(data.length < 16) {
                AMSLog.i(TAG, "parse too short, length:" + data.length);
                return null;
            }
            byte[] uuid = new byte[16];
            int json_len = data.length - 16;
            // These defaults fit the SM tag, where the JSON fills everything after the UUID.
            int json_off = 16;
            System.arraycopy(data, 0, uuid, 0, 16);
            if (Arrays.equals(uuid, VIDEO_SEI_3T_UUID)) {
                // 3T payload: big-endian JSON length at bytes 32-33, JSON starts at byte 34
                if(json_off + 18 > data.length) {
                    AMSLog.i(TAG, "parse too short, length:" + data.length);
                    return null;
                }
                // Bytes 16-31 are skipped without any check. Example: bytes 32-33 of 0x01 0x00
                // give json_len 256, so data must be at least 290 bytes long.
                json_len = ((data[16+16] & 0xFF) << 8) + (data[16 + 17] & 0xFF);
                json_off += 18;
            } else if (!Arrays.equals(uuid, VIDEO_SEI_SM_UUID)) {
                AMSLog.i(TAG, "parse unknown uuid");
                return null;
            }
            // A zero length is rejected here, as with an SM payload of exactly 16 bytes.
            if(json_off + json_len > data.length || json_len <= 0) {
                AMSLog.i(TAG, "parse error json_len:" + json_len + ",length:" + data.length);
                return null;
            }
            try{
                // Decoded with the platform default charset.
                return new JSONExtObject(new String(data, json_off, json_len));
            } catch (JSONException e) {
                AMSLog.i(TAG, "parse error:" + e.getMessage());
            }
        } else if(type == SEI_TYPE_ZEGO_MIX_USER_DATA) {
            try {
                // The whole buffer is read as JSON, with no UUID prefix.
                return new JSONExtObject(new String(data));
            } catch (JSONException e) {
                AMSLog.tracker(TAG,  2, "", "parse_onVideoSeiData", "parse type:" + type + " error:" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Reads the first four bytes as a big-endian int using absolute gets, so the buffer position
     * does not change; for example, 00 00 00 05 gives 5. sei_len only decides whether -1 is
     * returned for zero.
     */
    public static int getSeiType(final ByteBuffer sei_bytes, int sei_len) {
        if (sei_len == 0) {
            return -1;
        } else {
            int sei_type;

            sei_type = (sei_bytes.get(0) & 0xFF) << 24
                    | (sei_bytes.get(1) & 0xFF) << 16
                    | (sei_bytes.get(2) & 0xFF) << 8
                    |  (sei_bytes.get(3) & 0xFF);
            return sei_type;
        }
    }

    /**
     * Result of parseObject: each entry pairs a record type number with its decoded object.
     */
    public static class SEIObjects {
        public String uid;
        public long time;
        public List<Map.Entry<Integer, Object>> objects = new ArrayList<>();
    }
    /**
     * A missing uid or time falls back to the optString and optLong defaults. Each element of data
     * is decoded by its type: 2, 4, 5, 6 and 7 each use their own decoder and are kept only when
     * it returns non-null, and other types are skipped. A JSONException stops parsing and returns
     * what was collected so far.
     */
    public static SEIObjects parseObject(JSONExtObject obj) {
        if(obj != null) {
            SEIObjects seiobj = new SEIObjects();
            try {
                seiobj.uid = obj.optString("uid");
                seiobj.time = obj.optLong("time");
                JSONArray dataArray = obj.optJSONArray("data");
                if(dataArray != null) {
                    for(int i = 0; i < dataArray.length(); ++i) {
                        JSONObject elementObj = dataArray.optJSONObject(i);
                        if(elementObj != null) {
                            int cur_type = elementObj.optInt("type");
                            if(cur_type == 2) {
                                MediaSideInfoAccompany accomp = new MediaSideInfoAccompany();
                                MediaSideInfoAccompany.AccompanyInfo info = accomp.decode(new JSONExtObject(elementObj.toString()));
                                // Type 2 also requires a non-null uid.
                                if(info != null && seiobj.uid != null) {
                                    Map.Entry<Integer, Object> entry = new AbstractMap.SimpleEntry<Integer, Object>(cur_type, info);
                                    seiobj.objects.add(entry);
                                }
                            } else if(cur_type == MediaSideInfoZorroMixVolume.TYPE) {
                                MediaSideInfoZorroMixVolume volume = new MediaSideInfoZorroMixVolume();
                                ArrayList<MediaSideInfoZorroMixVolume.VolumeInfo> volumes = volume.decode(new JSONExtObject(elementObj.toString()));
                                if(volumes != null) {
                                    Map.Entry<Integer, Object> entry = new AbstractMap.SimpleEntry<Integer, Object>(cur_type, volumes);
                                    seiobj.objects.add(entry);
                                }
                            } else if(cur_type == 5) {
                                MediaSideInfoZorroLayout layout = new MediaSideInfoZorroLayout();
                                MediaSideInfoZorroLayout.Layout l = layout.decode(new JSONExtObject(elementObj.toString()));
                                if(l != null) {
                                    Map.Entry<Integer, Object> entry = new AbstractMap.SimpleEntry<Integer, Object>(cur_type, l);
                                    seiobj.objects.add(entry);
                                }
                            }
                            else if(cur_type == 6) {
                                MediaSideInfoCameraStatus status = new MediaSideInfoCameraStatus();
                                MediaSideInfoCameraStatus.MediaStatusInfo info = status.decode(new JSONExtObject(elementObj.toString()));
                                if(info != null) {
                                    Map.Entry<Integer, Object> entry = new AbstractMap.SimpleEntry<Integer, Object>(cur_type, info);
                                    seiobj.objects.add(entry);
                                }
                            }else if (cur_type == 7){
                                MediaSideInfoTimeSync TimeSync = new MediaSideInfoTimeSync();
                                MediaSideInfoTimeSync.TimeSyncInfo info = TimeSync.decode(new JSONExtObject(elementObj.toString()));
                                if(info != null) {
                                    Map.Entry<Integer, Object> entry = new AbstractMap.SimpleEntry<Integer, Object>(cur_type, info);
                                    seiobj.objects.add(entry);
                                }

                            }

                        }
                    }
                }
                // Type 1 is read from the top-level object, because getVideoSideInfoJson merges
                // type 1 there instead of placing it in the data array.
                int cur_type = obj.optInt("type");
                if(cur_type == 1) {
                    MediaSideInfoBackground bg = new MediaSideInfoBackground();
                    Boolean isBgAudio = bg.decode(obj);
                    if(isBgAudio != null) {
                        Map.Entry<Integer, Object> entry = new AbstractMap.SimpleEntry<Integer, Object>(cur_type, isBgAudio);
                        seiobj.objects.add(entry);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return seiobj;
        }
        return null;
    }
}
