/*
 * Describes one mixed stream for a viewer (a scenario number, its rectangle and the users placed
 * in it) and turns it into JSON text. Each UserInfo writes its own JSON object by string
 * concatenation. The outer toString parses those strings back with org.json to build an array,
 * then joins the array with the scenario and rectangle into a hand-built object.
 */
package com.jalbetec.model;

import com.jalbetec.StreamWindowManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewerMixStreamInfo {
    public int scenario;
    public StreamWindowManager.CRect streamRect;
    public List<UserInfo> streamUserList;

    public static class UserInfo {
        public String uid;
        public int slotIndex;
        public boolean isVideo;
        public int audioLevel;
        public boolean isSpeaking;

        public UserInfo(String uid, int slotIndex, boolean isVideo, int audioLevel, boolean isSpeaking) {
            this.uid = uid;
            this.slotIndex = slotIndex;
            this.isVideo = isVideo;
            this.audioLevel = audioLevel;
            this.isSpeaking = isSpeaking;
        }

        @Override
        public String toString() {
            return "{" +
                    "\"uid\":\"" + uid + '\"' +
                    ",\"isVideo\":" + isVideo +
                    ",\"slotIndex\":" + slotIndex +
                    ",\"audioLevel\":" + audioLevel +
                    ",\"isSpeaking\":" + isSpeaking +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Replaced only after every user has parsed, so a null list, an empty list or any parse
        // failure gives [] rather than a partial array.
        String userListJson = "[]";
        try {
            JSONArray array = new JSONArray();
            if (streamUserList != null) {
                for (UserInfo user : streamUserList) {
                    JSONObject object = new JSONObject(user.toString());
                    array.put(object);
                }
            }
            userListJson = array.toString();
        } catch (Exception e) {

        }
        return "{" +
                "\"scenario\":" + scenario +
                ",\"streamRect\":" + streamRect +
                ",\"streamUserList\":" + userListJson +
                '}';
    }
}
