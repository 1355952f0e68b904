/*
 * Holds the settings a viewer's stream engine starts from: engine type names, pullUrl, cncPullUrl
 * and rtnUrl, boolean flags and a token, which default to "unknown", empty or false. toJsonObject
 * writes all nine fields under keys equal to their field names.
 */
package com.jalbetec.model;

import com.jalbetec.utils.JSONExtObject;

public class ViewerStreamEngineParameter implements Cloneable {
    public String singleStreamerEngineType = "unknown";  // 单流参数
    public String connectEngineType = "unknown"; // 单流参数
    public String pullUrl = "";    // 单流参数
    public String cncPullUrl = "";
    public String rtnUrl = ""; // 单流参数
    public boolean enableRtn = false;   // 单流参数
    public boolean requestAudioFocus = false;  // 单流参数
    public String token = "";
    public boolean isLiveHouse = false;

    public JSONExtObject toJsonObject() {
        JSONExtObject json = new JSONExtObject();
        json.put("singleStreamerEngineType", singleStreamerEngineType);
        json.put("connectEngineType", connectEngineType);
        json.put("pullUrl", pullUrl);
        json.put("cncPullUrl", cncPullUrl);
        json.put("rtnUrl", rtnUrl);
        json.put("requestAudioFocus", requestAudioFocus);
        json.put("enableRtn", enableRtn);
        json.put("isLiveHouse", isLiveHouse);
        json.put("token", token);
        return json;
    }

    @Override
    public ViewerStreamEngineParameter clone() {
        ViewerStreamEngineParameter copy = null;
        try {
            // A shallow Object.clone is a complete copy here because every field is a String or a
            // primitive. The class implements Cloneable, so the catch branch and the null return
            // are not reached.
            copy = (ViewerStreamEngineParameter) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }
}
