/*
 * Creates and caches one CosXmlSimpleService per region string in a static map. Every service uses
 * HTTPS with no custom host format, no acceleration and no QUIC. No credential provider is
 * attached; callers supply credentials on each request.
 */
package com.jalbetec.uploader.cos;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.auth.Utils;

import java.util.HashMap;
import java.util.Map;

public class CosServiceFactory {



    private static Map<String, CosXmlSimpleService> cosXmlServiceMap = new HashMap<>();

    /**
     * Repeated calls with the same region and forceRecreate false return the same instance.
     * Passing true drops the cached entry without releasing it and caches a newly built one, so
     * releasing the old service is left to whoever still holds it.
     */
    public static CosXmlSimpleService getCosXmlService(final Context context, String region, boolean forceRecreate) {
        if(forceRecreate){
            cosXmlServiceMap.remove(region);
        }

        CosXmlSimpleService cosXMLService = cosXmlServiceMap.get(region);
        if(cosXMLService==null){

            cosXMLService = getCosXmlService(context, getCosXmlServiceConfig(region, null, false, false));

            cosXmlServiceMap.put(region, cosXMLService);

            return cosXMLService;
        }
        return cosXMLService;
    }

    private static CosXmlSimpleService getCosXmlService(final Context context, final CosXmlServiceConfig serviceConfig, final QCloudCredentialProvider credentialProvider) {
        return new CosXmlSimpleService(context, serviceConfig, credentialProvider);
    }

    private static CosXmlSimpleService getCosXmlService(final Context context, final CosXmlServiceConfig serviceConfig) {
        return new CosXmlSimpleService(context, serviceConfig);
    }


    /**
     * 获取CosServiceConfig
     *
     * @param region          地区
     * @param hostFormat      自定义域名格式
     * @param accelerate      是否加速上传
     * @param enableQuic      是否开启Quic
     */
    private static CosXmlServiceConfig getCosXmlServiceConfig(String region, String hostFormat, boolean accelerate,
                                                       boolean enableQuic) {
        // The timeouts are 10000 for connecting and 30000 for the socket, and debugging output is
        // switched off.
        CosXmlServiceConfig.Builder builder = new CosXmlServiceConfig.Builder()
                .setRegion(region)
                .setDebuggable(false)
                .isHttps(true)
                .setConnectionTimeout(10000)
                .setSocketTimeout(30000);
        // An empty or null hostFormat leaves the SDK's default host pattern in place.
        if(!TextUtils.isEmpty(hostFormat))
            builder.setHostFormat(hostFormat);
        builder.setAccelerate(accelerate);
        builder.enableQuic(enableQuic);

        return builder.builder();
    }

    private static String signature(String key, String data) {
        // Computes HMAC-SHA1 of data keyed by key and returns it as hex text, or an empty string
        // when the hash call yields null.
        byte[] resultBytes = Utils.hmacSha1(key, data);
        if (resultBytes != null)
            return new String(Utils.encodeHex(resultBytes));
        return "";
    }
}
