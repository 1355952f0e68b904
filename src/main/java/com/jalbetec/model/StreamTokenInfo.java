/*
 * Token record for one scenario, with the issuing app id and expiry kept beside the token value.
 */
package com.jalbetec.model;

public class StreamTokenInfo {
    public String scenario; //小写
    public String token;
    public String appid; // token信息的appid， 用于打印
    public int expires; // token信息的过期时间， 用于打印
    @Override
    public String toString() {
        return "StreamTokenInfo{" +
                "scenario=" + scenario +
                ", token=" + token +
                ", appid=" + appid +
                ", expires=" + expires +
                '}';
    }
}
