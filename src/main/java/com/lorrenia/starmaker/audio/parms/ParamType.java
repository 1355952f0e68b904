/*
 * Defines the int codes that name each kind of parameter get/set request or callback, as plain
 * constants rather than an enum. The values are grouped roughly by feature but are not listed in
 * numeric order, so before adding a code, scan the whole class to avoid reusing a value; as
 * written, every value is distinct. Because these are static final int compile-time constants,
 * Java copies them into calling classes, which must be recompiled if a value changes.
 */
package com.lorrenia.starmaker.audio.parms;

public class ParamType {
    /**
     * 0x01 through 0x1F run without gaps in this first block.
     */
    public static final int TYPE_SET_SCORE_PARAMS = 0X01;
    public static final int TYPE_SET_NOISE_REDUCTION_ENABLE = 0X02;
    public static final int TYPE_SET_PLUG_HEADPHONE = 0X03;
    public static final int TYPE_RESET_IO = 0X04;
    public static final int TYPE_SET_EAR_BACK = 0X05;
    public static final int TYPE_GET_ALL_SCORE = 0X06;
    public static final int TYPE_SET_ACCOMPANY_TIME_AT_VOCAL = 0X07;
    public static final int TYPE_SET_ACCOMPANY_LOOP_TIME = 0X08;
    public static final int TYPE_SET_ACCOMPANY_LOOP = 0X09;
    public static final int TYPE_ENABLE_RECORDER_PLAYER = 0X0A;
    public static final int TYPE_SET_CORRECTION_ENABLE = 0X0B;
    public static final int TYPE_SET_MIX_CONTROL = 0X0C;
    public static final int TYPE_SET_CORRECTION_CONFIG = 0X0D;
    public static final int TYPE_SET_MULTIPLE_MEDIA_SOURCE = 0X0E;
    public static final int TYPE_CHECK_MIDI = 0X0F;
    public static final int TYPE_GET_FINISH_RESULT = 0X10;
    public static final int TYPE_SET_DENOISE_TYPE = 0X11;
    public static final int TYPE_SET_SCORE_CALLBACK = 0X12;
    public static final int TYPE_SET_NOTE_CALLBACK = 0X13;
    public static final int TYPE_SET_VOLUME_CALLBACK = 0X14;
    public static final int TYPE_SET_START_SAVE_AUDIO_CALLBACK = 0X15;
    /**
     * The lower-case 0x prefix is only spelling; 0x16 equals 0X16.
     */
    public static final int TYPE_INIT_AGC = 0x16;
    public static final int TYPE_ENABLE_AGC = 0x17;
    public static final int TYPE_SET_SCORE_MODE = 0x18;
    public static final int TYPE_SET_SCORE_MAP = 0X19;
    public static final int TYPE_SET_NEW_SCORE_CALLBACK = 0X1A;
    public static final int TYPE_SET_AUDIO_CLIP_TIME = 0X1B;
    public static final int TYPE_GET_PLAY_STATUS = 0X1C;
    public static final int TYPE_SET_NOISE_GATE_PARAMS = 0X1D;
    public static final int TYPE_ENABLE_MEASURE_LATENCY = 0X1E;
    public static final int TYPE_ENABLE_AEC = 0X1F;
    /**
     * Jumps to 0x29; no constant in this class uses 0x20 to 0x28, and 0x2A to 0x30 are declared
     * further down.
     */
    public static final int TYPE_WAIT_FOR_RESET_IO = 0X29;
    public static final int TYPE_ENABLE_CACUATE_PITCH_USE_SHIFT = 0X31;
    public static final int TYPE_SET_BREATH_DETECT_CALLBACK = 0X32;
    public static final int TYPE_SET_GUIDE_TONE_SHIFT_EFFECT = 0X33;
    public static final int TYPE_SET_SCORE_DISTANCE = 0X34;
    public static final int TYPE_SET_PITCH_HIT_PROBABILITY_CALLBACK = 0X35;
    public static final int TYPE_GET_ES_PROCESS_NOTE_INFO = 0X36;
    public static final int TYPE_SET_PITCH_VOLUME_CALLBACK = 0X37;
    public static final int TYPE_ENABLE_PITCH_VOLUME_DETECT = 0X38;
    /**
     * 0x3A is declared before 0x39 because the order in the file does not follow the values.
     */
    public static final int TYPE_SET_PITCH_VOLUME_DETECT_RESET = 0X3A;
    public static final int TYPE_SET_DETECT_VOLUME_PARAM = 0X39;
    public static final int TYPE_SET_NEEDED_DURATION = 0X3C;
    public static final int TYPE_MIXER_ENABLE_KEEP_ACC = 0X3D;
    public static final int TYPE_MIXER_GET_VOCAL_MOVE_TIME = 0X3E;
    public static final int TYPE_MIXER_SET_ENCODE_LATENCY_TIME = 0X3F;
    public static final int TYPE_SET_SCORE2UI_DISTANCE = 0X40;
    /**
     * 0x2B to 0x30, followed by 0x2A, fill the span between 0x29 and 0x31 declared above.
     */
    public static final int TYPE_ENABLE_MULTI_SCORE = 0X2B;
    public static final int TYPE_GET_MULTI_ALL_SCORE = 0X2C;
    public static final int TYPE_ENABLE_CIEFFECT = 0X2D;
    public static final int TYPE_GET_CIEFFECT_RESULT = 0X2E;
    public static final int TYPE_SET_PITCH_RANGE_CALLBACK = 0X2F;
    public static final int TYPE_SET_TONESHIFT_ONLY_ACC = 0X30;
    public static final int TYPE_ENABLE_PITCH_SCORE_SMOOTH = 0X2A;
    public static final int TYPE_GET_MULTI_SCORE_FEATS_INFO = 0X41;
    public static final int TYPE_LOAD_MULTI_SCORE_FEATS_INFO = 0X42;
    public static final int TYPE_ENABLE_VOICE_VOLUME_AUTO_ADJUST = 0X43;
    public static final int TYPE_SET_SCORE_SHIFT = 0X44;
    public static final int TYPE_SET_AEC_EARPLUG_MODE = 0X45;
    public static final int TYPE_SET_ENV_NOISE_STATUS_DETECT_CALLBACK = 0X46;
    public static final int TYPE_SET_ENV_NOISE_STATUS_DETECT_ENABLE = 0X47;
    public static final int TYPE_SET_VOCAL_VOLUME_DETECTOR_ENABLE = 0X48;
    public static final int TYPE_SET_VOCAL_VOLUME_DETECTOR_CALLBACK = 0X49;
    /**
     * Skips 0x4A, which no constant here uses.
     */
    public static final int TYPE_SET_VOCAL_GAIN_PARAMS = 0X4B;
    public static final int TYPE_SET_NOTE_TIME_PITCH_HIT_CALLBACK = 0X4C;
    /**
     * 0x4F, 0x4E and 0x4D are declared in descending order.
     */
    public static final int TYPE_LOAD_AUDIO_SPEED_MODEL = 0X4F;
    public static final int TYPE_GET_AUDIO_SPEED_DATA = 0X4E;
    public static final int TYPE_SET_SPEED_SHIFT = 0X4D;
    public static final int TYPE_GET_SPEED_DISPLAY_TIME = 0X50;
    public static final int TYPE_SET_SENTENCE_LIST = 0X51;
    public static final int TYPE_SET_SENTENCE_END_CALLBACK = 0X52;
    public static final int TYPE_SET_VOCAL_RATE_ENABLE = 0X53;
    public static final int TYPE_SET_VOCAL_VOLUME_CALLBACK_INTERVAL = 0X54;
    public static final int TYPE_SET_FRAME_FLOW_CALLBACK = 0X55;
    /**
     * 0x3B, declared last in its group, fills the gap between 0x3A and 0x3C.
     */
    public static final int TYPE_ENABLE_KTV_PULL_PROCESSOR = 0X3B;

