/*
 * Turns a nested configuration JSON object into a tree of public-field objects. The root holds an
 * engine block and a backup-domain block. The engine block holds chatroom, live and ktv audio
 * settings, and live holds two streamer roles, each with per-protocol video settings. Each
 * parseFromJson reads its sub-objects with optJSONObject and passes each one, or null, to the
 * child type's constructor. Integer settings start at INVALID_VALUE in init and are read with
 * optInt using that same fallback, so -99 marks a setting the JSON did not supply. Each toString
 * rebuilds JSON-like text from the tree, and getProtocolParameter selects a video settings block
 * by protocol name.
 */
package com.jalbetec.controller;

import com.jalbetec.model.AMSBaseJson;

import org.json.JSONObject;

/**
 * 配置中心数据实体
 *
 */
public class ConfigManagerQueryEntry extends AMSBaseJson {
    /**
     * 引擎配置参数
     */
    public EngineParameter engineParameter;

    /**
     * 备用域名配置参数
     */
    public BackupDomain backupDomain;

    /**
     * 无效值，用于区分字段是否被赋值
     */
    public static int INVALID_VALUE = -99;

    /**
     * Takes no JSON, so there is nothing for parseFromJson to read; engineParameter is left null
     * unless it is assigned directly, while backupDomain gets the default set in init.
     */
    public ConfigManagerQueryEntry() {
    }

    /**
     * Passes raw JSON text to AMSBaseJson. Only the root offers this and the no-arg form; every
     * nested type is built from a JSONObject or null.
     */
    public ConfigManagerQueryEntry(String jsonString) {
        super(jsonString);
    }

