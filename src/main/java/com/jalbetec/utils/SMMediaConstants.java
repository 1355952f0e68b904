/*
 * String names for a recording's record type and media type, each with its own predicate. Every
 * predicate compares with TextUtils.equals, so matching is exact and case-sensitive, and a null
 * type gives false instead of throwing.
 */
package com.jalbetec.utils;

import android.text.TextUtils;

/**
 * Names of the record types and media types a recording entry carries.
 */
public class SMMediaConstants {
    public static final String RECORD_TYPE_AUDIO = "audio";
    public static final String RECORD_TYPE_VIDEO = "video";

    /**
     * The solo audio and video media types reuse the record-type strings, so "audio" passes both
     * isAudioRecordType and isSoloAudioMediaType; which one applies depends on the field being
     * tested.
     */
    public static final String MEDIA_TYPE_SOLO_HOOK = "hook";
    public static final String MEDIA_TYPE_SOLO_AUDIO = "audio";
    public static final String MEDIA_TYPE_SOLO_VIDEO = "video";
    /**
     * Collab types join the medium and the role, so an audio invite and an audio join are distinct
     * strings.
     */
    public static final String MEDIA_TYPE_AUDIO_COLLAB_INVITE = "audio_collab_invite";
    public static final String MEDIA_TYPE_VIDEO_COLLAB_INVITE = "video_collab_invite";
    public static final String MEDIA_TYPE_AUDIO_COLLAB_JOIN = "audio_collab_join";
    public static final String MEDIA_TYPE_VIDEO_COLLAB_JOIN = "video_collab_join";

    public static boolean isAudioRecordType(String type) {
        return TextUtils.equals(RECORD_TYPE_AUDIO, type);
    }

    public static boolean isVideoRecordType(String type) {
        return TextUtils.equals(RECORD_TYPE_VIDEO, type);
    }

    /**
     * Hook is a solo media type with no record-type counterpart.
     */
    public static boolean isSoloHookMediaType(String type) {
        return TextUtils.equals(MEDIA_TYPE_SOLO_HOOK, type);
    }

    public static boolean isSoloAudioMediaType(String type) {
        return TextUtils.equals(MEDIA_TYPE_SOLO_AUDIO, type);
    }

    public static boolean isSoloVideoMediaType(String type) {
        return TextUtils.equals(MEDIA_TYPE_SOLO_VIDEO, type);
    }

    public static boolean isAudioCollabInviteMediaType(String type) {
        return TextUtils.equals(MEDIA_TYPE_AUDIO_COLLAB_INVITE, type);
    }

    public static boolean isVideoCollabInviteMediaType(String type) {
        return TextUtils.equals(MEDIA_TYPE_VIDEO_COLLAB_INVITE, type);
    }

    public static boolean isAudioCollabJoinMediaType(String type) {
        return TextUtils.equals(MEDIA_TYPE_AUDIO_COLLAB_JOIN, type);
    }

    public static boolean isVideoCollabJoinMediaType(String type) {
        return TextUtils.equals(MEDIA_TYPE_VIDEO_COLLAB_JOIN, type);
    }
}
