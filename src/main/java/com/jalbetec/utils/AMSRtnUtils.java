/*
 * Turns a list of push URLs into publish-info objects by splitting each URL into its scheme and
 * query parameters. For URLs with the zegoplus scheme, it copies the live id, mix flag and zgPRI
 * into the result. Any other URL, even one that fails URI parsing, still yields an object that
 * carries only the original string. Null or empty strings, and zegoplus URLs without a live id,
 * are dropped.
 */
package com.jalbetec.utils;

import android.text.TextUtils;
import android.util.Log;

import com.jalbetec.log.AMSLog;
import com.jalbetec.model.RtnPublishInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @hide
 */
public class AMSRtnUtils {

    private static final String TAG = "AMSRtnUtils";

    /**
     * Returns a new list and never null. A null input gives an empty list, and the output keeps
     * the input order minus skipped entries.
     */
    public static ArrayList<RtnPublishInfo> pushUrlsToPublishInfoList(ArrayList<String> pushUrls) {

        ArrayList<RtnPublishInfo> infoList = new ArrayList<>();
        if (pushUrls != null) {
            for (int i = 0; i < pushUrls.size(); i++) {
                String pushUrl = pushUrls.get(i);
                RtnPublishInfo info = parseRtnUri(pushUrl);
                if (info != null) {
                    infoList.add(info);
                }
            }
        }
        return infoList;
    }

    private static RtnPublishInfo parseRtnUri(String pushUrl) {

        if (TextUtils.isEmpty(pushUrl)) {
            return null;
        }

        // Insertion-ordered map that holds the scheme under the key "scheme" next to the query
        // parameters. A query parameter literally named scheme is parsed later, so it replaces the
        // real scheme.
        Map<String, String> queryMap = new LinkedHashMap<>();

        try {
            URI uri = new URI(pushUrl);
            if (!TextUtils.isEmpty(uri.getScheme())) {
                queryMap.put("scheme", uri.getScheme());
            }

            // getQuery returns the percent-decoded query, so an encoded %26 inside a value also
            // acts as a separator in the split below.
            String query = uri.getQuery();
            if(null != query){
                String[] paramArray = query.split("&");
                for (String paramValue : paramArray) {
                    int indexOfEqualSign = paramValue.indexOf("=");
                    String key = null;
                    String value = null;
                    // Pieces without '=', or starting with it, are ignored. Only the first '='
                    // splits, so "a=b=c" gives key a and value "b=c", and a repeated key keeps its
                    // last value.
                    if (indexOfEqualSign > 0) {
                        key = paramValue.substring(0, indexOfEqualSign);
                        value = paramValue.substring(indexOfEqualSign + 1);
                    }

                    if (key != null) {
                        queryMap.put(key, value);
                    }
                }
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, "parseRtnUri URISyntaxException:" + e);
        }

        RtnPublishInfo rtnPublishInfo = new RtnPublishInfo();
        rtnPublishInfo.pushUrl = pushUrl;

        String scheme = queryMap.get("scheme");
        if ("zegoplus".equals(scheme)) {
            rtnPublishInfo.mixStreamId = queryMap.get("liveid");

            // mix defaults to "true". parseBoolean accepts only "true", ignoring case, so "false"
            // or "1" both disable mixing.
            String mix = queryMap.get("mix") == null ? "true" : queryMap.get("mix");
            String zgPRI = queryMap.get("zgPRI") == null ? "" : queryMap.get("zgPRI");
            AMSLog.tracker(TAG, "mainstreamer", "parseRtnUri_LiveMainStreamer",
                    "mixStreamId="+rtnPublishInfo.mixStreamId + " zgPRI="+zgPRI);
            rtnPublishInfo.rtnMixEnable = Boolean.parseBoolean(mix);
            rtnPublishInfo.zgPRI = zgPRI;

            // Inside this branch the scheme is zegoplus, so the engine type becomes that value and
            // the null return below depends on liveid being present.
            String streamerEngineType = queryMap.get("scheme");
            if ( !TextUtils.isEmpty(streamerEngineType) ) {
                rtnPublishInfo.streamerEngineType = streamerEngineType;
            }

            if (TextUtils.isEmpty(rtnPublishInfo.mixStreamId)
                    || TextUtils.isEmpty(rtnPublishInfo.streamerEngineType)) {
                return null;
            }
        }

        return rtnPublishInfo;
    }
}
