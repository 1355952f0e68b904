/*
 * Debug message carrying a type, a value and optional extra text. It is built either empty with
 * defaults or from JSON through AMSBaseJson, which calls init and then parseFromJson.
 */
package com.jalbetec.model;

import org.json.JSONObject;

public class AMSDebugOnlineInfo extends AMSBaseJson{
    public int type;
    public int value;
    public String extraInfo;

    public AMSDebugOnlineInfo() {
    }

    public AMSDebugOnlineInfo(String json) {
        super(json);
    }

    public AMSDebugOnlineInfo(JSONObject root) {
        super(root);
    }

    @Override
    protected void init() {
        super.init();
        type = -1;
        value = -1;
        extraInfo = null;
    }

    @Override
    protected void parseFromJson() {
        if (jsonObject != null) {
            type = jsonObject.optInt("type", -1);
            value = jsonObject.optInt("value", -1);
            // A missing extra_info becomes "" rather than null.
            extraInfo = jsonObject.optString("extra_info", "");
        }
    }

    @Override
    public String toString() {
        if (jsonObject != null) {
            return jsonObject.toString();
        } else {
            String retStr;
            if (extraInfo == null) {
                retStr = "{\"type\":"+type+",\"value\":"+value+"}";
            } else {
                retStr = "{\"type\":"+type+",\"value\":"+value+",\"extra_info\":"+extraInfo+"}";
            }
            return retStr;
        }
    }
}
