/*
 * Holds media streaming settings parsed from JSON into a tree of AMSBaseJson subclasses. The root
 * owns a Solo, a Multi and a Game. Multi owns a video chat profile and a PK profile. MSLiveViewer
 * separately wraps an MSLive that holds three connect-mode profiles and a Viewer. In each class,
 * init assigns hard-coded defaults and parseFromJson overwrites them from jsonObject, falling back
 * key by key to mostly the same defaults, which are often chosen by the int mode given to the
 * constructor. Parents build each child from the matching optJSONObject sub-object, and toString
 * assembles JSON text by hand from the current fields.
 */
package com.jalbetec.model;

import android.text.TextUtils;

import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.log.AMSLog;
import com.jalbetec.utils.JSONExtObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Root of the tree. The mode given to its constructors is passed on to Solo and Game, and it also
 * decides whether the game section is parsed and printed.
 */
public class MSConfigInfo extends AMSBaseJson {
    /**
     * The annotation only groups the int values and is discarded after compilation, so nothing at
     * run time limits a mode argument to these constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
        /**
         * No Solo default helper has a case for NOT_SET, so NOT_SET and any unlisted value take
         * each helper's starting value. For every Solo default these match the LIVE values: 640,
         * 800, 960, 1200, hardware bitrate mode 1, 64 kbps audio and audio mode 1.
         */
        int NOT_SET = 0;
        int LIVE = 1;
        int ROOM = 2;
        int VIDEO_CALL_1V1 = 3;
    }

    /**
     * Holds encoder parameters per connect mode plus viewer settings. Each profile is built with
     * its own connect-mode code (not a Mode constant), so missing keys fall back to that code's
     * defaults.
     */
    public static class MSLive extends AMSBaseJson {
        public MSConnectModeParameter multi;
        public MSConnectModeParameter split;
        public MSConnectModeParameter videoChat;
        public Viewer viewer;

        public MSLive() {
            super();
        }

        public MSLive(String jsonString) {
            super(jsonString);
        }

        public MSLive(JSONObject json) {
            super(json);
        }

        // connectMode: 0 = multi, 1 = split, 3 = video chat
        public MSConnectModeParameter getConnectModeParameter(int connectMode) {
            // Starts as null, so any code other than 0, 1 or 3 (for example 2) returns null, and
            // callers must handle that.
            MSConnectModeParameter modeParameter = null;
            if (connectMode == 0) {
                modeParameter = multi;
            } else if (connectMode == 1) {
                modeParameter = split;
            } else if (connectMode == 3) {
                modeParameter = videoChat;
            }
            return modeParameter;
        }

        @Override
        protected void init() {
            // Each field gets a default child, built with the same codes 0, 1 and 3 that
            // getConnectModeParameter uses to select them.
            super.init();
            multi = new MSConnectModeParameter(0);
            split = new MSConnectModeParameter(1);
            videoChat = new MSConnectModeParameter(3);
            viewer = new Viewer();
        }

        @Override
        protected void parseFromJson() {
            // optJSONObject yields null for a missing or non-object key. Each child's
            // parseFromJson skips parsing when its jsonObject is null, so a missing section still
            // produces a new, non-null child that keeps what its init assigned.
            if (jsonObject != null) {
                JSONObject multiJson = jsonObject.optJSONObject("multi");
                // The code passed here must match the one used in init and
                // getConnectModeParameter, otherwise missing keys fall back to another mode's
                // defaults.
                multi = new MSConnectModeParameter(multiJson, 0);

                JSONObject splitJson = jsonObject.optJSONObject("split");
                split = new MSConnectModeParameter(splitJson, 1);

                JSONObject videoChatJson = jsonObject.optJSONObject("videoChat");
                videoChat = new MSConnectModeParameter(videoChatJson, 3);

                JSONObject viewerJson = jsonObject.optJSONObject("viewer");
                viewer = new Viewer(viewerJson);
            }
        }

        /**
         * Viewer-side playback settings. Both fields default the same way in init and in
         * parseFromJson.
         */
        public static class Viewer extends AMSBaseJson {
            public int kaxUseHwDec;
            public int cdnSwitchTimeout;

            public Viewer() {
                super();
            }

            public Viewer(JSONObject json) {
                super(json);
            }

            @Override
            protected void init() {
                super.init();
                kaxUseHwDec = 0;
                // DEFAULT_CDN_SWITCH_TIMEOUT is shared with Solo, so changing it moves the
                // fallback in both classes.
                cdnSwitchTimeout = DEFAULT_CDN_SWITCH_TIMEOUT;
            }

            @Override
            protected void parseFromJson() {
                if (jsonObject != null) {
                    kaxUseHwDec = jsonObject.optInt("kaxUseHwDec", 0);
                    // org.json optInt also accepts a numeric string such as "15" and truncates a
                    // double such as 12.7 to 12. Any other value gives the fallback.
                    cdnSwitchTimeout = jsonObject.optInt("cdnSwitchTimeout", DEFAULT_CDN_SWITCH_TIMEOUT);
                }
            }

            @Override
            public String toString() {
                // Writes both ints unquoted. The defaults give
                // {"kaxUseHwDec":0,"cdnSwitchTimeout":10}.
                return "{" + "\"kaxUseHwDec\":" + kaxUseHwDec + ",\"cdnSwitchTimeout\":" + cdnSwitchTimeout + '}';
            }
        }

        @Override
        public String toString() {
            // Each child is inserted through its own toString, so the result nests their JSON
            // objects. A null child would appear as the bare token null.
            return "{" +
                    "\"multi\":" + multi +
                    ",\"split\":" + split +
                    ",\"videoChat\":" + videoChat +
                    ",\"viewer\":" + viewer +
                    '}';
        }
    }

    /**
     * PK profile whose defaults do not depend on any mode: 352x320 at 450 kbps, and a 1200 kbps
     * mix.
     */
    public static class MSMultiPk extends AMSBaseJson {
        public int vidWidth;
        public int vidHeight;
        public int vidBrKbps;
        public int vidMixBrKbps;
        public boolean switchCameraSize4p;
        public boolean switchStreamSize4p;

        public MSMultiPk() {
            super();
        }

        public MSMultiPk(JSONObject data) {
            super(data);
        }

        @Override
        protected void init() {
            super.init();
            // These values must stay equal to the fallbacks in parseFromJson, so that a section
            // lacking a key gives the same value as no section at all.
            vidWidth = 352;
            vidHeight = 320;
            vidBrKbps = 450;
            vidMixBrKbps = 1200;
            switchCameraSize4p = false;
            switchStreamSize4p = false;
        }

        @Override
        protected void parseFromJson() {
            if (jsonObject != null) {
                vidWidth = jsonObject.optInt("vidWidth", 352);
                vidHeight = jsonObject.optInt("vidHeight", 320);
                vidBrKbps = jsonObject.optInt("vidBrKbps", 450);
                vidMixBrKbps = jsonObject.optInt("vidMixBrKbps", 1200);
                // Only a stored value equal to 1 makes the flag true. A missing or non-numeric key
                // falls back to INVALID_VALUE before the same comparison with 1.
                switchCameraSize4p = jsonObject.optInt("switchCameraSize4p", ConfigManagerQueryEntry.INVALID_VALUE) == 1;
                switchStreamSize4p = jsonObject.optInt("switchStreamSize4p", ConfigManagerQueryEntry.INVALID_VALUE) == 1;
            }
        }

        @Override
        public String toString() {
            return "{" + "\"vidWidth\":" + vidWidth +
                    ",\"vidHeight\":" + vidHeight +
                    ",\"vidBrKbps\":" + vidBrKbps +
                    ",\"vidMixBrKbps\":" + vidMixBrKbps +
                    ",\"switchCameraSize4p\":" + switchCameraSize4p +
                    ",\"switchStreamSize4p\":" + switchStreamSize4p +
                    '}';
        }
    }

    /**
     * Video chat profile that takes a mode but whose defaults never read it. In this file only
     * Multi creates it, always with VIDEO_CALL_1V1.
     */
    public static class MSVideoChat extends AMSBaseJson {
        public int vidWidth;
        public int vidHeight;
        public int vidBrKbps;
        public int vidEnc;
        public int vidDec;
        public int vidMixWidth;
        public int vidMixHeight;
        public int vidMixBrKbps;

        public MSVideoChat(int mode) {
            super(mode);
        }

        public MSVideoChat(JSONObject data, int mode) {
            super(data, mode);
        }

        @Override
        protected void init() {
            super.init();
            vidWidth = 176;
            vidHeight = 176;
            vidBrKbps = 150;
            vidEnc = 1;
            // The decoder choice starts as INVALID_VALUE rather than a concrete value. Readers
            // must compare against ConfigManagerQueryEntry.INVALID_VALUE to detect that it was not
            // configured.
            vidDec = ConfigManagerQueryEntry.INVALID_VALUE;
            vidMixWidth = 544;
            vidMixHeight = 544;
            vidMixBrKbps = 1200;
        }

        @Override
        protected void parseFromJson() {
            if (jsonObject != null) {
                vidWidth = jsonObject.optInt("vidWidth", 176);
                vidHeight = jsonObject.optInt("vidHeight", 176);
                vidBrKbps = jsonObject.optInt("vidBrKbps", 150);
                vidEnc = jsonObject.optInt("vidEnc", 1);
                vidDec = jsonObject.optInt("vidDec", ConfigManagerQueryEntry.INVALID_VALUE);
                vidMixWidth = jsonObject.optInt("vidMixWidth", 544);
                vidMixHeight = jsonObject.optInt("vidMixHeight", 544);
                vidMixBrKbps = jsonObject.optInt("vidMixBrKbps", 1200);
            }
        }

        @Override
        public String toString() {
            return "{" + "\"vidWidth\":" + vidWidth +
                    ",\"vidHeight\":" + vidHeight +
                    ",\"vidBrKbps\":" + vidBrKbps +
                    ",\"vidEnc\":" + vidEnc +
                    ",\"vidDec\":" + vidDec +
                    ",\"vidMixWidth\":" + vidMixWidth +
                    ",\"vidMixHeight\":" + vidMixHeight +
                    ",\"vidMixBrKbps\":" + vidMixBrKbps +
                    '}';
        }
    }

    /**
     * Here mode holds the connect-mode code 0, 1 or 3 given by MSLive, not a Mode constant. The
     * per-code defaults come from the private helpers at the end of the class.
     */
    public static class MSConnectModeParameter extends AMSBaseJson {
        public int vidWidth;
        public int vidHeight;
        public int vidBrKbps;
        public int vidEnc;
        public int vidHwEncBrMode;
        public int vidEncoderManufacturer;

        public MSConnectModeParameter(int mode) {
            super(mode);
        }

        public MSConnectModeParameter(String jsonString, int mode) {
            super(jsonString, mode);
        }

        public MSConnectModeParameter(JSONObject data, int mode) {
            super(data, mode);
        }

        @Override
        protected void init() {
            super.init();
            // For split (1) this gives 352x640 at 800 kbps. For multi (0) it gives 176x320 at 350
            // kbps, and for video chat (3) 176x176 at 150 kbps.
            vidWidth = getDefaultVidWidth(mode);
            vidHeight = getDefaultVidHeight(mode);
            vidBrKbps = getDefaultVidBrKbps(mode);
            vidEnc = getDefaultVidEnc(mode);
            vidHwEncBrMode = 0;
            vidEncoderManufacturer = -1;
        }

        @Override
        protected void parseFromJson() {
            if (jsonObject != null) {
                // Missing keys use the same per-code helpers as init, so each code's defaults are
                // defined only in those helpers.
                vidWidth = jsonObject.optInt("vidWidth", getDefaultVidWidth(mode));
                vidHeight = jsonObject.optInt("vidHeight", getDefaultVidHeight(mode));
                vidBrKbps = jsonObject.optInt("vidBrKbps", getDefaultVidBrKbps(mode));
                vidEnc = jsonObject.optInt("vidEnc", getDefaultVidEnc(mode));
                vidHwEncBrMode = jsonObject.optInt("vidHwEncBrMode", 0);
                vidEncoderManufacturer = jsonObject.optInt("vidEncoderManufacturer", -1);
            }
        }

        @Override
        public String toString() {
            return "{" + "\"vidWidth\":" + vidWidth +
                    ",\"vidHeight\":" + vidHeight +
                    ",\"vidBrKbps\":" + vidBrKbps +
                    ",\"vidEnc\":" + vidEnc +
                    ",\"vidHwEncBrMode\":" + vidHwEncBrMode +
                    ",\"vidEncoderManufacturer\":" + vidEncoderManufacturer +
                    '}';
        }

        /**
         * Any code other than 0, 1 or 3 falls to default, which equals the split value. The height
         * and bitrate helpers below follow the same pattern.
         */
        private int getDefaultVidWidth(int mode) {
            switch (mode) {
                case 0:
                    return 176;
                case 1:
                    return 352;
                case 3:
                    return 176;
                default:
                    return 352;
            }
        }

        /**
         * The height pairs with the width above: 320 for multi, 640 for split and unknown codes,
         * 176 for video chat.
         */
        private int getDefaultVidHeight(int mode) {
            switch (mode) {
                case 0:
                    return 320;
                case 1:
                    return 640;
                case 3:
                    return 176;
                default:
                    return 640;
            }
        }

        /**
         * Gives 350 kbps for multi, 800 for split and unknown codes, 150 for video chat.
         */
        private int getDefaultVidBrKbps(int mode) {
            switch (mode) {
                case 0:
                    return 350;
                case 1:
                    return 800;
                case 3:
                    return 150;
                default:
                    return 800;
            }
        }

        /**
         * Returns 1 for every code; the parameter is never read.
         */
        private int getDefaultVidEnc(int mode) {
            return 1;
        }

    }

    /**
     * Wraps one MSLive under the key "live". MSLive builds its own children, so this class only
     * forwards the sub-object.
     */
    public static class MSLiveViewer extends AMSBaseJson {
        public MSLive live;

        public MSLiveViewer() {
            super();
        }

        public MSLiveViewer(String jsonString) {
            super(jsonString);
        }

        public MSLiveViewer(JSONObject json) {
            super(json);
        }

        @Override
        protected void init() {
            super.init();
            live = new MSLive();
        }

        @Override
        protected void parseFromJson() {
            if (jsonObject != null) {
                JSONObject liveJson = jsonObject.optJSONObject("live");
                // A missing "live" key passes null, but a new MSLive is still created, so live is
                // never set to null here.
                live = new MSLive(liveJson);
            }
        }

        @Override
        public String toString() {
            return "{" +
                    "\"live\":" + live +
                    '}';
        }
    }

    /**
     * Single-stream settings: capture size, SD and HD encode profiles, bitrate floor, processing
     * switches and audio. Several defaults depend on the Mode given to the constructor through the
     * helpers below.
     */
    public static class Solo extends AMSBaseJson {
        /**
         * Only assigned in parseFromJson, where optString gives an empty string for a missing key.
         * init does not assign it.
         */
        public String qtag;
        public boolean vidHdAvailable;
        public boolean vidEnableSdByDefault;
        public int vidCapWidth;
        public int vidCapHeight;
        public int vidSdWidth;
        public int vidSdHeight;
        public int vidSdBrKbps;
        public int vidSdEnc;
        public int vidSdDec;
        public int vidHdWidth;
        public int vidHdHeight;
        public int vidHdBrKbps;
        public int vidHdEnc;
        public int vidHdDec;
        public int vidMinBrPercent;
        public int vidHwEncBrMode;
        public int vidSwEncMode;
        public int vidCloudEnhance;
        public int vidDenoise;
        public int vidLowlightEnhancement;
        public int vidKeyframeInterval;
        public int audEnableDumpUpload;
        public int audBrKbps;
        public int audMode;
        public int audEnableAEC;
        public int audEnableLoopbackAEC;

        public int vidEncoderManufacturer;
        public int enableRTKtvSwitchRole;
        public int lowAccRenderFps;
        public int enableVolumeLoudnessUseLive;

        public int enableVolumeLoudnessGain;

        /**
         * Holds JSON text already serialised by genVidQosCheckerJson, or an empty string when the
         * section is absent or conversion fails. init does not assign it.
         */
        public String vidQosCheckerJson;

        public int kaxUseHwDec;
        public int cdnSwitchTimeout;

        public Solo(int mode) {
            super(mode);
        }

        public Solo(String jsonString, int mode) {
            super(jsonString, mode);
        }

        public Solo(JSONObject data, int mode) {
            super(data, mode);
        }

        @Override
        public String toString() {
            // qtag is placed between quote marks as it is. vidQosCheckerJson is inserted raw
            // because it is already JSON text, and a null or empty value is written as "".
            return "{" + "\"qtag\":\"" + qtag + "\"" +
                    ",\"vidHdAvailable\":" + vidHdAvailable +
                    ",\"vidEnableSdByDefault\":" + vidEnableSdByDefault +

                    ",\"vidCapWidth\":" + vidCapWidth +
                    ",\"vidCapHeight\":" + vidCapHeight +

                    ",\"vidSdWidth\":" + vidSdWidth +
                    ",\"vidSdHeight\":" + vidSdHeight +
                    ",\"vidSdBrKbps\":" + vidSdBrKbps +
                    ",\"vidSdEnc\":" + vidSdEnc +
                    ",\"vidSdDec\":" + vidSdDec +

                    ",\"vidHdWidth\":" + vidHdWidth +
                    ",\"vidHdHeight\":" + vidHdHeight +
                    ",\"vidHdBrKbps\":" + vidHdBrKbps +
                    ",\"vidHdEnc\":" + vidHdEnc +
                    ",\"vidHdDec\":" + vidHdDec +

                    ",\"vidMinBrPercent\":" + vidMinBrPercent +

                    ",\"vidHwEncBrMode\":" + vidHwEncBrMode +
                    ",\"vidSwEncMode\":" + vidSwEncMode +
                    ",\"vidCloudEnhance\":" + vidCloudEnhance +
                    ",\"vidDenoise\":" + vidDenoise +
                    ",\"vidLowlightEnhancement\":" + vidLowlightEnhancement +
                    ",\"vidKeyframeInterval\":" + vidKeyframeInterval +

                    ",\"audEnableDumpUpload\":" + audEnableDumpUpload +
                    ",\"audBrKbps\":" + audBrKbps +
                    ",\"audMode\":" + audMode +
                    ",\"audEnableAEC\":" + audEnableAEC +
                    ",\"audEnableLoopbackAEC\":" + audEnableLoopbackAEC +

                    ",\"vidEncoderManufacturer\":" + vidEncoderManufacturer +
                    ",\"enableRTKtvSwitchRole\":" + enableRTKtvSwitchRole +
                    ",\"enableVolumeLoudnessGain\":" + enableVolumeLoudnessGain +
                    ",\"enableVolumeLoudnessUseLive\":" + enableVolumeLoudnessUseLive +
                    ",\"lowAccRenderFps\":" + lowAccRenderFps +
                    ",\"vidQosCheckerJson\":" + (TextUtils.isEmpty(vidQosCheckerJson) ? "\"\"" : vidQosCheckerJson) +

                    ",\"kaxUseHwDec\":" + kaxUseHwDec +
                    ",\"cdnSwitchTimeout\":" + cdnSwitchTimeout +

                    '}';
        }

        @Override
        protected void init() {
            super.init();
            // For ROOM the mode-dependent defaults give SD 352x352 at 560 kbps, HD 544x544 at 840
            // kbps, hardware bitrate mode 0 and 48 kbps audio. For VIDEO_CALL_1V1 they give SD
            // 352x640 and HD 544x960 with both encoders 1, audio mode 3 and AEC 1.
            vidHdAvailable = true;
            vidEnableSdByDefault = false;

            vidCapWidth = 720;
            vidCapHeight = 1280;

            vidSdWidth = 352;
            vidSdHeight = getDefaultVidSdHeight(mode);
            vidSdBrKbps = getDefaultVidSdBrKbps(mode);
            vidSdEnc = getDefaultVidSdEnc(mode);
            // Both decoder fields start as INVALID_VALUE for every mode, marking them as not
            // configured.
            vidSdDec = ConfigManagerQueryEntry.INVALID_VALUE;

            vidHdWidth = 544;
            vidHdHeight = getDefaultVidHdHeight(mode);
            vidHdBrKbps = getDefaultVidHdBrKbps(mode);
            vidHdEnc = getDefaultVidHdEnc(mode);
            vidHdDec = ConfigManagerQueryEntry.INVALID_VALUE;

            vidMinBrPercent = 30;

            vidHwEncBrMode = getDefaultVidHwEncBrMode(mode);
            vidSwEncMode = 0;
            vidCloudEnhance = 0;
            // Denoise and low-light enhancement also start as INVALID_VALUE for every mode.
            vidDenoise = ConfigManagerQueryEntry.INVALID_VALUE;
            vidLowlightEnhancement = ConfigManagerQueryEntry.INVALID_VALUE;
            vidKeyframeInterval = 0;

            audEnableDumpUpload = ConfigManagerQueryEntry.INVALID_VALUE;
            audBrKbps = getDefaultAudBrKbps(mode);
            audMode = getDefaultAudioMode(mode);
            audEnableAEC = getDefaultAudAECEnabled(mode);
            audEnableLoopbackAEC = ConfigManagerQueryEntry.INVALID_VALUE;

            vidEncoderManufacturer = -1;
            enableRTKtvSwitchRole = 1;
            lowAccRenderFps = 99;
            enableVolumeLoudnessGain = 0;
            enableVolumeLoudnessUseLive = 0;

            kaxUseHwDec = 0;
            cdnSwitchTimeout = DEFAULT_CDN_SWITCH_TIMEOUT;
        }

        @Override
        protected void parseFromJson() {
            if (jsonObject != null) {
                qtag = jsonObject.optString("qtag");

                // org.json optBoolean accepts a boolean or the strings "true" and "false" in any
                // case. Anything else gives the fallback.
                vidHdAvailable = jsonObject.optBoolean("vidHdAvailable", true);
                vidEnableSdByDefault = jsonObject.optBoolean("vidEnableSdByDefault", false);

                // 采集宽高
                vidCapWidth = jsonObject.optInt("vidCapWidth", 720);
                vidCapHeight = jsonObject.optInt("vidCapHeight", 1280);

                // SD 相关
                vidSdWidth = jsonObject.optInt("vidSdWidth", 352);
                vidSdHeight = jsonObject.optInt("vidSdHeight", getDefaultVidSdHeight(mode));
                vidSdBrKbps = jsonObject.optInt("vidSdBrKbps", getDefaultVidSdBrKbps(mode));
                vidSdEnc = jsonObject.optInt("vidSdEnc", getDefaultVidSdEnc(mode));
                vidSdDec = jsonObject.optInt("vidSdDec", ConfigManagerQueryEntry.INVALID_VALUE);

                // HD 相关
                vidHdWidth = jsonObject.optInt("vidHdWidth", 544);
                vidHdHeight = jsonObject.optInt("vidHdHeight", getDefaultVidHdHeight(mode));
                vidHdBrKbps = jsonObject.optInt("vidHdBrKbps", getDefaultVidHdBrKbps(mode));
                vidHdEnc = jsonObject.optInt("vidHdEnc", getDefaultVidHdEnc(mode));
                vidHdDec = jsonObject.optInt("vidHdDec", ConfigManagerQueryEntry.INVALID_VALUE);

                // The minimum bitrate percentage defaults to 30 regardless of mode.
                vidMinBrPercent = jsonObject.optInt("vidMinBrPercent", 30);

                vidHwEncBrMode = jsonObject.optInt("vidHwEncBrMode", getDefaultVidHwEncBrMode(mode));
                vidSwEncMode = jsonObject.optInt("vidSwEncMode", 0);
                vidCloudEnhance = jsonObject.optInt("vidCloudEnhance", 0);
                vidDenoise = jsonObject.optInt("vidDenoise", ConfigManagerQueryEntry.INVALID_VALUE);
                vidLowlightEnhancement = jsonObject.optInt("vidLowlightEnhancement", ConfigManagerQueryEntry.INVALID_VALUE);
                vidKeyframeInterval = jsonObject.optInt("vidKeyframeInterval", 0);

                audEnableDumpUpload = jsonObject.optInt("audEnableDumpUpload", ConfigManagerQueryEntry.INVALID_VALUE);
                audBrKbps = jsonObject.optInt("audBrKbps", getDefaultAudBrKbps(mode));
                audMode = jsonObject.optInt("audMode", getDefaultAudioMode(mode));
                audEnableAEC = jsonObject.optInt("audEnableAEC", getDefaultAudAECEnabled(mode));
                audEnableLoopbackAEC = jsonObject.optInt("audEnableLoopbackAEC", ConfigManagerQueryEntry.INVALID_VALUE);

                vidEncoderManufacturer = jsonObject.optInt("vidEncoderManufacturer", -1);
                enableRTKtvSwitchRole = jsonObject.optInt("enableRTKtvSwitchRole", 1);
                lowAccRenderFps = jsonObject.optInt("lowAccRenderFps", 99);
                enableVolumeLoudnessGain = jsonObject.optInt("enableVolumeLoudnessGain", 0);
                enableVolumeLoudnessUseLive = jsonObject.optInt("enableVolumeLoudnessUseLive", 0);

                // optJSONObject yields null for a missing or non-object vidQosChecker, and
                // genVidQosCheckerJson turns null into an empty string. The field is therefore
                // always assigned here, unlike the other fields, which fall back to defaults.
                JSONObject vidQosCheckerJsonObject = jsonObject.optJSONObject("vidQosChecker");
                vidQosCheckerJson = genVidQosCheckerJson(vidQosCheckerJsonObject);

                kaxUseHwDec = jsonObject.optInt("kaxUseHwDec", 0);
                cdnSwitchTimeout = jsonObject.optInt("cdnSwitchTimeout", DEFAULT_CDN_SWITCH_TIMEOUT);
            }
        }

        /**
         * Each helper starts from the value used for NOT_SET and unlisted modes and then overrides
         * it per listed Mode. Here only ROOM changes the SD height, from 640 to 352.
         */
        private int getDefaultVidSdHeight(int mode) {
            int defaultValue = 640;
            switch (mode) {
                case Mode.LIVE:
                    defaultValue = 640;
                    break;
                case Mode.ROOM:
                    defaultValue = 352;
                    break;
                case Mode.VIDEO_CALL_1V1:
                    defaultValue = 640;
                    break;
            }
            return defaultValue;
        }

        /**
         * Only ROOM lowers the SD bitrate, to 560 kbps; every other mode gets 800.
         */
        private int getDefaultVidSdBrKbps(int mode) {
            int defaultValue = 800;
            switch (mode) {
                case Mode.LIVE:
                    defaultValue = 800;
                    break;
                case Mode.ROOM:
                    defaultValue = 560;
                    break;
                case Mode.VIDEO_CALL_1V1:
                    defaultValue = 800;
                    break;
            }
            return defaultValue;
        }

        /**
         * The SD encoder defaults to 1 only for VIDEO_CALL_1V1 and to 0 for every other mode.
         */
        private int getDefaultVidSdEnc(int mode) {
            int defaultValue = 0;
            switch (mode) {
                case Mode.VIDEO_CALL_1V1:
                    defaultValue = 1;
                    break;
            }
            return defaultValue;
        }

        /**
         * Only ROOM lowers the HD height, to 544; every other mode gets 960.
         */
        private int getDefaultVidHdHeight(int mode) {
            int defaultValue = 960;
            switch (mode) {
                case Mode.LIVE:
                    defaultValue = 960;
                    break;
                case Mode.ROOM:
                    defaultValue = 544;
                    break;
                case Mode.VIDEO_CALL_1V1:
                    defaultValue = 960;
                    break;
            }
            return defaultValue;
        }

        /**
         * Only ROOM lowers the HD bitrate, to 840 kbps; every other mode gets 1200.
         */
        private int getDefaultVidHdBrKbps(int mode) {
            int defaultValue = 1200;
            switch (mode) {
                case Mode.LIVE:
                    defaultValue = 1200;
                    break;
                case Mode.ROOM:
                    defaultValue = 840;
                    break;
                case Mode.VIDEO_CALL_1V1:
                    defaultValue = 1200;
                    break;
            }
            return defaultValue;
        }

        /**
         * Same rule as the SD encoder: 1 for VIDEO_CALL_1V1, otherwise 0.
         */
        private int getDefaultVidHdEnc(int mode) {
            int defaultValue = 0;
            switch (mode) {
                case Mode.VIDEO_CALL_1V1:
                    defaultValue = 1;
                    break;
            }
            return defaultValue;
        }

        /**
         * Returns 1 only for VIDEO_CALL_1V1, otherwise 0.
         */
        private int getDefaultVidDenoise(int mode) {
            int defaultValue = 0;
            switch(mode) {
                case Mode.VIDEO_CALL_1V1:
                    defaultValue = 1;
                    break;
            }
            return defaultValue;
        }

        /**
         * Returns 1 only for VIDEO_CALL_1V1, otherwise 0.
         */
        private int getDefaultVidLowlightEnhancement(int mode) {
            int defaultValue = 0;
            switch(mode) {
                case Mode.VIDEO_CALL_1V1:
                    defaultValue = 1;
                    break;
            }
            return defaultValue;
        }

        /**
         * ROOM is the only mode that selects hardware bitrate mode 0; all others get 1.
         */
        private int getDefaultVidHwEncBrMode(int mode) {
            int defaultValue = 1;
            switch (mode) {
                case Mode.LIVE:
                    defaultValue = 1;
                    break;
                case Mode.ROOM:
                    defaultValue = 0;
                    break;
                case Mode.VIDEO_CALL_1V1:
                    defaultValue = 1;
                    break;
            }
            return defaultValue;
        }

        /**
         * ROOM and VIDEO_CALL_1V1 use 48 kbps audio, while LIVE and unlisted modes use 64.
         */
        private int getDefaultAudBrKbps(int mode) {
            int defaultValue = 64;
            switch (mode) {
                case Mode.LIVE:
                    defaultValue = 64;
                    break;
                case Mode.ROOM:
                    defaultValue = 48;
                    break;
                case Mode.VIDEO_CALL_1V1:
                    defaultValue = 48;
                    break;
            }
            return defaultValue;
        }

        /**
         * The audio mode is 3 only for VIDEO_CALL_1V1 and 1 for every other mode.
         */
        private int getDefaultAudioMode(int mode) {
            int defaultValue = 1;

            switch (mode) {
                case Mode.VIDEO_CALL_1V1:
                    defaultValue = 3;
                    break;
            }

            return defaultValue;
        }

        /**
         * AEC defaults to 1 only for VIDEO_CALL_1V1. Every other mode is left at INVALID_VALUE,
         * meaning not configured.
         */
        private int getDefaultAudAECEnabled(int mode) {
            int defaultValue = ConfigManagerQueryEntry.INVALID_VALUE;

            switch (mode) {
                case Mode.VIDEO_CALL_1V1:
                    defaultValue = 1;
                    break;
            }

            return defaultValue;
        }
    }

    /**
     * Groups two fixed profiles that do not follow the root's mode. mode9 is always built with
     * VIDEO_CALL_1V1, and pk4 takes no mode.
     */
    public static class Multi extends AMSBaseJson {
        public MSMultiPk pk4;
        public MSVideoChat mode9;

        public Multi() {
            super();
        }

        public Multi(String jsonString) {
            super(jsonString);
        }

        public Multi(JSONObject json) {
            super(json);
        }

        @Override
        protected void init() {
            super.init();
            // The constructor mode is ignored here, so mode9 is a 1v1 profile even inside a LIVE
            // or ROOM config.
            mode9 = new MSVideoChat(Mode.VIDEO_CALL_1V1);
            pk4 = new MSMultiPk();
        }

        @Override
        protected void parseFromJson() {
            if (jsonObject != null) {
                JSONObject mode9Json = jsonObject.optJSONObject("mode9");
                // As in MSLive, a missing "mode9" or "pk4" section passes null but still produces
                // a new child object.
                mode9 = new MSVideoChat(mode9Json, Mode.VIDEO_CALL_1V1);

                JSONObject pk4Json = jsonObject.optJSONObject("pk4");
                pk4 = new MSMultiPk(pk4Json);
            }
        }

        @Override
        public String toString() {
            return "{" +
                    "\"mode9\":" + mode9 +
                    ",\"pk4\":" + pk4 +
                    '}';
        }
    }

    /**
     * Game capture and encode settings with mode-independent defaults of 1080x1920 at 24 fps and
     * 2800 kbps. The root parses and prints it only in LIVE mode.
     */
    public static class Game extends AMSBaseJson {
        public int vidWidth;
        public int vidHeight;
        public int vidFps;
        public int vidBrKbps;

        public Game(int mode) {
            super(mode);
        }

        public Game(String jsonString, int mode) {
            super(jsonString, mode);
        }

        public Game(JSONObject data, int mode) {
            super(data, mode);
        }

        @Override
        public String toString() {
            return "{" +
                    "\"vidWidth\":" + vidWidth +
                    ",\"vidHeight\":" + vidHeight +
                    ",\"vidFps\":" + vidFps +
                    ",\"vidBrKbps\":" + vidBrKbps +
                    '}';
        }

        @Override
        protected void init() {
            super.init();
            // The fallbacks in parseFromJson repeat these four numbers, so both places must change
            // together.
            vidWidth = 1080;
            vidHeight = 1920;
            vidFps = 24;
            vidBrKbps = 2800;
        }

        @Override
        protected void parseFromJson() {
            if (jsonObject != null) {
                vidWidth = jsonObject.optInt("vidWidth", 1080);
                vidHeight = jsonObject.optInt("vidHeight", 1920);
                vidFps = jsonObject.optInt("vidFps", 24);
                vidBrKbps = jsonObject.optInt("vidBrKbps", 2800);
            }
        }
    }

    /**
     * Package-visible fallback for cdnSwitchTimeout, shared by Viewer and Solo so both default to
     * 10.
     */
    static final int DEFAULT_CDN_SWITCH_TIMEOUT = 10;
    private static final String TAG = "MSConfigInfo";
    /**
     * Single-stream settings built with the root's mode.
     */
    public Solo solo;
    /**
     * Created for every mode, but replaced from JSON only in LIVE mode.
     */
    public Game game;
    /**
     * Built without a mode; its children use fixed profiles.
     */
    public Multi multi;

    public MSConfigInfo(int mode) {
        super(mode);
    }

    public MSConfigInfo(String jsonString, int mode) {
        super(jsonString, mode);
    }

    public MSConfigInfo(JSONObject data, int mode) {
        super(data, mode);
    }

    @Override
    public String toString() {
        // The game entry is written only in LIVE mode, matching parseFromJson, which reads it only
        // in LIVE mode.
        return "{" +
                "\"solo\":" + solo +
                ",\"multi\":" + multi +
                (mode == Mode.LIVE ? ",\"game\":" + game : "") +
                '}';
    }

    @Override
    protected void init() {
        // Game is created for every mode even though only LIVE reads or prints it, so the game
        // field is not left null by init.
        super.init();
        solo = new Solo(mode);
        game = new Game(mode);
        multi = new Multi();
    }

    @Override
    protected void parseFromJson() {
        // A missing "solo" or "multi" section still yields a new child built from null, which
        // keeps its own init defaults.
        if (jsonObject != null) {
            JSONObject soloJson = jsonObject.optJSONObject("solo");
            solo = new Solo(soloJson, mode);

            JSONObject multiJson = jsonObject.optJSONObject("multi");
            multi = new Multi(multiJson);

            // Outside LIVE mode the game field keeps the Game assigned in init, and any "game"
            // section in the JSON is ignored.
            if (mode == Mode.LIVE) {
                JSONObject gameJson = jsonObject.optJSONObject("game");
                game = new Game(gameJson, mode);
            }
        }
    }

    // 处理 vidQosChecker, 生成 {"v1":{"normal":{...},"mid":{...},"hd":{...}}} 格式的 JSON
    private static String genVidQosCheckerJson(JSONObject jsonObject) {
        // A null input, such as a missing vidQosChecker section, returns an empty string without
        // building anything.
        if (jsonObject != null) {
            try {
                // One object per quality tier plus the "v1" container. Array index 0 goes to
                // normal, 1 to mid and 2 to hd.
                JSONExtObject vidQosCheckerV1Json = new JSONExtObject();
                JSONExtObject vidQosCheckerNormalJson = new JSONExtObject();
                JSONExtObject vidQosCheckerMidJson = new JSONExtObject();
                JSONExtObject vidQosCheckerHdJson = new JSONExtObject();

                // 按照[ normal，mid, hd ]的顺序，放到对应的vidQosChecker json 中
                JSONExtObject[] vidQosCheckerJsonObjects = {vidQosCheckerNormalJson, vidQosCheckerMidJson, vidQosCheckerHdJson};

                // The four arrays are handled alike. An absent array, or one with fewer than three
                // entries, adds nothing: a two-element bitrate array leaves all three tiers
                // without "bitrate". A longer array contributes only its first three entries.
                JSONArray jsonArray = jsonObject.optJSONArray("bitrate");
                if (jsonArray != null && jsonArray.length() >= 3) {
                    for (int i = 0; i < jsonArray.length() && i < 3; i++) {
                        // A non-numeric element becomes INVALID_VALUE. For example, bitrate
                        // [300,600,900] puts 300 in normal, 600 in mid and 900 in hd.
                        vidQosCheckerJsonObjects[i].put("bitrate", jsonArray.optInt(i, ConfigManagerQueryEntry.INVALID_VALUE));
                    }
                }

                // Same three-entry rule for frame rates. For example, fps [15,20,25] adds 15, 20
                // and 25 to normal, mid and hd.
                jsonArray = jsonObject.optJSONArray("fps");
                if (jsonArray != null && jsonArray.length() >= 3) {
                    for (int i = 0; i < jsonArray.length() && i < 3; i++) {
                        vidQosCheckerJsonObjects[i].put("fps", jsonArray.optInt(i, ConfigManagerQueryEntry.INVALID_VALUE));
                    }
                }

                // Same rule for the warning bitrate thresholds.
                jsonArray = jsonObject.optJSONArray("warn_bitrate");
                if (jsonArray != null && jsonArray.length() >= 3) {
                    for (int i = 0; i < jsonArray.length() && i < 3; i++) {
                        vidQosCheckerJsonObjects[i].put("warn_bitrate", jsonArray.optInt(i, ConfigManagerQueryEntry.INVALID_VALUE));
                    }
                }

                // Same rule for the warning frame-rate thresholds.
                jsonArray = jsonObject.optJSONArray("warn_fps");
                if (jsonArray != null && jsonArray.length() >= 3) {
                    for (int i = 0; i < jsonArray.length() && i < 3; i++) {
                        vidQosCheckerJsonObjects[i].put("warn_fps", jsonArray.optInt(i, ConfigManagerQueryEntry.INVALID_VALUE));
                    }
                }

                // All three tiers are always added, even when empty. Input with no usable arrays
                // still yields "v1" holding three empty objects.
                vidQosCheckerV1Json.put("normal", vidQosCheckerNormalJson);
                vidQosCheckerV1Json.put("mid", vidQosCheckerMidJson);
                vidQosCheckerV1Json.put("hd", vidQosCheckerHdJson);

                JSONExtObject wrapJSONObject = new JSONExtObject();
                // The outer "v1" key wraps the tiers, so the bitrate example above ends up at
                // v1.normal.bitrate 300, v1.mid.bitrate 600 and v1.hd.bitrate 900.
                wrapJSONObject.put("v1", vidQosCheckerV1Json);

                return wrapJSONObject.toString();
            } catch (Exception e) {
                // Any exception during building is logged, and an empty string is returned, so
                // Solo ends up in the same state as when the section is missing.
                AMSLog.e(TAG, "getVidQosCheckerJson_exception:" + e.getMessage());
                return "";
            }
        }

        // Reached only for null input, and gives the same empty string as the failure path.
        return "";
    }
}
