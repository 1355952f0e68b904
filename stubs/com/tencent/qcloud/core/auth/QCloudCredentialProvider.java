// Stand-in for Tencent Cloud's credential provider type.
package com.tencent.qcloud.core.auth;

public interface QCloudCredentialProvider {
}
