/*
 * Decodes type-4 side info received in a frame: a JSON "volumes" array of uid/level pairs becomes
 * a list of VolumeInfo. On the sending side it reports itself invalid, encodes to null and ignores
 * any listener, so VideoSideInfoHelper never writes it into a frame.
 */
package com.jalbetec.sei;

import com.jalbetec.utils.JSONExtObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaSideInfoZorroMixVolume implements MediaSideInfo{
    private static final String TAG="MSIZorroMixVolume";
    public static final int TYPE = 4;
    public static class VolumeInfo {
        public String uid;
        public int level;
        public VolumeInfo(String aUid, int aLevel) {
            uid = aUid;
            level = aLevel;
        }
    }
    public boolean canSend(){
        return true;
    }
    public synchronized boolean valid() {
        return false;
    }
    public int type() {
        return TYPE;
    }
    public JSONExtObject encode() {
        return null;
    }
    /**
     * Null input yields null. A missing or malformed entry raises JSONException, which is printed
     * and ends the loop, so the list keeps only the entries read before it: two good entries
     * followed by a bad one give a list of two.
     */
    public ArrayList<VolumeInfo> decode(JSONExtObject obj) {
        if(obj != null){
            ArrayList<VolumeInfo> volumes = new ArrayList<VolumeInfo>();
            try {
                JSONArray volumesJson = obj.getJSONArray("volumes");
                for(int i = 0; i < volumesJson.length(); ++i) {
                    JSONObject volume = volumesJson.getJSONObject(i);
                    String uid = volume.getString("uid");
                    int level = volume.getInt("level");
                    volumes.add(new VolumeInfo(uid,level));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return volumes;
        }
        return null;
    }
    public synchronized void setListener(MediaSideInfo.Listener listener) { }
}
