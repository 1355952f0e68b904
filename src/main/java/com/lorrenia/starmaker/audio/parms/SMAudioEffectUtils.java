/*
 * Translates the app-level AudioEffects enum into the plain int codes for the lower-level effect
 * types, with AE_TYPE serving only as a holder for those int constants. getNativeEffect is the
 * single entry point: a switch picks the matching AE_TYPE code, and anything without a case falls
 * back to NONE. The codes fall into three bands: 0 to 18 for the regular effects, 10000 and 20000
 * for the two EQ modes, and 20001 to 20006 for the special voice effects.
 */
package com.lorrenia.starmaker.audio.parms;

import com.lorrenia.starmaker.audio.basic.AudioEffects;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 音效类型与底层音效 type 的对应
 */
public class SMAudioEffectUtils {
    //音效类型
    @Retention(RetentionPolicy.SOURCE)
    public @interface AE_TYPE {

        /**
         * 无（也就是正常响应）
         */
        int NONE = 0;
        /**
         * 老K歌效果
         */
        int KTV = 1;

        /**
         * autotune 效果
         */
        int AUTOTUNE = 2;
        /**
         * distant 效果
         */
        int DISTANT = 3;
        /**
         * 暖音
         */
        int WARM = 4;
        /**
         * 唱片机
         */
        int PHONOGRAPH = 5;
        /**
         * 魔幻
         */
        int MAGNETIC = 6;

        /**
         * 梦幻
         */
        int ETHEREAL = 7;

        /**
         * 眩晕
         */
        int DIZZY = 8;

        /**
         * 新版本远方
         */
        int NEW_DISTANT = 9;

        /**
         * 变音
         */
        int TONE_SHIFT = 10;
        /**
         * 自定义音效
         */
        int CUSTOM = 11;

        /**
         * 变速
         */
        int SPEED_SHIFT = 12;

        /**
         * 卡拉OK
         */
        int KARAOKE = 13;

        /**
         * SAE音效(pop)
         */
        int SAE_POP = 14;

        /**
         * SAE音效(studio)
         */
        int SAE_STUDIO = 15;
        /**
         * im 音效
         */
        int IM_EFFECT = 16;
        /**
         * 自定义大厅混响效果
         */
        int CUSTOM_DF_HALL_REVERB = 17;
        /**
         * 自定义厚板混响效果
         */
        int CUSTOM_DF_PLATE_REVERB = 18;


        /**
         * 去掉老K歌中的音效
         */
        int EQ_NONE = 10000;

        /**
         * 自定义mixerEqEffectInfo 音效
         */
        int EQ_CUSTOM = 20000;

        //特殊音效：
        int SPE_TYPE_NONE = 20001;          //特殊音效空
        /**
         * The special codes run consecutively from 20001, one past EQ_CUSTOM, and stay clear of
         * the 0 to 18 band used by the regular effects.
         */
        int SPE_TYPE_MINIONS = 20002;       //小黄人
        int SPE_TYPE_MONSTERS = 20003;      //怪兽
        int SPE_TYPE_ALIEN = 20004;         //外星人
        int SPE_TYPE_TELEPHONE = 20005;     //电话
        int SPE_TYPE_DOUBLER = 20006;       //双重
    }

    // 将 AudioEffects 转为底层音效类型
    public static int getNativeEffect(AudioEffects effects) {
        // Switching on a null effects argument throws NullPointerException before any case is
        // tested, so callers must pass a real constant.
        switch (effects) {
            case NONE:
                return AE_TYPE.NONE;
            // Several enum names differ from their code names, so go by the case pairs here and
            // not by name: PARTY gives KTV (1), VINYL gives PHONOGRAPH (5) and FASCINATING gives
            // MAGNETIC (6).
            case PARTY:
                return AE_TYPE.KTV;
            case WARM:
                return AE_TYPE.WARM;
            case AUTOTUNE:
                return AE_TYPE.AUTOTUNE;
            case DISTANT:
                return AE_TYPE.DISTANT;
            case TONESHIFT:
                return AE_TYPE.TONE_SHIFT;
            case SPEEDSHIFT:
                return AE_TYPE.SPEED_SHIFT;
            case VINYL:
                return AE_TYPE.PHONOGRAPH;
            case FASCINATING:
                return AE_TYPE.MAGNETIC;
            case DREAMLIKE:
                return AE_TYPE.ETHEREAL;
            case PSY:
                return AE_TYPE.DIZZY;
            // Likewise DREAMLIKE gives ETHEREAL (7), PSY gives DIZZY (8), and HALL gives
            // NEW_DISTANT, so AudioEffects.HALL returns 9, not the DISTANT code 3.
            case HALL:
                return AE_TYPE.NEW_DISTANT;
            case CUSTOM:
                return AE_TYPE.CUSTOM;
            case KARAOKE:
                return AE_TYPE.KARAOKE;
            case SAE_POP:
                return AE_TYPE.SAE_POP;
            case SAE_STUDIO:
                return AE_TYPE.SAE_STUDIO;
            // The two EQ constants give 10000 and 20000, well outside the regular band.
            case EQ_NONE:
                return AE_TYPE.EQ_NONE;
            case EQ_CUSTOM:
                return AE_TYPE.EQ_CUSTOM;
            case IM_EFFECT:
                return AE_TYPE.IM_EFFECT;
            case CUSTOM_DF_HALL_REVERB:
                return AE_TYPE.CUSTOM_DF_HALL_REVERB;
            case CUSTOM_DF_PLATE_REVERB:
                return AE_TYPE.CUSTOM_DF_PLATE_REVERB;

            case SPE_NONE:
                return AE_TYPE.SPE_TYPE_NONE;

            case SPE_MINIONS:
                return AE_TYPE.SPE_TYPE_MINIONS;
            case SPE_MONSTERS:
                return AE_TYPE.SPE_TYPE_MONSTERS;
            case SPE_ALIEN:
                return AE_TYPE.SPE_TYPE_ALIEN;
            case SPE_TELEPHONE:
                return AE_TYPE.SPE_TYPE_TELEPHONE;
            case SPE_DOUBLER:
                return AE_TYPE.SPE_TYPE_DOUBLER;
            // Any AudioEffects constant with no case above returns 0, the same as NONE, so a newly
            // added constant turns the effect off until it gets its own case.
            default:
                return AE_TYPE.NONE;
        }
    }
}
