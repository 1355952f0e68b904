// Stand-in for Tencent COS's CosXmlSimpleService: a bucket store in a local folder, the system property "cos.local.dir" (default <tmp>/cos), one sub-folder per bucket.
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;

import java.io.File;

public class CosXmlSimpleService {
    private final CosXmlServiceConfig config;
    private volatile boolean released = false;

    public CosXmlSimpleService(Context context, CosXmlServiceConfig config) {
        this(context, config, null);
    }

    public CosXmlSimpleService(Context context, CosXmlServiceConfig config, QCloudCredentialProvider provider) {
        this.config = config;
    }

    public CosXmlServiceConfig getConfig() {
        return config;
    }

    /** The local file that stands for an object. */
    public File objectFile(String bucket, String key) {
        String root = System.getProperty("cos.local.dir", new File(System.getProperty("java.io.tmpdir"), "cos").getPath());
        return new File(new File(root, bucket), key);
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
    }
}
