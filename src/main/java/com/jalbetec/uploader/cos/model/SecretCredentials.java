/*
 * Gson-mapped holder for the TmpSecretId, TmpSecretKey and Token keys of a JSON credentials
 * object.
 */
package com.jalbetec.uploader.cos.model;

import com.google.gson.annotations.SerializedName;

public class SecretCredentials {
    @SerializedName("TmpSecretId")
    public String tmpSecretId;

    @SerializedName("TmpSecretKey")
    public String tmpSecretKey;

    @SerializedName("Token")
    public String token;
}
