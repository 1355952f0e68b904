// Stand-in for Tencent COS's request base: bucket and credentials of a request.
package com.tencent.cos.xml.model;

import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

public abstract class CosXmlRequest {
    protected String bucket;
    private SessionQCloudCredentials credential;

    public String getBucket() {
        return bucket;
    }

    public void setCredential(SessionQCloudCredentials credential) {
        this.credential = credential;
    }

    public SessionQCloudCredentials getCredential() {
        return credential;
    }
}
