// Stand-in for Tencent Cloud's temporary session credentials (id, key, token, validity in seconds).
package com.tencent.qcloud.core.auth;

import android.text.TextUtils;

public class SessionQCloudCredentials {
    private final String secretId;
    private final String secretKey;
    private final String token;
    private final long startTime;
    private final long expiredTime;

    public SessionQCloudCredentials(String secretId, String secretKey, String token, long startTime, long expiredTime) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.token = token;
        this.startTime = startTime;
        this.expiredTime = expiredTime;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(secretId) || TextUtils.isEmpty(secretKey) || TextUtils.isEmpty(token);
    }

    public long getExpiredTime() {
        return expiredTime;
    }
}
