/*
 * Loads ad-mediation settings from the bundled asset LocalConfig/MCGlobalConfig.json, or from a
 * JSON string, into static state, and builds ad objects from that state. parse reads the asset and
 * passes its text to parseJsonConfig. parseJsonConfig fills the init timeout and the mediation SDK
 * list, then calls setupGroupConfig for each placement. The create methods look up a placement's
 * GroupSetting through createLoadConfig, turn it into an MCLoadConfig, and build the ad against
 * the plugin's current activity. updateJsonConfig can replace a single placement's group at
 * runtime without a full parse.
 */
package com.velvatra.flutterbridge;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.velvatra.adapter.max.MaxLoadInfo;
import com.velvatra.adapter.max.MaxMediationInfo;
import com.velvatra.adapter.topon.TopOnAdxLoadInfo;
import com.velvatra.adapter.topon.TopOnLoadInfo;
import com.velvatra.adapter.topon.TopOnMediationInfo;
import com.velvatra.banner.api.MCAdView;
import com.velvatra.banner.api.MCBannerSize;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationInfo;
import com.velvatra.interstitial.api.MCInterstitialAd;
import com.velvatra.nativead.api.MCNativeAdLoader;
import com.velvatra.reward.api.MCRewardedAd;
import com.velvatra.splash.api.MCAppOpenAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WrapperUtil {
    /**
     * Maps a placement or ad unit id to its parsed group. Entries are only added or replaced,
     * never removed, so a placement missing from a later config keeps its earlier setting.
     */
    private static final Map<String, GroupSetting> placementGroupSettingMap = new ConcurrentHashMap<>();
    /**
     * Set to true only after pl_setting has been walked without an exception, so a failed or
     * partial parse lets a later parse call try again.
     */
    public static boolean parseSuccess;
    private static final List<MCMediationInfo> mediationInfoList = Collections.synchronizedList(new ArrayList<MCMediationInfo>());
    /**
     * Stays 0 until a config is parsed, and then takes init_timeout or 5000.
     */
    private static int initTimeout;

    /**
     * 解析配置文件中的groupId配置
     *
     * @param context context
     */
    public static synchronized void parse(Context context) {
        // Makes repeated calls cheap once a config has loaded; updateJsonConfig still changes
        // placements after this.
        if (parseSuccess) {
            Log.w("VelvaTra", "parse config has been successful, do nothing");
            return;
        }
        AssetManager assetManager = context.getResources().getAssets();
        InputStream inputStream;
        try {
            String file = "LocalConfig" + File.separator + "MCGlobalConfig.json";
            inputStream = assetManager.open(file);
        } catch (IOException exception) {
            // A missing asset returns silently with parseSuccess still false, so the next call
            // tries to open it again.
            return;
        }
        try {
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder responseStrBuilder = new StringBuilder();
            String inputStr;
            // Lines are joined with no separator; JSON treats the dropped newlines as whitespace,
            // so the parsed result is unchanged.
            while ((inputStr = streamReader.readLine()) != null) {
                responseStrBuilder.append(inputStr);
            }
            Log.e("VelvaTra", "parse, origin json: " + responseStrBuilder);
            parseJsonConfig(context, responseStrBuilder.toString());
        } catch (Throwable e) {
            // read failures are ignored
        } finally {
            try {
                // inputStream is non-null here because a failed open has already returned above.
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static synchronized void parseJsonConfig(Context context, String originJsonStr) {
        if (TextUtils.isEmpty(originJsonStr)) {
            return;
        }
        try {
            JSONObject originJson = new JSONObject(originJsonStr);
            // optInt falls back to 5000 when the key is absent or not numeric.
            initTimeout = originJson.optInt("init_timeout", 5000);
            JSONObject initParamsObj = originJson.optJSONObject("init_params");
            if (initParamsObj != null) {
                mediationInfoList.clear();
                JSONObject maxObj = initParamsObj.optJSONObject("max");
                if (maxObj != null) {
                    try {
                        String sdkKey = maxObj.optString("sdk_key");
                        // Max is added only when sdk_key is non-empty; a failure while building
                        // its info is printed and TopOn is still tried.
                        if (!TextUtils.isEmpty(sdkKey)) {
                            MaxMediationInfo maxMediationInfo = new MaxMediationInfo(sdkKey);
                            // The list is cleared above whenever init_params is present, so each
                            // call rebuilds it from the current config.
                            mediationInfoList.add(maxMediationInfo);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                JSONObject toponObj = initParamsObj.optJSONObject("topon");
                if (toponObj != null) {
                    try {
                        String appId = toponObj.optString("app_id");
                        String appKey = toponObj.optString("app_key");
                        // TopOn needs both app_id and app_key; if either one is empty, no TopOn
                        // entry is added.
                        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
                            TopOnMediationInfo toponMediationInfo = new TopOnMediationInfo(appId, appKey);
                            mediationInfoList.add(toponMediationInfo);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            JSONObject plSettingJson = originJson.optJSONObject("pl_setting");
            // When pl_setting is missing, the timeout and mediation list above are already
            // updated, but parseSuccess stays false. The Toast shows the problem on screen, using
            // the given context.
            if (plSettingJson == null) {
                Log.e("VelvaTra", "parseJsonConfig: 'pl_setting' no found");
                Toast.makeText(context, "The key 'pl_setting' cannot be found in the JSON file", Toast.LENGTH_LONG).show();
                return;
            }
            Iterator<String> iterator = plSettingJson.keys();
            while (iterator.hasNext()) {
                String placementId = iterator.next();
                // optJSONObject gives null for a value that is not an object, and setupGroupConfig
                // then stores nothing for that id.
                setupGroupConfig(placementId, plSettingJson.optJSONObject(placementId));
            }

            Log.e("VelvaTra", "parseJsonConfig: mediationInfoList-- " + mediationInfoList);
            Log.e("VelvaTra", "parseJsonConfig: placementGroupSettingMap-- " + placementGroupSettingMap);
            // Any exception above skips this line, so parseSuccess stays false.
            parseSuccess = true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Builds a GroupSetting from a placement's group array and stores it under adUnitId. It
     * returns true only when the array is empty, and in that case any existing entry is kept. A
     * null object or a missing group also keeps the old entry and returns false.
     */
    private static boolean setupGroupConfig(String adUnitId, JSONObject placementIdJson) {
        if (placementIdJson != null) {
            JSONArray originArray = placementIdJson.optJSONArray("group");
            if (originArray != null) {
                int arrayLength = originArray.length();
                if (arrayLength == 0) {
                    return true;
                }
                List<MCLoadInfo> groupItemList = new ArrayList<>();
                // optInt returns 0 for absent keys; the checks further down copy only positive
                // values into the setting.
                int cacheCount = placementIdJson.optInt("cache_count");
                int requestCount = placementIdJson.optInt("request_count");
                int loadNextAdInterval = placementIdJson.optInt("load_next_ad_interval");

                for (int i = 0; i < arrayLength; i++) {
                    JSONObject originObj = originArray.optJSONObject(i);
                    if (originObj != null) {
                        // Each group item yields at most one load info, tried in the order max,
                        // topon, topon_adx. For example, {"max":"a","topon":"b"} gives only a
                        // MaxLoadInfo for "a". If building that info throws, the code falls
                        // through and adds a TopOnLoadInfo for "b" instead.
                        String maxAdUnitId = originObj.optString("max");
                        if (!TextUtils.isEmpty(maxAdUnitId)) {
                            try {
                                MaxLoadInfo maxLoadInfo = new MaxLoadInfo(maxAdUnitId);
                                groupItemList.add(maxLoadInfo);
                                // continue skips the TopOn keys after a Max entry succeeds.
                                continue;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        String toponPlacementId = originObj.optString("topon");
                        if (!TextUtils.isEmpty(toponPlacementId)) {
                            try {
                                TopOnLoadInfo topOnLoadInfo = new TopOnLoadInfo(toponPlacementId);
                                groupItemList.add(topOnLoadInfo);
                                continue;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        String toponAdxPlacementId = originObj.optString("topon_adx");
                        if (!TextUtils.isEmpty(toponAdxPlacementId)) {
                            try {
                                TopOnAdxLoadInfo topOnAdxLoadInfo = new TopOnAdxLoadInfo(toponAdxPlacementId);
                                // This is the last option, so no continue is needed; an item with
                                // none of the three keys adds nothing.
                                groupItemList.add(topOnAdxLoadInfo);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }

                // The setting is stored even if every item was skipped, leaving an empty list;
                // createLoadConfig then logs an error for this id.
                GroupSetting groupSetting = new GroupSetting();
                groupSetting.loadInfoList = groupItemList;
                if (cacheCount > 0) groupSetting.cacheCount = cacheCount;
                if (requestCount > 0) groupSetting.requestCount = requestCount;
                if (loadNextAdInterval > 0) groupSetting.loadNextAdInterval = loadNextAdInterval;

                // put replaces any earlier group for the same id, which is how updateJsonConfig
                // overrides a placement.
                placementGroupSettingMap.put(adUnitId, groupSetting);
            }
        }
        return false;
    }

    public static synchronized GroupSetting getGroupSettingList(String adUnitId) {
        // Returns null both for an empty id and for an id that has no parsed group.
        if (TextUtils.isEmpty(adUnitId)) return null;
        return placementGroupSettingMap.get(adUnitId);
    }

    public static synchronized List<MCMediationInfo> getMediationInfoList() {
        // Returns the live synchronized list, not a copy, so a caller iterating over it should
        // synchronize on the list.
        return mediationInfoList;
    }

    public static synchronized int getInitTimeout() {
        return initTimeout;
    }

    /**
     * Always returns a built config, even when no group is found. Values of -1 are skipped as
     * unset, and an empty or missing load info list is only logged.
     */
    private static MCLoadConfig createLoadConfig(String adUnitId) {
        MCLoadConfig.Builder builder = new MCLoadConfig.Builder();
        GroupSetting groupSetting = WrapperUtil.getGroupSettingList(adUnitId);
        List<MCLoadInfo> loadInfoList = groupSetting != null ? groupSetting.loadInfoList : null;
        if (groupSetting != null) {
            if (groupSetting.cacheCount != -1) builder.setCacheCount(groupSetting.cacheCount);
            if (groupSetting.requestCount != -1) builder.setRequestCount(groupSetting.requestCount);
            if (groupSetting.loadNextAdInterval != -1)
                builder.setNextAdInterval(groupSetting.loadNextAdInterval);
        }
        if (loadInfoList != null && loadInfoList.size() > 0) {
            builder.setLoadInfoList(loadInfoList);
        } else {
            Log.e("VelvaTra", "createLoadConfig error, can not found valid config with adUnitId: " + adUnitId);
        }
        return builder.build();
    }

    public static MCRewardedAd createMCRewardedAd(String adUnitId) {
        // The ad is tied to whatever activity the plugin holds when it is created.
        return new MCRewardedAd(MCFlutterPlugin.getInstance().getCurrentActivity(), createLoadConfig(adUnitId));
    }

    public static MCInterstitialAd createMCInterstitialAd(String adUnitId) {
        return new MCInterstitialAd(MCFlutterPlugin.getInstance().getCurrentActivity(), createLoadConfig(adUnitId));
    }

    public static MCAppOpenAd createMCAppOpenAd(String adUnitId) {
        return new MCAppOpenAd(MCFlutterPlugin.getInstance().getCurrentActivity(), createLoadConfig(adUnitId));
    }

    public static MCNativeAdLoader createMCNativeAdLoader(String adUnitId) {
        return new MCNativeAdLoader(MCFlutterPlugin.getInstance().getCurrentActivity(), createLoadConfig(adUnitId));
    }

    public static MCAdView createMCAdView(String adUnitId, MCAdFormat mcAdFormat) {
        MCAdView mcAdView = new MCAdView(MCFlutterPlugin.getInstance().getCurrentActivity(), createLoadConfig(adUnitId));
        // BANNER is the fallback for any format other than MREC or LEADER, including null.
        MCBannerSize mcBannerSize = MCBannerSize.BANNER;
        if (mcAdFormat == MCAdFormat.MREC) {
            mcBannerSize = MCBannerSize.MREC;
        } else if (mcAdFormat == MCAdFormat.LEADER) {
            mcBannerSize = MCBannerSize.LEADER;
        }
        mcAdView.setBannerSize(mcBannerSize);
        return mcAdView;
    }

    /**
     * Parses jsonConfig as a single placement object with group, cache_count, request_count and
     * load_next_ad_interval. It works whether or not parse has run, and it does not change
     * parseSuccess. Malformed JSON is logged, and the current entry is left as it is.
     */
    public static void updateJsonConfig(String adUnitId, String jsonConfig) {
        try {
            setupGroupConfig(adUnitId, new JSONObject(jsonConfig));
        } catch (Throwable throwable) {
            Log.e("VelvaTra", "updateJsonConfig: error", throwable);
            throwable.printStackTrace();
        }
    }
}
