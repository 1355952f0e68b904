/*
 * Defines the error codes that the real-time audio and video layer reports, as int constants
 * inside two source-only annotations. The top-level constants name the broad failure, such as
 * entering a room, a PK action, encoder creation, or pushing and pulling a stream. The nested
 * annotation holds finer detail codes, grouped by their thousands digit. Because both are
 * annotations, code can mark int fields or parameters with them, while the constants themselves
 * are plain compile-time ints.
 */
package com.jalbetec;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * With SOURCE retention the marker is dropped at compile time, so nothing checks it at run time
 * and any int can still be passed where it is used.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface RtcErrorCode {
    int ERROR_ENTER_ROOM_FAILED = 101;
    int ERROR_EXCEPTION = 102;
    int ERROR_CONNECTION_ABORTED = 103;
    int ERROR_PK_ABORTED = 104;
    int ERROR_PULL_STREAM_FAIL = 105;
    int ERROR_PK_PREPARE_FAIL = 106;
    int ERROR_PK_ACTION_FAIL = 107;
    int ERROR_CREATE_ENCODER_FAIL = 108;
    int ERROR_GENERATE_PUSH_URL_EXCEPTION = 109;
    int ERROR_UPDATE_PUSH_URL = 110;
    /**
     * 401 sits outside the 1xx block above, so a range check over 101..110 will not match it.
     */
    int ERROR_MULTI_PK_ACTION_FAIL = 401;

    /**
     * This 2xx block is not in numeric order: 200 is declared after 201 and 202.
     */
    int ERROR_PK_STOP_SWITCH_STREAM_FAIL = 201;
    int ERROR_VIDEO_PLAY_FAIL = 202;
    int ERROR_AUDIO_ENGINE_FAIL = 200;

    /**
     * Detail codes are banded by thousands: TTT_ 1xxx, ZEGO_ 2xxx, ZORRO_ 3xxx, BIGO_ 4xxx, KAX_
     * 5xxx, AV_ 7xxx and 8xxx, and unprefixed ones 9xxx. The band alone tells which group a code
     * belongs to.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface RtcDetailErrorCode {
        int BIGO_ERROR_TOKEN_VERIFY_ERROR = 4001;
        int BIGO_ERROR_JOIN_CHANNEL_FAIL = 4002;
        int BIGO_ERROR_TIMEOUT = 4003;
        int BIGO_ERROR_PROTO_FAILE = 4004;
        int BIGO_ERROR_ROOM_INVALID = 4005;
        int BIGO_ERROR_ROOM_OPERATE = 4006;
        int BIGO_ERROR_ALREADY_IN_CHANNEL = 4007;
        int BIGO_ERROR_CHANNEL_STATE_INVALID = 4008;
        int BIGO_ERROR_MEDIA_RECORDER_DEVICE = 4009;
        int BIGO_ERROR_MEDIA_AUDIO_RECORD_INIT = 4010;
        int BIGO_ERROR_TOKEN_INVALIDED = 4011;
        int BIGO_ERROR_CHANNEL_PROFILE_NOT_SUPPORT = 4012;
        int BIGO_ERROR_INVALID_ARGUMENT = 4013;
        int BIGO_ERROR_NOT_INCHANNEL = 4014;
        int BIGO_ERROR_KICK_OUT = 4015;
        int BIGO_ERROR_TOKEN_EXPIRE = 4016;
        int BIGO_ERROR_RECONNECT_FAIL = 4017;
        int BIGO_ERROR_MASTER_EXIT = 4018;
        int BIGO_ERROR_ENGINE_CREATE_FAIL = 4019;

        int ZEGO_ERROR_ENTER_ROOM_FAILED = 2001;
        int ZEGO_ERROR_PUSH_FAILED = 2002;
        int ZEGO_ERROR_PLAY_FAILED = 2003;
        int ZEGO_ERROR_MIX_FAILED = 2004;
        int ZEGO_ERROR_TARGET_UPDATE_FAILED = 2005;
        int ZEGO_ERROR_DISCONNECT = 2006;
        int ZEGO_ERROR_KICK_OUT = 2007;

        int KAX_CLOSE_EVENT_CLOSED = 5001;
        int KAX_CLOSE_EVENT_REJECTED = 5002;
        int KAX_CLOSE_EVENT_CLOSE = 5003;

        int TTT_ERROR_KICK_BY_HOST = 1001;
        int TTT_ERROR_KICK_BY_PUSHRTMPFAILED = 1002;
        int TTT_ERROR_KICK_BY_SERVEROVERLOAD = 1003;
        int TTT_ERROR_KICK_BY_MASTER_EXIT = 1004;
        int TTT_ERROR_KICK_BY_RELOGIN = 1005;
        int TTT_ERROR_KICK_BY_NOAUDIODATA = 1006;
        int TTT_ERROR_KICK_BY_NOVIDEODATA = 1007;
        int TTT_ERROR_KICK_BY_NEWCHAIRENTER = 1008;
        int TTT_ERROR_KICK_BY_IJKPLAYER_EEROR = 1010;
        int TTT_ERROR_ENTER_ROOM_TIMEOUT = 1011;
        int TTT_ERROR_ENTER_ROOM_FAILED = 1012;
        int TTT_ERROR_ENTER_ROOM_BAD_VERSION = 1013;
        int TTT_ERROR_ENTER_ROOM_UNKNOW = 1014;
        int TTT_ERROR_KICK_BY_AUDIO_CAPTURE_FAILED = 1015;
        int TTT_ERROR_RECONNECT_SERVER_TIMEOUT = 1016;

        int ZORRO_ERROR_UNKNOWN = 3001;
        int ZORRO_ERROR_ENTER_ROOM_TIMEOUT = 3002;
        int ZORRO_ERROR_RECONNECT_TIMEOUT = 3003;
        int ZORRO_ERROR_JOIN_CHANNEL_REJECTED = 3004;
        int ZORRO_ERROR_KICK_BY_REMOTE = 3005;
        int ZORRO_ERROR_PK_EXCEPTION = 3006;
        int ZORRO_ERROR_NOSEND_AUDIODATA_TIMEOUT = 3007;
        int ZORRO_ERROR_NOSEND_VIDEODATA_TIMEOUT = 3008;
        int ZORRO_ERROR_PUSH_TIMEOUT = 3009;
        int ZORRO_ERROR_UPDATE_PUSH_URL = 3010;

        /**
         * These 9xxx codes carry no prefix and cover cases not tied to one group, such as an empty
         * CDN URL.
         */
        int ERROR_RTN_MIXED_NOT_SUPPORT = 9001;
        int ERROR_CDN_URL_EMPTY = 9002;
        int ERROR_SWITCH_STREAM_FOR_GAME = 9003;
        int ERROR_PROTOCAL_NOT_SURPPORT_GAME = 9004;

        int AV_ERROR_ENCODER_CREATE_FAIL = 7001;

        int AV_ERROR_VIDEO_PLAYER_STREAM_TYPE_NONSUPPORT = 8001;
    }
}
