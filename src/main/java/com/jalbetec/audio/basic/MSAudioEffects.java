/*
 * Lists the audio effects, each tagged with an int code, and makes them Parcelable so an effect
 * crosses an Android Parcel as that int. writeToParcel writes the code, and CREATOR reads it back
 * as an index into values(). That round trip works only while every code equals its constant's
 * ordinal, as codes 0 through 21 in declaration order do now.
 */
package com.jalbetec.audio.basic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 音频音效
 */
public enum MSAudioEffects implements Parcelable {
    /**
     * 0
     */
    NONE(0),

    /**
     * 1  废弃
     */
    @Deprecated
    FILTER(1),

    /**
     * 2 废弃
     */
    @Deprecated
    ROLL(2),

    /**
     * 3 废弃
     */
    @Deprecated
    FLANGER(3),

    /**
     * 4 废弃
     */
    @Deprecated
    REVERB(4),

    /**
     * 5 自动调音效
     */
    AUTOTUNE(5),

    /**
     * 6 派对效果
     */
    PARTY(6),

    /**
     * 7 黑胶
     */
    VINYL(7),

    /**
     * 8 远古
     */
    DISTANT(8),

    /**
     * 9 温暖
     */
    WARM(9),

    /**
     * 10 迷人
     */
    FASCINATING(10),

    /**
     * 11 梦幻
     */
    DREAMLIKE(11),

    /**
     * 12 轻灵
     */
    PSY(12),

    /**
     * 13 会堂
     */
    HALL(13),

    /**
     * 14 变调
     */
    TONESHIFT(14),

    /**
     * 15 自定义
     */
    CUSTOM(15),

    /**
     * 16 变速
     */
    SPEEDSHIFT(16),

    /**
     * 17 KARAOKE
     */
    KARAOKE(17),

    /**
     * 18 EQNONE
     */
    EQ_NONE(18),

    /**
     * 19 EQCUSTOM
     */
    EQ_CUSTOM(19),

    /**
     * 20 SAE_POP
     */
    SAE_POP(20),

    /**
     * 21 SAE_STUDIO
     */
    SAE_STUDIO(21);

    private int mValue;

    MSAudioEffects(int value) {
        this.mValue = value;
    }

    public static final Parcelable.Creator<MSAudioEffects> CREATOR
            = new Parcelable.Creator<MSAudioEffects>() {
        @Override
        public MSAudioEffects createFromParcel(Parcel in) {
            // Looks the effect up by position, so a code outside 0..21 throws
            // ArrayIndexOutOfBoundsException, and a constant added out of order would be read back
            // as the wrong effect.
            return MSAudioEffects.values()[in.readInt()];
        }

        @Override
        public MSAudioEffects[] newArray(int size) {
            return new MSAudioEffects[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because writeToParcel writes no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mValue);
    }
}
