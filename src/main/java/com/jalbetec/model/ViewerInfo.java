/*
 * Describes a viewer's role and rtc type, both set once in the constructor and package-private, so
 * code outside the package can only read them through the getters.
 */
package com.jalbetec.model;

/**
 * viewer的角色
 */
public class ViewerInfo {
    int role;//唱歌观众 or 听歌观众
    String rtcType;// 1/2/ 三网调度的rtc
    public ViewerInfo(int role, String rtcType){
        this.role = role;
        this.rtcType = rtcType;
    }

    public int getRole() {
        return role;
    }

    public String getRtcType() {
        return rtcType;
    }

    @Override
    public String toString() {
        return "role:"+role +" rtcType:"+rtcType;
    }
}
