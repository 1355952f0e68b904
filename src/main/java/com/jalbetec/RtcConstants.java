/*
 * Groups the constants that the real-time audio and video streaming code shares: role and scenario
 * codes, codec and encoder choices, event and callback codes, and default sizes, bitrates, frame
 * rates, volumes and timeouts. Each nested annotation type acts as a namespace for one family of
 * codes. Its fields are implicitly public static final, so callers write names such as
 * RtcConstants.Role.MAIN_STREAMER. Every value is a compile-time constant, so javac copies it into
 * each caller, and changing one takes effect only after every reader is recompiled. Many families
 * keep a sentinel such as -1, -2, -99 or 0 for unset or unknown, and a few use powers of two that
 * can be combined with bitwise OR.
 */
package com.jalbetec;

import android.media.AudioManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * With SOURCE retention, any use of RtcConstants as an annotation is dropped at compile time. Its
 * nested types and constant fields stay reachable at run time as ordinary static finals.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface RtcConstants {

    /**
     * Five roles are numbered 0 to 4. They are plain ints, and nothing in this type rejects an
     * out-of-range number passed where a role is expected.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Role {
        int MAIN_STREAMER = 0;
        int SECONDARY_STREAMER = 1;
        int CDN_VIEWER = 2;
        int RTC_VIEWER = 3;
        int RTN_VIEWER = 4;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface AccompanyState {
        /**
         * Numbering starts at 1, so 0 matches no accompaniment state and can be told apart from
         * every real one.
         */
        int ACCOMPANY_STATE_START = 1;
        int ACCOMPANY_STATE_PAUSE = 2;
        int ACCOMPANY_STATE_RESUME = 3;
        int ACCOMPANY_STATE_STOP = 4;
        int ACCOMPANY_STATE_FINISH = 5;
        int ACCOMPANY_STATE_UNKNOW = 6;
        int ACCOMPANY_STATE_ERROR = 7;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface CameraState {
        int CAMERA_CLOSE = 0;
        int CAMERA_OPEN = 1;
        int CAMERA_FAIL = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface VideoCodecID {
        /**
         * UNKNOWN is -1 here and in VideoDec, below the valid codes that start at 0.
         */
        int VIDEO_CODEC_H264 = 0;
        int VIDEO_CODEC_HEVC = 1;
        int VIDEO_CODEC_UNKNOWN = -1;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface VideoDec{
        int VIDEO_DEC_HARDWARE = 0;
        int VIDEO_DEC_FFMPEG_H264 = 1;
        int VIDEO_DEC_OPENH264 = 2;
        int VIDEO_DEC_UNKNOWN = -1;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface VideoEncStrategy {
        int HARDWARE_ENCODE = 0;
        int SOFTWARE_ENCODE = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface VideoEncBitrateMode {
        int BITRATE_MODE_VBR = 0;
        int BITRATE_MODE_CBR = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface VideoEncMode {
        int VIDEO_ENC_MODE_QUALITY = 0;
        int VIDEO_ENC_MODE_PERFORMANCE = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface VideoAbrMode {
        int VIDEO_ABR_MODE_DYNAMIC = 0;
        int VIDEO_ABR_MODE_OLD = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface AudioCodec {
        int AUDIO_CODEC_LCAAC = 0;
        int AUDIO_CODEC_ISAC = 1;
        int AUDIO_CODEC_HEAAC = 2;
        int AUDIO_CODEC_OPUS = 3;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface Scenario {
        /**
         * Eight scenarios are numbered 0 to 7 with no gaps.
         */
        int SCENARIO_CHATROOM = 0;
        int SCENARIO_LIVE = 1;
        int SCENARIO_VOCAL_CHALLENGE = 2;
        int SCENARIO_RT_KTV = 3;
        int SCENARIO_GAME_GANG_UP = 4;
        int SCENARIO_VIDEO_CHAT= 5;
        int SCENARIO_GAME_RANGE_AUDIO= 6;
        int SCENARIO_KTV = 7;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface PlayAccompanyScenario {
        /**
         * NOT_SET is 0 here and in ChatRoomSubMode, so an int field left at Java's default value
         * already reads as unset.
         */
        int NOT_SET = 0;
        int BACKGROUND = 1;
        int SINGING = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface LiveScenario {
        int CONNECT = 0;
        int PK = 1;
        int LIVE_HOUSE = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface ChatRoomSubMode {
        int NOT_SET = 0;
        int KTV_WITH_HOST = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface RenderViewType {
        int SURFACE = 0;
        int TEXTURE = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface StreamEngineType {
        /**
         * These are String constants. A name built at run time must be compared with equals,
         * because == only holds for the same object. The value "3T" mixes a digit and a capital
         * letter, so a case-sensitive match has to use it exactly.
         */
        String STREAM_ENGINE_KAX = "kax";
        String STREAM_ENGINE_ZEGO = "zego";
        String STREAM_ENGINE_ZEGOPLUS = "zegoplus";
        String STREAM_ENGINE_TTT = "3T";
        String STREAM_ENGINE_BIGO = "bigo";
        String STREAM_ENGINE_ZORRO = "zorro";
        String STREAM_ENGINE_UNKNOWN = "unknown";
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface KeyAppIdInfo {
        /**
         * Two of these values have the same text as two StreamEngineType values, so a string from
         * one group can equal a string from the other.
         */
        String APP_ID_ZEGO = "zego";
        String APP_ID_ZEGOPLUS = "zegoplus";
        String APP_ID_ZORRO_LIVE = "zorro_live";
        String APP_ID_ZORRO_CHAT = "zorro_chat";
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface Publish {
        /**
         * Publish codes run from 10001 to 10006 and Watch codes from 20001 to 20006. Because the
         * ranges do not overlap, STREAM_TIMEOUT_REPORT is 10005 here and 20005 in Watch, and the
         * two never compare equal.
         */
        int CONNECTING = 10001;
        int CONNECTED = 10002;
        int RECONNECTING = 10003;
        int RECONNECTED = 10004;
        int STREAM_TIMEOUT_REPORT = 10005;
        int FORCE_CLOSED = 10006;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface Watch {
        int AUDIO_START = 20001;
        int VIDEO_START = 20002;
        int VIDEO_BUFFERING_START = 20003;
        int VIDEO_BUFFERING_END = 20004;
        int STREAM_TIMEOUT_REPORT = 20005;
        int RESTORE_FROM_FLOAT_WINDOW = 20006;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface EnableConnect {
        int ANCHOR_VERSION_NO_SUPPORT = 0;
        int ANCHOR_BANNED = 1;
        int SUPPORT = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface AudioMode {
        /**
         * NOT_SET is -99, far outside the 0 to 4 mode codes, so it cannot be mistaken for a real
         * mode. AudioNSMode and AMSAudioAdaptationType use the same -99 sentinel.
         */
        int NOT_SET = -99;
        int AUDIO_MODE_COMMUNICATION = 0;
        int AUDIO_MODE_MEDIA = 1;
        int AUDIO_MODE_CALL = 2;
        int AUDIO_MODE_COMMUNICATION2 = 3;
        int AUDIO_MODE_GENERAL = 4;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface AudioManagerRoomControl {
        /**
         * ENTER_AND_EXIT_ROOM (0x03) is the OR of ENTER_ROOM (0x01) and EXIT_ROOM (0x02). A test
         * such as (v & ENTER_ROOM) != 0 is true both for ENTER_ROOM and for ENTER_AND_EXIT_ROOM.
         */
        int ENTER_ROOM = 0x01;
        int EXIT_ROOM = 0x02;
        int ENTER_AND_EXIT_ROOM = 0x03;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface VideoEncodeDataSource {
        int ENCODE_DATA_SOURCE_YUV = 0;
        int ENCODE_DATA_SOURCE_SURFACE = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface VideoEncoderManufacturer {
        /**
         * INVALID is -1 and no value 1 is defined, so the valid codes are 0, 2 and 3 rather than a
         * continuous range.
         */
        int ENCODER_INVALID = -1;
        int ENCODER_MEDIACODEC = 0;
        int ENCODER_TEN264 = 2;
        int ENCODER_OPEN264 = 3;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface VideoCodecName {
        String CODEC_WZ264 = "libwz264";
        String CODEC_TEN264 = "h264_tsc";
        String CODEC_OPEN264 = "openh264";
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface Audio3AEngine {
        /**
         * This group shares the values 0 and 2 with AMSAudioEngineType. Only this group has -1 for
         * not set, and only the other defines 1, so a value from one group is not always valid in
         * the other.
         */
        int AUDIO_ENGINE_NOT_SET = -1;
        int AUDIO_ENGINE_WEBRTC = 0;
        int AUDIO_ENGINE_ZEGO = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface TranscodeMode {
        int FORCE_TRANSCODE = 0;
        int FORCE_RAW = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface ConnectMode {
        /**
         * NONE is -1, below the real modes, which run without gaps from 0 (MULTI) to 5.
         */
        int CONNECT_MODE_NONE = -1;
        int CONNECT_MODE_MULTI = 0;
        int CONNECT_MODE_SPLIT = 1;
        int CONNECT_MODE_MULTI_6 = 2;
        int CONNECT_MODE_MULTI_9 = 3;
        int CONNECT_MODE_MULTI_12 = 4;
        int CONNECT_MODE_MULTI_1V1 = 5;  //双人语音PK
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface ConnectTypeSwitch {
        /**
         * Besides 0, the six codes cover each ordered pair of the three states NONE, AUDIO and
         * VIDEO exactly once. For example, 3 is AUDIO to VIDEO and 6 is its reverse, VIDEO to
         * AUDIO.
         */
        int CONNECT_TYPE_SWITCH_KEEP_UNCHANGED = 0; //连麦类型保持不变
        int CONNECT_TYPE_SWITCH_NONE_TO_VIDEO = 1;  //纯语音变拍摄
        int CONNECT_TYPE_SWITCH_NONE_TO_AUDIO = 2;  //纯语音变语音
        int CONNECT_TYPE_SWITCH_AUDIO_TO_VIDEO = 3; //语音变拍摄
        int CONNECT_TYPE_SWITCH_VIDEO_TO_NONE = 4;  //拍摄变成纯语音
        int CONNECT_TYPE_SWITCH_AUDIO_TO_NONE = 5;  //语音变纯语音
        int CONNECT_TYPE_SWITCH_VIDEO_TO_AUDIO = 6; //拍摄变成语音
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface AST {
        int AST_NONE = 0;
        int AST_GENERIC = 1;
        int AST_CAMCORDER = 2;
        int AST_VOICE_RECOGNITION = 3;
        int AST_VOICE_COMMUNICATION = 4;
        int AST_UNPROCESSED = 5;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface AmsSystemAudioInfo {
        int DEFAULT_SAMPLERATE = 44100;
        /**
         * AudioManager.STREAM_MUSIC is itself a compile-time constant in the Android SDK, so this
         * field is inlined like the literal values around it.
         */
        int DEFAULT_STREAMTYPE = AudioManager.STREAM_MUSIC;
        int DEFAULT_RECORDCHANNELCOUNT = 1;
        int DEFAULT_BUFFERSIZE = 1024;
        boolean DEFAULT_ISNEEDRESAMPLE = false;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface QosType {
        String QOS_AUDIO_LEVEL = "audio_level";
        String QOS_AUDIO_REMOTE = "audio_remote";
        String QOS_AUDIO_LOCAL = "audio_local";
        String QOS_VIDEO_REMOTE = "video_remote";
        String QOS_VIDEO_LOCAL = "video_local";
        String QOS_VIDEO_E2E_DELAY = "video_e2e_delay";
    }

    @interface VideoQuality {
        int ORIGIN = 0;
        int SD360 = 1;
        int HD540 = 2;
        int HD720 = 3;
        int AUTO = 4;
        /**
         * MaxQuality is 5, one above AUTO. The fixed qualities between ORIGIN and AUTO rise from
         * SD360 (1) to HD720 (3).
         */
        int MaxQuality = 5;
    }

    @interface PublishChannelIndex {
        int MAIN = 0;
        int AUX = 1;
    }

    @interface PlayStreamDelay {
        int low = 0;
        int normal = 1;
        int high = 2;
    }

    @interface AudioNSMode {
        int NOT_SET = -99;
        int LOW = 0;
        int MEDIUM = 1;
        int HIGH = 2;
        int AI = 3;
        int AI_BALANCED = 4;
    }

    @interface AudioAECMode {
        int AGGRESIVE = 0;
        int MEDIUM = 1;
        int SOFT = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface AMSDebugRemoteType {
        /**
         * Nine debug command types are numbered 0 to 8 with no gaps.
         */
        int SWITCH_AUDIO_ENGINE = 0;
        int SWITCH_MEDIA_TRANSPORT_PROTO = 1;
        int SWITCH_SIGNAL_PROTO = 2;
        int UPLOAD_NORMAL_LOG = 3;
        int UPLOAD_MEDIA_LOG = 4;
        int UPLOAD_AUDIO_DATA = 5;
        int CUSTOM_COMMAND = 6;
        int GET_CONFIG = 7;
        int MESSAGE_RESPONSE = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface AMSDebugGetUserInfo {
        int DISABLE = 0;
        int ENABLE = 1;
        int GET = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface AMSAudioEngineType {
        int AUDIO_ENGINE_WEBRTC = 0;
        int AUDIO_ENGINE_XAUDIO = 1;
        int AUDIO_ENGINE_ZEGO = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface AMSMediaTransportProto {
        int MEDIA_TRANSPORT_PROTO_UDP = 0;
        int MEDIA_TRANSPORT_PROTO_TCP = 1;
        int MEDIA_TRANSPORT_PROTO_UDP_TCP = 2;
        int MEDIA_TRANSPORT_PROTO_SSL_TCP = 3;
        int MEDIA_TRANSPORT_PROTO_UDP_SSL_TCP = 4;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface AMSSignalProto {
        int SIGNAL_PROTO_XMPP = 0;
        int SIGNAL_PROTO_MQTT = 1;
        int SIGNAL_PROTO_QUIC = 2;
        int SIGNAL_PROTO_QUICO = 3;
        int SIGNAL_PROTO_ZMQTT = 4;
        int SIGNAL_PROTO_ZQUIC = 5;
        int IGNAL_PROTO_ZQUICO = 6;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface SignalEvent {
        /**
         * Signal events sit in the 100 to 106 range, apart from the Publish (10001 and up) and
         * Watch (20001 and up) ranges.
         */
        int LOGIN_ROOM_START = 100;
        int LOGIN_ROOM_SUCCESS = 101;
        int LOGIN_ROOM_FAIL = 102;
        int LEAVE_ROOM = 103;
        int RECONNECTING = 104;
        int RECONNECTED = 105;
        int DISCONNECTED = 106;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface AMSConfigAudioAdaptationType {
        /**
         * The codes 101 and 102 lie outside the 0 to 2 range of AMSAudioAdaptationType, so a value
         * from one group never equals a value from the other.
         */
        int RECORD_JAVA_PLAY_OPENSL = 101;
        int RECORD_OPENSL_PLAY_JAVA = 102;
    }

    /* init state */
    @Retention(RetentionPolicy.SOURCE)
    @interface InitializationState {
        /**
         * NOT_STARTED is 0, which is also the default value of an int field that was never
         * assigned.
         */
        int NOT_STARTED = 0;
        int IN_PROGRESS = 1;
        int SUCCESS = 2;
        int FAILED = 3;
    }

    /**
     * These are the only two constants with explicit public static final modifiers, which change
     * nothing in an interface-style type. Success is 0, as is KTV_STATUS_AUDIO_ENGINE_SUCCESS at
     * the end, and the error code is negative.
     */
    public final static int CLOUD_GAME_STATE_CODE_SUCCESS = 0;
    public final static int CLOUD_GAME_STATE_MS_INIT_ERROR = -1;

    @Retention(RetentionPolicy.SOURCE)
    @interface AMSGameMode {
        /**
         * Modes start at 1, so 0 is not a game mode.
         */
        int GAME_MODE_HOSTS_GAME = 1;
        int GAME_MODE_SHOW_GAME = 2;
        int GAME_MODE_MALL_GAME = 3;
        int GAME_MODE_CLOUD_GAME = 4;
        int GAME_MODE_MATCHIN_GAME = 5;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface ViewerWindowMode {
        int FULL_WINDOW = 0;
        int FLOAT_WINDOW = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface AMSAudioAdaptationType {
        int NOT_SET = -99;
        int OPENSL = 0;
        int AAUDIO = 1;
        int JAVA = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface VideoMixStreamViewMode {
        int FULL = 0;
        int PART = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface CodecSupportState {
        /**
         * UNKNOWN is 2 here but -1 in HighResolutionSupportState, so the same state has different
         * values in the two groups. NONSUPPORT 0 and SUPPORT 1 agree.
         */
        int NONSUPPORT = 0;
        int SUPPORT = 1;
        int UNKNOWN = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface ZegoRoomPrefix {
        String CHILLA = "chill";
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface HighResolutionSupportState {
        int UNKNOWN = -1;
        int NONSUPPORT = 0;
        int SUPPORT = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface UseDefaultResolutionSDState {
        /**
         * UNKNOWN (-1) is kept apart from NOT_SET (0), so an unread state and an explicit "not
         * set" are not mixed up.
         */
        int UNKNOWN = -1;
        int NOT_SET = 0;
        int USE_DEFAULT_SD = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface LiveScenarioStatus {
        /**
         * Seven statuses are numbered 0 to 6, with 0 for unknown.
         */
        int UNKNOWN = 0;
        int SINGLE_STREAMER = 1;
        int PK = 2;
        int MULTI_CONNECT = 3;
        int SPLIT_CONNECT = 4;
        int MULTI_GRID = 5;
        int MULTI_PK = 6;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface AMSAudioBitrate {
        /**
         * Each value equals its rate in kbps, so AUDIO_BITRATE_48Kbps is 48 and can be used as a
         * kbps number directly. -1 marks an invalid rate.
         */
        int AUDIO_BITRATE_INVALID = -1;
        int AUDIO_BITRATE_16Kbps = 16;
        int AUDIO_BITRATE_32Kbps = 32;
        int AUDIO_BITRATE_48Kbps = 48;
        int AUDIO_BITRATE_64Kbps = 64;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface AMSAudioMixSelect {
        /**
         * The group has two sentinels, INVALID (-1) and NOT_SET (-2), both below DISABLE (0) and
         * ENABLE (1). An explicit choice is therefore any value of 0 or more.
         */
        int AUDIO_MIX_SELECT_INVALID = -1;
        int AUDIO_MIX_SELECT_DISABLE = 0;
        int AUDIO_MIX_SELECT_ENABLE = 1;
        int AUDIO_MIX_SELECT_NOT_SET = -2;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface KaxStreamerForceElectProto {
        /**
         * UDP, TCP and WS are 1, 2 and 4, distinct powers of two with 3 unused, so they can be
         * ORed (UDP | TCP = 3) and each bit tested alone. NOT_SET is 0 and has no bits set.
         */
        int NOT_SET = 0;
        int UDP = 1;
        int TCP = 2;
        int WS = 4;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface SwitchConfig {
        /**
         * NOT_SET (-1) is a third state beside OFF (0) and ON (1). Only the values matter, not the
         * order in which they are declared.
         */
        int NOT_SET = -1;
        int ON = 1;
        int OFF = 0;
    }

    @interface AMSAudioRoute {
        int SPEAKER = 0;
        int HEADPHONE = 1;
    }

    @interface AMSRTKtvSwitchRole {
        int DISABLE = 0;
        int ENABLE = 1;
    }

    @interface AMSStreamType {
        int LIVE = 0;
        int KTV = 1;
    }

    @interface AMSHeadsetType {
        int HEADSET_UNKNOWN = 0;
        int HEADSET_WIRED = 1;
        int HEADSET_BLUETOOTH = 2;
    }

    @interface PeerCallbackName {
        /**
         * Callback indexes run from 0 to 41 without gaps, 42 in all, so an array of length 42 can
         * be indexed directly by them. A callback added after onVideoSizeChangedTo would take 42.
         */
        int onLiveStart = 0;
        int onLiveStop = 1;
        int onBadQos = 2;
        int onStreamerConnected = 3;
        int onStreamerDisconnected = 4;
        int onAllOtherStreamerDisconnected = 5;
        int onFirstRemoteAudioFrameReceived = 6;
        int onFirstRemoteVideoFrameReceived = 7;
        int onFirstRemoteVideoFrameRendered = 8;
        int onError = 9;
        int onBroadcastMessageReceived = 10;
        int onAccompanyStop = 11;
        int onStreamEngineStop = 12;
        int onStreamerInfoReceivedFromMainStreamer = 13;
        int onVideoEncodingParameterSet = 14;
        int onVideoKeyFrameRequest = 15;
        int onStreamerStatus = 16;
        int onPeerStreamerAccompanyPlaying = 17;
        int onPeerStreamerAccompanyPause = 18;
        int onPeerStreamerAccompanyStop = 19;
        int onUserSpeakingIndication = 20;
        int onTokenPrivilegeWillExpire = 21;
        int onUserRoleChanged = 22;
        int onRemoteAudioQuality = 23;
        int onLocalAudioQuality = 24;
        int onRemoteVideoQuality = 25;
        int onLocalVideoQuality = 26;
        int onHeadphonePlugIn = 27;
        int onRecvMediaSideInfo = 28;
        int onAudioScore = 29;
        int onAudioPitchUpdate = 30;
        int onSlotInfoUpdated = 31;
        int onAudioRouteChange = 32;
        int onMultiRoomStreamerConnected = 33;
        int onMultiRoomStreamerDisconnected = 34;
        int onRoomStreamEvent = 35;
        int onRoomSignalEvent = 36;
        int onVideoPlayEnd = 37;
        int onVideoPlayError = 38;
        int onPeerMixedAudioVolume = 39;
        int onPeerMixedSlotInfo = 40;
        int onVideoSizeChangedTo = 41;
    }

    String WZ_LICENSE = "YOUR_WZ_LICENSE";

    /**
     * KTV video is square: 352×352 by default and 544×544 in HD. The bitrate rises from 560 to 840
     * kbps, a factor of 1.5.
     */
    int DEFAULT_KTV_VIDEO_WIDTH = 352;
    int DEFAULT_KTV_VIDEO_HEIGHT = 352;
    int DEFAULT_KTV_HD_VIDEO_WIDTH = 544;
    int DEFAULT_KTV_HD_VIDEO_HEIGHT = 544;
    int DEFAULT_KTV_VIDEO_BITRATE_KBPS = 560;
    int DEFAULT_KTV_HD_VIDEO_BITRATE_KBPS = 840;
    int DEFAULT_KTV_AUDIO_BITRATE_KBPS    = 48;

    int DEFAULT_AUDIO_ENCODE_CHANNEL = 1;
    /**
     * KAX peers get 120 s, twice the 60 s general reconnect timeout.
     */
    int RECONNECT_TIMEOUT_TIME_SEC = 60;
    int KAX_PEER_RECONNECT_TIMEOUT_TIME_SEC = 120;
    /**
     * The cloud game default is portrait, 1080 wide by 1920 tall, at 24 fps and 2800 kbps.
     */
    int DEFAULT_CLOUD_GAME_VIDEO_WIDTH= 1080;
    int DEFAULT_CLOUD_GAME_VIDEO_HEIGHT= 1920;
    int DEFAULT_CLOUD_GAME_VIDEO_FPS = 24;
    int DEFAULT_CLOUD_GAME_VIDEO_VIDEO_BITRATEKBPS = 2800;
    double DEFAULT_VOLUME_DB = -14.57;

    /**
     * Because these booleans are compile-time constants, javac can drop the unused branch of an if
     * on one of them in callers. Flipping a value takes effect only after those callers are
     * recompiled.
     */
    boolean KTV_AUDIO_RECORD_RECORD_LEGACY_FLOW = false;
    boolean ENABLE_BLUETOOTH_AUDIO_MODE = true;
    boolean ENABLE_NEW_BLUETOOTH_RECORD_V2 = true;

    /**
     * The three flags are 0x01, 0x02 and 0x04. Enabling all three gives 0x07, and (mask &
     * AMS_AGC_GLOBAL_ENABLE) != 0 tests one of them alone.
     */
    int AMS_AEC_GLOBAL_ENABLE = 0x01;
    int AMS_AGC_GLOBAL_ENABLE = 0x01 << 1;
    int AMS_ANS_GLOBAL_ENABLE = 0x01 << 2;

    // -1 means currently no face caught.
    // -2 means this streamer is actually not going to send face data.
    int FACE_NUM_INVALID_VALUE = -2;
    /**
     * This -1 is distinct from the -2 face-count sentinel above.
     */
    int QOS_INVALID_VALUE = -1;

    int SECONDARY_STREAMER_VIDEO_WIDTH= 176;
    int SECONDARY_STREAMER_VIDEO_HEIGHT= 320;
    int SECONDARY_STREAMER_BITRATE_KBPS= 350;

    /**
     * 3 * 1000 is 3000 ms for video and 5 * 1000 is 5000 ms for audio.
     */
    int VIDEO_MAX_DELAY_MS = 3 * 1000;
    int AUDIO_MAX_DELAY_MS = 5 * 1000;
    /**
     * 2 * 60 * 1000 is 120000 ms, four times the 30000 ms solo interval below.
     */
    int AUDIO_DUMP_TOTAL_DURATION_MS = 2 * 60 * 1000; // 2 minutes
    int AUDIO_DUMP_SOLO_RT_KTV_INTERVAL_MS = 30 * 1000; // 30 seconds
    // Pulled: audio dumped after mixed with persudo RemoteAudioTracks
    int DUMP_PCM_BM_PUSHED = 1;
    int DUMP_PCM_BM_PULLED = 1 << 1;

    /**
     * Together with PUSHED (1) and PULLED (2), the dump flags are 1, 2, 4 and 8. All four together
     * give 15, and each can be tested with a bitwise AND.
     */
    int DUMP_PCM_BM_REFERENCE = 1 << 2;
    int DUMP_PCM_BM_APM_PROCESSED= 1 << 3;

    /**
     * 5 * 60 * 1000 is 300000 ms.
     */
    int TO_SINGLE_STREAMER_ENGINE_TIMEOUT_MS = 5 * 60 * 1000; // 5 minutes
    int DEFAULT_VIDEO_CAPTURE_WIDTH= 720;
    int DEFAULT_VIDEO_CAPTURE_HEIGHT= 1280;
    int CAMERA_MAX_FRAME_RATE = 20;

    /**
     * The default encoded size, 352×640, is smaller than the 720×1280 capture size above.
     */
    int DEFAULT_VIDEO_WIDTH= 352;
    int DEFAULT_VIDEO_HEIGHT= 640;
    int DEFAULT_VIDEO_BITRATEKBPS= 800;
    /**
     * Against the 800 kbps default, bounds of 30% and 100% would give a range of 240 to 800 kbps.
     */
    int DEFAULT_VIDEO_BITRATEMINPERCENT= 30;
    int DEFAULT_VIDEO_BITRATEMAXPERCENT = 100;
    int KTV_DEFAULT_VOLMUE_VOICE = 70;
    int KTV_DEFAULT_VOLMUE_MUSIC = 50;
    int KTV_DEFAULT_VOLMUE_GUIDE = 50;
    boolean KTV_ENABLE_MS_AUDIO_SCORE = false;

    int KTV_PUSH_STREAM_LOW_BIT_RATE_THRESHOLD_KBPS = 40;

    /**
     * A 15 fps target with a 60% floor would allow rates down to 9 fps.
     */
    int VIDEO_FRAME_RATE = 15;
    int VIDEO_FRAME_RATE_MIN_PERCENT = 60;

    /**
     * Applied to the KTV bitrates, a 30% floor would be 168 kbps of 560 and 252 kbps of 840.
     */
    int DEFAULT_KTV_VIDEO_BITRATE_MIN_PERCENT = 30;
    int DEFAULT_KTV_VIDEO_BITRATE_MAX_PERCENT = 100;

    int DEFAULT_HD_VIDEO_WIDTH= 544;
    int DEFAULT_HD_VIDEO_HEIGHT= 960;
    boolean DEFAULT_VIDEO_HD_AVAILABLE = true;
    boolean DEFAULT_VIDEO_ENABLE_SD = false;
    boolean DEFAULT_FRONT_CAMERA = true;
    int DEFAULT_HD_VIDEO_BITRATEKBPS= 1200;
    int DEFAULT_AUDIO_BITRATEKBPS= 64;
    /**
     * The default sample rate of 44100 Hz differs from the 48000 Hz encode rate below.
     */
    int DEFAULT_AUDIO_SAMPLERATE= 44100;
    int DEFAULT_AUDIO_ENCODE_SAMPLERATE= 48000;
    int DEFAULT_AUDIO_CHANNEL_COUNT= 2;
    /**
     * Both mix bitrates equal DEFAULT_HD_VIDEO_BITRATEKBPS, 1200 kbps.
     */
    int GRID_MIX_STREAM_VIDEO_BITRATEKBPS= 1200;
    int MULTI_PK_MIX_STREAM_VIDEO_BITRATEKBPS= 1200;

    String MS_SM_SOLO_RT_KTV_ID= "sm_solo_rt_ktv";

    /**
     * As a float ratio, 0.6 applied to 1200 kbps would give 720 kbps.
     */
    float PART_MIX_STREAM_PK_BITRATE_RATIO= 0.6f;

    int MULTI_PK_4_STREAMER_VIDEO_WIDTH= 352;
    int MULTI_PK_4_STREAMER_VIDEO_HEIGHT= 320;
    int MULTI_PK_4_STREAMER_BITRATE_KBPS= 450;

    /**
     * Per-streamer bitrate falls as the grid grows: 300, 150 and 100 kbps for 6, 9 and 12
     * streamers. The 12-grid size (180) is slightly larger than the 9-grid size (176).
     */
    int GRID_6_STREAMER_VIDEO_WIDTH= 480;
    int GRID_6_STREAMER_VIDEO_HEIGHT= 480;
    int GRID_6_STREAMER_BITRATE_KBPS= 300;
    int GRID_9_STREAMER_VIDEO_WIDTH= 176;
    int GRID_9_STREAMER_VIDEO_HEIGHT= 176;
    int GRID_9_STREAMER_BITRATE_KBPS= 150;
    int GRID_12_STREAMER_VIDEO_WIDTH= 180;
    int GRID_12_STREAMER_VIDEO_HEIGHT= 180;
    int GRID_12_STREAMER_BITRATE_KBPS= 100;

    int RT_KTV_LOW_ACCOMPANY_RENDER_FPS_COUNT= 3;
    float RT_KTV_LOW_ACCOMPANY_RENDER_FPS_THRESHOLD= 99.0f;

    /**
     * Accompaniment and singing voice both use 64 kbps, while the default voice rate is 48 kbps.
     */
    int RT_KTV_ACCOMPANY_AUDIO_BITRATE_KBPS = 64;

    int RT_KTV_VOICE_AUDIO_SING_BITRATE_KBPS = 64;
    int RT_KTV_VOICE_AUDIO_DEFAULT_BITRATE_KBPS = 48;

    int KTV_STATUS_AUDIO_ENGINE_SUCCESS= 0;
}