    /**
     * Separate block running from 0x6F (111) to 0x74 (116).
     */
    public static final int TYPE_SET_MUSIC_STATUS = 0X6F;
    public static final int TYPE_SET_CHAT_VOCAL_MUTE = 0X70;
    public static final int TYPE_GET_MUSIC_PLAYING = 0X71;
    public static final int TYPE_SET_PHONE_BLOCK = 0X72;
    public static final int TYPE_SET_LOCAL_VOCAL_MUTE = 0X73;
    public static final int TYPE_CHANGE_PARAM_TO_RESET_IO = 0X74;

    /**
     * 0xC9 and 0xCA, decimal 201 and 202.
     */
    public static final int TYPE_BARRAGE_PUT_PLAY_DATA = 0XC9;
    public static final int TYPE_BARRAGE_GET_RECORD_RESULT = 0XCA;

    /**
     * 0x12D to 0x130, decimal 301 to 304, larger than any other code here.
     */
    public static final int TYPE_AE_TIME_SLICE_ADD = 0X12D;
    public static final int TYPE_AE_TIME_SLICE_UPDATE = 0X12E;
    public static final int TYPE_AE_TIME_SLICE_REMOVE = 0X12F;
    public static final int TYPE_AE_TIME_SLICE_CLEAR = 0X130;

    /**
     * Written in decimal, unlike the rest: 122 is 0x7A and 121 is 0x79, which places them above
     * the 0x6F to 0x74 block and below 0xC9.
     */
    public static final int TYPE_GET_AVERAGE_SCORE = 122;
    public static final int TYPE_SET_PUSH_STATUS = 121;

    /**
     * 0x65 to 0x6A, decimal 101 to 106, form a contiguous run of callback codes.
     */
    public static final int TYPE_RECORD_DATA_CALLBACK = 0X65;
    public static final int TYPE_DUET_PLAYER_DATA_CALLBACK = 0X66;
    public static final int TYPE_VOCAL_ACCOMPANY_DATA_CALLBACK = 0X67;
    public static final int TYPE_PULL_STREAM_DATA_CALLBACK = 0X68;
    public static final int TYPE_PLAYER_DATA_CALLBACK = 0X69;
    public static final int TYPE_AUDIO_STREAM_MEDIA_QOS_CALLBACK = 0X6A;
}
