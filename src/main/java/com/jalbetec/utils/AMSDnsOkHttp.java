/*
 * Resolves host names for OkHttp in two stages. When no HTTP or HTTPS proxy system property is
 * set, it asks the AMSDnsResolver singleton, which forwards to whatever lookup hook was installed,
 * and parses each returned string into an address. If that yields nothing, because a proxy is
 * configured, the hook failed, or no hook is set, it falls back to Dns.SYSTEM and keeps only IPv4
 * results unless there are none.
 */
package com.jalbetec.utils;

import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

/**
 * OkHttp的DNS类
 * <p>
 * 自定义DNS转发到AMS提供的接口
 * 优先使用IPV4的地址
 */

public class AMSDnsOkHttp implements Dns {
    private static final String TAG = "AMSDnsOkHttp";

    /**
     * A host that neither stage can resolve yields an empty list here instead of an
     * UnknownHostException thrown by this method.
     */
    @Override
    public List<InetAddress> lookup(String host) {
        List<InetAddress> result = new ArrayList<>();

        /**
         * 使用系统代理的时候要禁用DNS解析
         */
        if (!isSystemProxyEnabled()) {
            // Any exception from the hook is swallowed so the system resolver still gets a chance.
            try {
                // DNS转发到AMS提供的接口
                result.addAll(lookupBySDK(host));
            } catch (Exception e) {
            }
        }

        // 第一种情况，因为Exception的情况导致无法转换IP，那么继续转发到DNS类
        // 第二种情况，开启了系统代理，那么跳过自己的DNS
        if (result.isEmpty()) {
            result.addAll(lookupByDefault(host));
        }

        return result;
    }

    /**
     * 使用SDK初始化之后提供的接口进行域名解析
     */
    private List<InetAddress> lookupBySDK(String host) {
        List<InetAddress> result = new ArrayList<>();
        // The resolver hands back the hook's list unchanged, which may be null, hence the null
        // check.
        List<String> ipList = AMSDnsResolver.INSTANCE.lookupBySDK(host);
        if (ipList != null && !ipList.isEmpty()) {
            for (String ip : ipList) {
                // Each entry is parsed on its own, so one malformed string is skipped without
                // dropping the others.
                try {
                    /**
                     * 单一的IP地址
                     */
                    result.add(InetAddress.getByName(ip));
                } catch (UnknownHostException e) {
                }
            }
        }

        return result;
    }

    /**
     * 使用默认的方式进行解析
     */
    private List<InetAddress> lookupByDefault(String host) {
        List<InetAddress> IPV4 = new ArrayList<>();
        List<InetAddress> IPV6 = new ArrayList<>();
        List<InetAddress> result = null;
        try {
            result = Dns.SYSTEM.lookup(host);
        } catch (UnknownHostException e) {
        }

        /**
         * 只解析IPV4的地址，除非不支持IPV4
         */
        if (result != null) {
            for (InetAddress inetAddress : result) {
                if (inetAddress instanceof Inet4Address) {
                    IPV4.add(inetAddress);
                } else {
                    IPV6.add(inetAddress);
                }
            }
        }

        // IPv6 addresses are returned only when no IPv4 address was found; if the system lookup
        // failed, both lists are empty.
        return IPV4.isEmpty() ? IPV6 : IPV4;
    }

    /**
     * 是否开启了系统代理
     */
    private static boolean isSystemProxyEnabled() {

        /**
         * 判断系统是否开启了代理，如果开启了，就跳过自己的DNS解析
         *
         * 对HTTP配置了代理的情况
         */
        return !TextUtils.isEmpty(System.getProperty("http.proxyHost"))
                || !TextUtils.isEmpty(System.getProperty("http.proxyPort"))

                /**
                 * 对HTTPS配置了代理的情况
                 */
                || !TextUtils.isEmpty(System.getProperty("https.proxyHost"))
                || !TextUtils.isEmpty(System.getProperty("https.proxyPort"));
    }
}
