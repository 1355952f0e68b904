/*
 * Gson-mapped root object that pairs the cos settings, the credentials and a numeric timestamp
 * from one JSON document.
 */
package com.jalbetec.uploader.cos.model;

import com.google.gson.annotations.SerializedName;

public class SecretInfo {
    @SerializedName("cos")
    public SecretCos cos;

    @SerializedName("credentials")
    public SecretCredentials credentials;

    @SerializedName("timestamp")
    public long timestamp;
}
