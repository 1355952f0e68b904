package net.syrodex.sdk;

public class UrlSet {
    public String label;
    public String baseUrl;
    public String version;
    public String checksum;
    public String localPath;
    // user and device, set by SyroDexSDK.setUserInfo and initApp
    public String userId;
    public String userName;
    public String userAvatar;
    public String language;
    public String deviceId;
}