    /**
     * Accepts an already-parsed JSONObject, the same constructor form every nested type uses when
     * a parent passes it a sub-object.
     */
    public ConfigManagerQueryEntry(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Overrides the base initialisation hook to give the root a non-null backup-domain block.
     */
    @Override
    protected void init() {
        // Runs the base class's own initialisation before any field is set here.
        super.init();
        // Gives backupDomain a non-null default built with the no-JSON constructor, so its fields
        // read as null, false and false. parseFromJson replaces it but never sets it to null.
        // engineParameter gets no such default.
        backupDomain = new BackupDomain();
    }

    @Override
    protected void parseFromJson() {
        // With no source object nothing is replaced: backupDomain keeps the init default and
        // engineParameter keeps its current value.
        if (jsonObject != null) {
            // optJSONObject returns null when the key is missing or its value is not an object.
            // EngineParameter is still constructed with that null, so engineParameter is non-null
            // after parsing. Its chatroom, live and ktv fields are assigned only if its own
            // jsonObject is non-null.
            JSONObject engineParameterJson = jsonObject.optJSONObject("engineParameter");
            engineParameter = new EngineParameter(engineParameterJson);

            JSONObject backupDomainJson = jsonObject.optJSONObject("backupDomain");
            // Replaces the init default. For a missing or non-object block, the new BackupDomain
            // has a null jsonObject, so its parseFromJson assigns nothing and its fields keep the
            // Java defaults.
            backupDomain = new BackupDomain(backupDomainJson);
        }
    }

    @Override
    public String toString() {
        // Builds the text by concatenation. Each child is printed through its own toString, and a
        // null child, such as an unparsed engineParameter, prints as the word null.
        return "{" +
                "\"engineParameter\":" + engineParameter +
                ",\"backupDomain\":" + backupDomain +
                '}';
    }

    /**
     * Holds a domain string and two flags. Unlike the numeric parameter classes it has no
     * INVALID_VALUE sentinel, so an absent flag reads the same as an explicit false.
     */
    public static class BackupDomain extends AMSBaseJson {
        public String domain;
        public boolean enableLive;
        public boolean enableKtv;

        /**
         * Used by the root's init to supply a default instance whose fields keep the Java defaults
         * until parsing sets them.
         */
        public BackupDomain() {
        }

        public BackupDomain(JSONObject jsonObject) {
            super(jsonObject);
        }

        /**
         * Reads the three keys only when a source object is present; otherwise every field keeps
         * its current value.
         */
        @Override
        protected void parseFromJson() {
            if (jsonObject != null) {
                // optString falls back to a default string rather than null when the key is
                // absent, so domain is non-null after parsing a non-null object.
                domain = jsonObject.optString("domain");
                // Both flags fall back to false, so a missing key reads as disabled.
                enableKtv = jsonObject.optBoolean("enableKtv", false);
                enableLive = jsonObject.optBoolean("enableLive", false);
            }
        }

        @Override
        public String toString() {
            return "{" +
                    "\"domain\":" + domain +
                    ",\"enableKtv\":" + enableKtv +
                    ",\"enableLive\":" + enableLive +
                    '}';
        }
    }

    /**
     * Groups the three scenario blocks. It has no no-arg constructor, so it exists only when built
     * from a JSONObject or from null.
     */
    public static class EngineParameter extends AMSBaseJson {
        public Chatroom chatroom;
        public Live live;
        public Ktv ktv;

        /**
         * The root always calls this, even with null when the engineParameter key is missing or
         * not an object.
         */
        public EngineParameter(JSONObject jsonObject) {
            super(jsonObject);
        }

        /**
         * Builds all three children together or none at all, depending on whether this object's
         * jsonObject is null.
         */
        @Override
        protected void parseFromJson() {
            if (jsonObject != null) {
                // A missing chatroom key still yields a Chatroom built from null, whose integer
                // fields then keep the INVALID_VALUE set in init.
                JSONObject chatroomJson = jsonObject.optJSONObject("chatroom");
                chatroom = new Chatroom(chatroomJson);

                JSONObject liveJson = jsonObject.optJSONObject("live");
                live = new Live(liveJson);

                JSONObject ktvJson = jsonObject.optJSONObject("ktv");
                ktv = new Ktv(ktvJson);

            }
        }

        @Override
        public String toString() {
            // Prints the three children through their own toString; unassigned children appear as
            // null.
            return "{" +
                    "\"chatroom\":" + chatroom +
                    ",\"live\":" + live +
                    ",\"ktv\":" + ktv +
                    '}';
        }
    }

    /**
     * Adds only a toString to ParameterBase, so its parsing and its -99 defaults come entirely
     * from there.
     */
    public static class Chatroom extends ParameterBase {

        public Chatroom(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public String toString() {
            // Prints 26 of the 27 shared fields in declaration order; enableAutoVideoQuality,
            // which ParameterBase parses, is not among them.
            return "{" +
                    "\"audioMode\":" + audioMode +
                    ",\"audioAdaptationType\":" + audioAdaptationType +
                    ",\"audioStreamType\":" + audioStreamType +
                    ",\"audioSamplerate\":" + audioSamplerate +
                    ",\"audioBufferSize\":" + audioBufferSize +
                    ",\"enableAudioBufferQos\":" + enableAudioBufferQos +
                    ",\"forceDumpAudioData\":" + forceDumpAudioData +
                    ",\"dumpAudio\":" + dumpAudio +
                    ",\"uploadNormalLog\":" + uploadNormalLog +
                    ",\"viewerIsCnc\":" + viewerIsCnc +
                    ",\"audioNSMode\":" + audioNSMode +
                    ",\"enableAEC\":" + enableAEC +
                    ",\"enableSongScoreAEC\":" + enableSongScoreAEC +
                    ",\"enableAGC\":" + enableAGC +
                    ",\"audioAECMode\":" + audioAECMode +
                    ",\"audioPlayerAdaptationType\":" + audioPlayerAdaptationType +
                    ",\"enableVolumeLoudnessGain\":" + enableVolumeLoudnessGain +
                    ",\"enableChatHandlerThread\":" + enableChatHandlerThread +
                    ",\"enableBluetoothRecord\":" + enableBluetoothRecord +
                    ",\"enableBluetoothRecordAudioMode\":" + enableBluetoothRecordAudioMode +
                    ",\"enableAudioLoopbackAEC\":" + enableAudioLoopbackAEC +
                    ",\"global3AEnabled\":" + global3AEnabled +
                    ",\"enableNativeAccompanyPos\":" + enableNativeAccompanyPos +
                    ",\"forceZegoToZegoPlus\":" + forceZegoToZegoPlus +
                    ",\"enableSystemInfoProvider\":" + enableSystemInfoProvider +
                    ",\"audioManagerRoomControl\":" + audioManagerRoomControl +
                    '}';
        }
    }

    /**
     * Holds no audio settings of its own. It splits them across two streamer roles, each carrying
     * the shared ParameterBase fields plus its own Protocol.
     */
    public static class Live extends AMSBaseJson {
        public MainStreamer mainStreamer;
        public SecondStreamer secondStreamer;

        /**
         * Receives the live sub-object, or null when the key is missing or not an object.
         */
        public Live(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        protected void parseFromJson() {
            if (jsonObject != null) {
                // A missing streamer block still produces a streamer object built from null. Its
                // shared fields stay at INVALID_VALUE and its protocol stays null.
                JSONObject MainStreamerJson = jsonObject.optJSONObject("mainStreamer");
                mainStreamer = new MainStreamer(MainStreamerJson);

                // Read independently of mainStreamer, so one role can be configured while the
                // other holds only unset values.
                JSONObject SecondStreamerJson = jsonObject.optJSONObject("secondStreamer");
                secondStreamer = new SecondStreamer(SecondStreamerJson);
            }
        }

        @Override
        public String toString() {
            return "{" +
                    "\"mainStreamer\":" + mainStreamer +
                    ",\"secondStreamer\":" + secondStreamer +
                    '}';
        }
    }

    /**
     * Same shape as Chatroom; the two differ only in which engineParameter key supplies them.
     */
    public static class Ktv extends ParameterBase {

        public Ktv(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public String toString() {
            // Prints the same 26 shared fields in the same order as Chatroom.
            return "{" +
                    "\"audioMode\":" + audioMode +
                    ",\"audioAdaptationType\":" + audioAdaptationType +
                    ",\"audioStreamType\":" + audioStreamType +
                    ",\"audioSamplerate\":" + audioSamplerate +
                    ",\"audioBufferSize\":" + audioBufferSize +
                    ",\"enableAudioBufferQos\":" + enableAudioBufferQos +
                    ",\"forceDumpAudioData\":" + forceDumpAudioData +
                    ",\"dumpAudio\":" + dumpAudio +
                    ",\"uploadNormalLog\":" + uploadNormalLog +
                    ",\"viewerIsCnc\":" + viewerIsCnc +
                    ",\"audioNSMode\":" + audioNSMode +
                    ",\"enableAEC\":" + enableAEC +
                    ",\"enableSongScoreAEC\":" + enableSongScoreAEC +
                    ",\"enableAGC\":" + enableAGC +
                    ",\"audioAECMode\":" + audioAECMode +
                    ",\"audioPlayerAdaptationType\":" + audioPlayerAdaptationType +
                    ",\"enableVolumeLoudnessGain\":" + enableVolumeLoudnessGain +
                    ",\"enableChatHandlerThread\":" + enableChatHandlerThread +
                    ",\"enableBluetoothRecord\":" + enableBluetoothRecord +
                    ",\"enableBluetoothRecordAudioMode\":" + enableBluetoothRecordAudioMode +
                    ",\"enableAudioLoopbackAEC\":" + enableAudioLoopbackAEC +
                    ",\"global3AEnabled\":" + global3AEnabled +
                    ",\"enableNativeAccompanyPos\":" + enableNativeAccompanyPos +
                    ",\"forceZegoToZegoPlus\":" + forceZegoToZegoPlus +
                    ",\"enableSystemInfoProvider\":" + enableSystemInfoProvider +
                    ",\"audioManagerRoomControl\":" + audioManagerRoomControl +
                    '}';
        }
    }

    /**
     * Extends the shared audio fields with a Protocol block that holds per-protocol video
     * settings.
     */
    public static class MainStreamer extends ParameterBase {
        public Protocol protocol;

        public MainStreamer(JSONObject jsonObject) {
            super(jsonObject);
        }

        /**
         * Chains to the base parser, then attaches the protocol block.
         */
        @Override
        protected void parseFromJson() {
            // Fills the 27 shared integer fields. Without this call they would all stay at
            // INVALID_VALUE even when the JSON supplies them.
            super.parseFromJson();
            if (jsonObject != null) {
                JSONObject protocolJson = jsonObject.optJSONObject("protocol");
                // A missing protocol key still produces a Protocol built from null. Its three
                // children stay null, so getProtocolParameter then returns null for every name.
                protocol = new Protocol(protocolJson);
            }
        }

        @Override
        public String toString() {
            // Prints protocol first, then the same 26 shared fields as Chatroom.
            return "{" +
                    "\"protocol\":" + protocol +
                    ",\"audioMode\":" + audioMode +
                    ",\"audioAdaptationType\":" + audioAdaptationType +
                    ",\"audioStreamType\":" + audioStreamType +
                    ",\"audioSamplerate\":" + audioSamplerate +
                    ",\"audioBufferSize\":" + audioBufferSize +
                    ",\"enableAudioBufferQos\":" + enableAudioBufferQos +
                    ",\"forceDumpAudioData\":" + forceDumpAudioData +
                    ",\"dumpAudio\":" + dumpAudio +
                    ",\"uploadNormalLog\":" + uploadNormalLog +
                    ",\"viewerIsCnc\":" + viewerIsCnc +
                    ",\"audioNSMode\":" + audioNSMode +
                    ",\"enableAEC\":" + enableAEC +
                    ",\"enableSongScoreAEC\":" + enableSongScoreAEC +
                    ",\"enableAGC\":" + enableAGC +
                    ",\"audioAECMode\":" + audioAECMode +
                    ",\"audioPlayerAdaptationType\":" + audioPlayerAdaptationType +
                    ",\"enableVolumeLoudnessGain\":" + enableVolumeLoudnessGain +
                    ",\"enableChatHandlerThread\":" + enableChatHandlerThread +
                    ",\"enableBluetoothRecord\":" + enableBluetoothRecord +
                    ",\"enableBluetoothRecordAudioMode\":" + enableBluetoothRecordAudioMode +
                    ",\"enableAudioLoopbackAEC\":" + enableAudioLoopbackAEC +
                    ",\"global3AEnabled\":" + global3AEnabled +
                    ",\"enableNativeAccompanyPos\":" + enableNativeAccompanyPos +
                    ",\"forceZegoToZegoPlus\":" + forceZegoToZegoPlus +
                    ",\"enableSystemInfoProvider\":" + enableSystemInfoProvider +
                    ",\"audioManagerRoomControl\":" + audioManagerRoomControl +
                    '}';
        }
    }

    /**
     * Same parsing as MainStreamer, read from the secondStreamer key.
     */
    public static class SecondStreamer extends ParameterBase {
        public Protocol protocol;

        public SecondStreamer(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        protected void parseFromJson() {
            // Without this call only protocol would be read and the shared audio fields would stay
            // at INVALID_VALUE.
            super.parseFromJson();
            if (jsonObject != null) {
                JSONObject protocolJson = jsonObject.optJSONObject("protocol");
                protocol = new Protocol(protocolJson);
            }
        }

        @Override
        public String toString() {
            // Unlike MainStreamer's output, this includes enableAutoVideoQuality, giving all 27
            // shared fields after protocol.
            return "{" +
                    "\"protocol\":" + protocol +
                    ",\"audioMode\":" + audioMode +
                    ",\"audioAdaptationType\":" + audioAdaptationType +
                    ",\"audioStreamType\":" + audioStreamType +
                    ",\"audioSamplerate\":" + audioSamplerate +
                    ",\"audioBufferSize\":" + audioBufferSize +
                    ",\"enableAudioBufferQos\":" + enableAudioBufferQos +
                    ",\"forceDumpAudioData\":" + forceDumpAudioData +
                    ",\"dumpAudio\":" + dumpAudio +
                    ",\"uploadNormalLog\":" + uploadNormalLog +
                    ",\"viewerIsCnc\":" + viewerIsCnc +
                    ",\"audioNSMode\":" + audioNSMode +
                    ",\"enableAEC\":" + enableAEC +
                    ",\"enableSongScoreAEC\":" + enableSongScoreAEC +
                    ",\"enableAGC\":" + enableAGC +
                    ",\"audioAECMode\":" + audioAECMode +
                    ",\"audioPlayerAdaptationType\":" + audioPlayerAdaptationType +
                    ",\"enableAutoVideoQuality\":" + enableAutoVideoQuality +
                    ",\"enableVolumeLoudnessGain\":" + enableVolumeLoudnessGain +
                    ",\"enableChatHandlerThread\":" + enableChatHandlerThread +
                    ",\"enableBluetoothRecord\":" + enableBluetoothRecord +
                    ",\"enableBluetoothRecordAudioMode\":" + enableBluetoothRecordAudioMode +
                    ",\"enableAudioLoopbackAEC\":" + enableAudioLoopbackAEC +
                    ",\"global3AEnabled\":" + global3AEnabled +
                    ",\"enableNativeAccompanyPos\":" + enableNativeAccompanyPos +
                    ",\"forceZegoToZegoPlus\":" + forceZegoToZegoPlus +
                    ",\"enableSystemInfoProvider\":" + enableSystemInfoProvider +
                    ",\"audioManagerRoomControl\":" + audioManagerRoomControl +
                    '}';
        }
    }

    /**
     * Holds the 27 integer audio and runtime switches shared by chatroom, ktv and both streamers.
     * Flags are ints rather than booleans so they can hold a third state, INVALID_VALUE, meaning
     * the key was absent or not numeric.
     */
    public static class ParameterBase extends AMSBaseJson {
        /**
         * 音频的输入输出设备模式
         */
        public int audioMode;

        /**
         * 音频输入输出设备的自适应类型
         */
        public int audioAdaptationType;

        /**
         * 流使用的声音类型
         */
        public int audioStreamType;

        /**
         * 音频采样率
         */
        public int audioSamplerate;

        /**
         * 音频buffer大小
         */
        public int audioBufferSize;

        /**
         * 是否开音频Buffer Qos
         */
        public int enableAudioBufferQos;

        /**
         * 是否强制Dump音频
         */
        public int forceDumpAudioData;

        /**
         * 是否开启DUMP
         */
        public int dumpAudio;

        /**
         * 上传普通日志
         */
        public int uploadNormalLog;

        /**
         * 是否需要CNC代理
         */
        public int viewerIsCnc;

        /**
         * 音频降噪模式
         */
        public int audioNSMode;

        /**
         * 是否开启回音消除
         */
        public int enableAEC;

        /**
         * ktv歌曲评分的回音消除开关
         */
        public int enableSongScoreAEC;

        /**
         * 是否开启自动音量增益
         */
        public int enableAGC;

        /**
         * 回音消除算法模式
         */
        public int audioAECMode;

        /**
         * 播放器自适应类型
         */
        public int audioPlayerAdaptationType;


        /**
         * 视频画质自适应
         */
        public int enableAutoVideoQuality;

        /**
         * 是否开启音量响度增益
         */
        public int enableVolumeLoudnessGain;

        /**
         * 是否开启聊天处理线程
         */
        public int enableChatHandlerThread;

        /**
         * 是否开启蓝牙录制
         */
        public int enableBluetoothRecord;

        /**
         * 基于蓝牙录制的音频模式
         */
        public int enableBluetoothRecordAudioMode;

        /**
         * 回采数据的回音消除开关
         */
        public int enableAudioLoopbackAEC;

        /**
         * 3A全局开关
         */
        public int global3AEnabled;

        /**
         * 是否由native上报伴奏位置
         */
        public int enableNativeAccompanyPos;

        /**
         * 是否强制将zego切换为zegoplus
         */
        public int forceZegoToZegoPlus;

        /**
         * 是否打开system info provider
         */
        public int enableSystemInfoProvider;

        /**
         * 是否开启AudioManager的房间内控制
         */
        public int audioManagerRoomControl;

        /**
         * The only constructor; subclasses pass their sub-object, or null, straight through.
         */
        public ParameterBase(JSONObject jsonObject) {
            super(jsonObject);
        }

        /**
         * Resets every shared field to the unset marker on top of the base initialisation.
         */
        @Override
        protected void init() {
            super.init();
            // Uses the sentinel instead of Java's default 0. An object whose jsonObject is null
            // therefore reports every setting as unset.
            audioMode = INVALID_VALUE;
            audioAdaptationType = INVALID_VALUE;
            audioStreamType = INVALID_VALUE;
            audioSamplerate = INVALID_VALUE;
            audioBufferSize = INVALID_VALUE;
            enableAudioBufferQos = INVALID_VALUE;
            forceDumpAudioData = INVALID_VALUE;
            dumpAudio = INVALID_VALUE;
            uploadNormalLog = INVALID_VALUE;
            viewerIsCnc = INVALID_VALUE;
            audioNSMode = INVALID_VALUE;
            enableAEC = INVALID_VALUE;
            enableSongScoreAEC = INVALID_VALUE;
            enableAGC = INVALID_VALUE;
            audioAECMode = INVALID_VALUE;
            audioPlayerAdaptationType = INVALID_VALUE;
            enableAutoVideoQuality = INVALID_VALUE;
            enableVolumeLoudnessGain = INVALID_VALUE;
            enableChatHandlerThread = INVALID_VALUE;
            enableBluetoothRecord = INVALID_VALUE;
            enableBluetoothRecordAudioMode = INVALID_VALUE;
            enableAudioLoopbackAEC = INVALID_VALUE;
            global3AEnabled = INVALID_VALUE;
            enableNativeAccompanyPos = INVALID_VALUE;
            forceZegoToZegoPlus = INVALID_VALUE;
            enableSystemInfoProvider = INVALID_VALUE;
            audioManagerRoomControl = INVALID_VALUE;
        }

        /**
         * Overwrites all 27 fields when a source object exists, using the same fallback as init,
         * so a key missing from the JSON resets that field to -99.
         */
        @Override
        protected void parseFromJson() {
            if (jsonObject != null) {
                // Example: {"audioMode":3,"enableAEC":1} gives audioMode 3 and enableAEC 1, and
                // each of the other 25 fields reads -99. A configured value of exactly -99 reads
                // the same as an absent key.
                audioMode = jsonObject.optInt("audioMode", INVALID_VALUE);
                audioAdaptationType = jsonObject.optInt("audioAdaptationType", INVALID_VALUE);
                audioStreamType = jsonObject.optInt("audioStreamType", INVALID_VALUE);
                audioSamplerate = jsonObject.optInt("audioSamplerate", INVALID_VALUE);
                audioBufferSize = jsonObject.optInt("audioBufferSize", INVALID_VALUE);
                enableAudioBufferQos = jsonObject.optInt("enableAudioBufferQos", INVALID_VALUE);
                forceDumpAudioData = jsonObject.optInt("forceDumpAudioData", INVALID_VALUE);
                dumpAudio = jsonObject.optInt("dumpAudio", INVALID_VALUE);
                uploadNormalLog = jsonObject.optInt("uploadNormalLog", INVALID_VALUE);
                viewerIsCnc = jsonObject.optInt("viewerIsCnc", INVALID_VALUE);
                audioNSMode = jsonObject.optInt("audioNSMode", INVALID_VALUE);
                enableAEC = jsonObject.optInt("enableAEC", INVALID_VALUE);
                enableSongScoreAEC = jsonObject.optInt("enableSongScoreAEC", INVALID_VALUE);
                enableAGC = jsonObject.optInt("enableAGC", INVALID_VALUE);
                audioAECMode = jsonObject.optInt("audioAECMode", INVALID_VALUE);
                audioPlayerAdaptationType = jsonObject.optInt("audioPlayerAdaptationType", INVALID_VALUE);
                enableAutoVideoQuality = jsonObject.optInt("enableAutoVideoQuality", INVALID_VALUE);
                enableVolumeLoudnessGain = jsonObject.optInt("enableVolumeLoudnessGain", INVALID_VALUE);
                enableChatHandlerThread = jsonObject.optInt("enableChatHandlerThread", INVALID_VALUE);
                enableBluetoothRecord = jsonObject.optInt("enableBluetoothRecord", INVALID_VALUE);
                enableBluetoothRecordAudioMode = jsonObject.optInt("enableBluetoothRecordAudioMode", INVALID_VALUE);
                enableAudioLoopbackAEC = jsonObject.optInt("enableAudioLoopbackAEC", INVALID_VALUE);
                global3AEnabled = jsonObject.optInt("global3AEnabled", INVALID_VALUE);
                enableNativeAccompanyPos = jsonObject.optInt("enableNativeAccompanyPos", INVALID_VALUE);
                forceZegoToZegoPlus = jsonObject.optInt("forceZegoToZegoPlus", INVALID_VALUE);
                enableSystemInfoProvider = jsonObject.optInt("enableSystemInfoProvider", INVALID_VALUE);
                audioManagerRoomControl = jsonObject.optInt("audioManagerRoomControl", INVALID_VALUE);
            }
        }
    }

    /**
     * Holds one video settings block per streaming protocol and resolves a protocol name to the
     * matching block.
     */
    public static class Protocol extends AMSBaseJson {
        public Zorro zorro;
        public Zego zego;
        public Kax kax;

        public Protocol(JSONObject jsonObject) {
            super(jsonObject);
        }

        /**
         * Builds all three protocol blocks together when a source object exists, or none at all.
         */
        @Override
        protected void parseFromJson() {
            if (jsonObject != null) {
                // Each child is constructed even when its key is missing. Only children whose JSON
                // object is present carry parsed values; the others keep INVALID_VALUE from init.
                JSONObject zorroJson = jsonObject.optJSONObject("zorro");
                zorro = new Zorro(zorroJson);

                JSONObject zegoJson = jsonObject.optJSONObject("zego");
                zego = new Zego(zegoJson);


                JSONObject kaxJson = jsonObject.optJSONObject("kax");
                kax = new Kax(kaxJson);
            }
        }

        /**
         * Matches names exactly and case-sensitively. "zego" and "zegoplus" share the zego block,
         * so there is no separate zegoplus configuration. Any other name returns null. A known
         * name can also return null when this Protocol was built from null. Example: "zegoplus"
         * returns zego, while "Zego" returns null.
         */
        public ProtocolParameter getProtocolParameter(String protocolName) {
            // A null protocolName throws NullPointerException, because Java's switch on a null
            // String does so.
            switch (protocolName) {
                case "zorro":
                    return zorro;
                case "zego":
                case "zegoplus":
                    return zego;
                case "kax":
                    return kax;
            }
            // Reached only for names that match no case above.
            return null;
        }

        @Override
        public String toString() {
            // Prints the three blocks through their own toString; null blocks appear as null.
            return "{" +
                    "\"zorro\":" + zorro +
                    ",\"zego\":" + zego +
                    ",\"kax\":" + kax +
                    '}';
        }
    }

    /**
     * Adds only a toString to ProtocolParameter. Zego and Kax are the same apart from the class
     * name and the key they are read from.
     */
    public static class Zorro extends ProtocolParameter {
        public Zorro(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public String toString() {
            return "{" +
                    "\"vidEncBitrateMode\":" + vidEncBitrateMode +
                    ",\"vidEncStrategy\":" + vidEncStrategy +
                    ",\"vidEncMode\":" + vidEncMode +
                    ",\"vidEncDataSource\":" + vidEncDataSource +
                    ",\"vidSoftEncDataSource\":" + vidSoftEncDataSource +
                    ",\"videoDec\":" + videoDec +
                    ",\"forceGenKeyFrame\":" + forceGenKeyFrame +
                    ",\"supportedControlBitrate\":" + supportedControlBitrate +
                    '}';
        }
    }

    /**
     * Returned by getProtocolParameter for both "zego" and "zegoplus".
     */
    public static class Zego extends ProtocolParameter {
        public Zego(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public String toString() {
            return "{" +
                    "\"vidEncBitrateMode\":" + vidEncBitrateMode +
                    ",\"vidEncStrategy\":" + vidEncStrategy +
                    ",\"vidEncMode\":" + vidEncMode +
                    ",\"vidEncDataSource\":" + vidEncDataSource +
                    ",\"vidSoftEncDataSource\":" + vidSoftEncDataSource +
                    ",\"videoDec\":" + videoDec +
                    ",\"forceGenKeyFrame\":" + forceGenKeyFrame +
                    ",\"supportedControlBitrate\":" + supportedControlBitrate +
                    '}';
        }
    }

    /**
     * Read from the kax key and printed with the same eight fields as Zorro.
     */
    public static class Kax extends ProtocolParameter {
        public Kax(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public String toString() {
            return "{" +
                    "\"vidEncBitrateMode\":" + vidEncBitrateMode +
                    ",\"vidEncStrategy\":" + vidEncStrategy +
                    ",\"vidEncMode\":" + vidEncMode +
                    ",\"vidEncDataSource\":" + vidEncDataSource +
                    ",\"vidSoftEncDataSource\":" + vidSoftEncDataSource +
                    ",\"videoDec\":" + videoDec +
                    ",\"forceGenKeyFrame\":" + forceGenKeyFrame +
                    ",\"supportedControlBitrate\":" + supportedControlBitrate +
                    '}';
        }
    }

    /**
     * Holds eight integer video encode and decode settings per protocol, using the same -99 unset
     * convention as ParameterBase. getProtocolParameter returns this type, so callers read these
     * fields without knowing the concrete protocol class.
     */
    public static class ProtocolParameter extends AMSBaseJson {
        /**
         * 推流码率模式
         */
        public int vidEncBitrateMode;

        /**
         * 视频质量优先还是流畅优先
         */
        public int vidEncStrategy;

        /**
         * 视频编码模式
         */
        public int vidEncMode;

        /**
         * 视频硬编码数据类型
         */
        public int vidEncDataSource;

        /**
         * 视频软编码数据类型
         */
        public int vidSoftEncDataSource;

        /**
         * 视频硬解码模式
         */
        public int videoDec;

        /**
         * 强制生成关键帧
         */
        public int forceGenKeyFrame;

        /**
         * 是否支持码率控制
         */
        public int supportedControlBitrate;

        /**
         * Receives the protocol's sub-object, or null when Protocol found no object under that
         * key.
         */
        public ProtocolParameter(JSONObject jsonObject) {
            super(jsonObject);
        }

        /**
         * Sets the sentinel on top of the base initialisation so that a null jsonObject leaves all
         * eight fields unset rather than 0.
         */
        @Override
        protected void init() {
            super.init();
            vidEncBitrateMode = INVALID_VALUE;
            vidEncStrategy = INVALID_VALUE;
            vidEncMode = INVALID_VALUE;
            vidEncDataSource = INVALID_VALUE;
            vidSoftEncDataSource = INVALID_VALUE;
            videoDec = INVALID_VALUE;
            forceGenKeyFrame = INVALID_VALUE;
            supportedControlBitrate = INVALID_VALUE;
        }

        /**
         * Overwrites all eight fields when a source object exists; a missing or non-numeric key
         * falls back to -99.
         */
        @Override
        protected void parseFromJson() {
            if (jsonObject != null) {
                // Example: {"vidEncMode":1} gives vidEncMode 1 and leaves the other seven fields
                // at -99.
                vidEncBitrateMode = jsonObject.optInt("vidEncBitrateMode", INVALID_VALUE);
                vidEncStrategy = jsonObject.optInt("vidEncStrategy", INVALID_VALUE);
                vidEncMode = jsonObject.optInt("vidEncMode", INVALID_VALUE);
                vidEncDataSource = jsonObject.optInt("vidEncDataSource", INVALID_VALUE);
                vidSoftEncDataSource = jsonObject.optInt("vidSoftEncDataSource", INVALID_VALUE);
                videoDec = jsonObject.optInt("videoDec", INVALID_VALUE);
                forceGenKeyFrame = jsonObject.optInt("forceGenKeyFrame", INVALID_VALUE);
                supportedControlBitrate = jsonObject.optInt("supportedControlBitrate", INVALID_VALUE);
            }
        }
    }
}
