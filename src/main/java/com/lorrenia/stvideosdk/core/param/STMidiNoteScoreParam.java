/*
 * Holds note and sentence scoring data read from JSON with Gson. Each field's JSON key comes from
 * its @SerializedName, so a field can be renamed freely, but changing a key string stops that
 * field from being filled.
 */
package com.lorrenia.stvideosdk.core.param;

import com.google.gson.annotations.SerializedName;

public class STMidiNoteScoreParam {

    @SerializedName("midi_array")
    public int[] midiNoteArray;

    @SerializedName("sentence_array")
    public int[] sentenceListArray;

    @SerializedName("pitch_score_array")
    public int[] noteScoreArray;

    @SerializedName("sentence_score_array")
    public int[] sentenceScoreArray;

    @SerializedName("great")
    public String great;

    @SerializedName("perfect")
    public String perfect;

    @SerializedName("src_midi_md5")
    public String srcMidiMd5;

    @SerializedName("src_lyric_md5")
    public String srcLyricMd5;

    @SerializedName("join_midi_md5")
    public String joinMidiMd5;

    @SerializedName("join_lyric_md5")
    public String joinLyricMd5;

    @SerializedName("role")
    public int role;

    /**
     * The private no-argument constructor stops callers from building instances directly, but Gson
     * can still call it by reflection when it deserializes.
     */
    private STMidiNoteScoreParam() {}
}
