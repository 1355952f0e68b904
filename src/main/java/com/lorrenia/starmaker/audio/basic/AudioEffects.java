/*
 * Lists audio effects, each tied to a fixed int code; that code, not the ordinal, is what goes
 * into a Parcel. writeToParcel writes only the code, and CREATOR reads an int back and scans
 * values() for the first entry with that code. An unknown code yields NONE instead of failing, and
 * if two entries shared a code, the one declared first would win.
 */
package com.lorrenia.starmaker.audio.basic;

import android.os.Parcel;
import android.os.Parcelable;

public enum AudioEffects implements Parcelable {
    // 无特效
    NONE(0),
    // Low Pass
    @Deprecated
    FILTER(1),
    @Deprecated
    ROLL(2),
    @Deprecated
    FLANGER(3),
    // 混响
    @Deprecated
    REVERB(4),
    // 自动校正
    AUTOTUNE(5),
    PARTY(6),
    // 黑胶
    VINYL(7),
    DISTANT(8),
    WARM(9),
    FASCINATING(10),
    // 梦幻
    DREAMLIKE(11),
    PSY(12),
    HALL(13),
    // 变声
    TONESHIFT(14),
    // 自定义
    CUSTOM(15),
    // 加速
    SPEEDSHIFT(16),
    KARAOKE(17),
    // Equalizer
    EQ_NONE(18),
    EQ_CUSTOM(19),
    SAE_POP(20),
    SAE_STUDIO(21),
    IM_EFFECT(22),
    CUSTOM_DF_HALL_REVERB(23),
    CUSTOM_DF_PLATE_REVERB(24),
    // VIVO Special Audio Effect Custom
    TEST_VIVO_CUSTOM(101),
    SPE_NONE(20001),

    SPE_MINIONS(20002),

    SPE_MONSTERS(20003),

    SPE_ALIEN(20004),

    SPE_TELEPHONE(20005),

    SPE_DOUBLER(20006);

    /**
     * Wire code. Gaps such as 101 and the 20001 range mean it differs from ordinal().
     */
    private int mValue;

    AudioEffects(int value) {
        mValue = value;
    }

    public static final Creator<AudioEffects> CREATOR = new Creator<AudioEffects>() {

        @Override
        public AudioEffects createFromParcel(Parcel source) {
            // Despite its name, this holds the mValue code written by writeToParcel, so 101 maps
            // to TEST_VIVO_CUSTOM.
            int ordinal = source.readInt();
            AudioEffects[] values = AudioEffects.values();
            for (AudioEffects value : values) {
                if (value.mValue == ordinal) {
                    return value;
                }
            }
            return NONE;
        }

        @Override
        public AudioEffects[] newArray(int size) {
            return new AudioEffects[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mValue);
    }
}
