/*
 * Gson-mapped holder for the appid, region and bucket keys of a JSON object.
 */
package com.jalbetec.uploader.cos.model;

import com.google.gson.annotations.SerializedName;

public class SecretCos {
    @SerializedName("appid")
    public String appId;

    @SerializedName("region")
    public String region;

    @SerializedName("bucket")
    public String bucket;
}
