/*
 * Controls the device's KTV ear-back path only through AudioManager string parameters of the form
 * key=value. Setters send one such string per key, and getters read a key back with getParameters
 * and parse the integer after the equals sign. A single process-wide instance holds the
 * AudioManager. The setters, getKTVParam and setCustomMode take mParamLock, so a multi-key preset
 * write is not interleaved with other parameter traffic from this class. An effect is applied by
 * mapping an AudioEffects value to one row index shared by three tables (reverb, EQ, echo) and
 * writing each column of that row to its key. TEST_VIVO_CUSTOM instead sends an 18-value array
 * taken from its parameter object.
 */
package com.lorrenia.starmaker.audio.adaptation.vivo;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.parms.effect.AECustomParam;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.lorrenia.starmaker.audio.parms.effect.AEVivoCustomParam;
import com.lorrenia.starmaker.utils.LogUtil;

import java.util.StringTokenizer;

/**
 * 通过vivo专用的AudioManager参数控制KTV耳返及其效果器
 */

public class VivoKTVManager {
    private static final String TAG = "VivoKTVManager";

    /**
     * Created lazily by getInstance and never cleared, so the AudioManager it holds lives for the
     * whole process.
     */
    private static VivoKTVManager sInstance;

    /**
     * The first call builds the instance from the given context; every later call returns that
     * instance and ignores its argument.
     */
    public static VivoKTVManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (VivoKTVManager.class) {
                if (sInstance == null) {
                    sInstance = new VivoKTVManager(context);
                }
            }
        }
        return sInstance;
    }

    private Context mContext;
    /**
     * Taken from the application context, so the long-lived singleton keeps no reference to the
     * caller's own context.
     */
    private AudioManager mAudioManager;

    private VivoKTVManager(Context context) {
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns true only when the manufacturer check passes and the mic-type reply parses to a
     * value of 0 or 1. For example, a reply of KEY_MIC_TYPE=1 splits into two tokens, the key
     * matches and 1 is accepted; any other shape or value gives false.
     */
    public boolean isDeviceSupportKaraoke() {
        // Case-sensitive substring match on the trimmed manufacturer string; other devices return
        // false without any AudioManager query.
        boolean isVivo = android.os.Build.MANUFACTURER.trim().contains("vivo");
        if (isVivo) {
            String param = mAudioManager.getParameters(KEY_MIC_TYPE);
            // StringTokenizer treats each run of '=' as one delimiter, and an empty reply yields
            // zero tokens, which fails the two-token check below.
            StringTokenizer st = new StringTokenizer(param, "=");

            if (st.countTokens() != 2) {
                return false;
            }
            String key = st.nextToken();
            if (key.equals(KEY_MIC_TYPE)) {
                // The value token is parsed without trimming, unlike in getKTVParam.
                int type = Integer.parseInt(st.nextToken());
                if (type == 1 || type == 0)
                    return true;

            }
        }
        return false;
    }

    /**
     * Java monitors are reentrant, so setCustomMode can hold this lock while setExtSpeakerParam
     * takes it again.
     */
    private final Object mParamLock = new Object();

    /*----Open/close part-----*/
    // open
    public void openKTVDevice() {
        // Writes KEY_KTV_MODE with MODE_KTV_OPEN; closeKTVDevice writes the same key with
        // MODE_KTV_CLOSE.
        synchronized (mParamLock) {
            // If getSystemService gave no AudioManager, every write in this class becomes a silent
            // no-op.
            if (mAudioManager != null) {
                mAudioManager.setParameters(
                        KEY_KTV_MODE + "=" + KTV_MODE.MODE_KTV_OPEN);
            }
        }
    }

    // close
    public void closeKTVDevice() {
        synchronized (mParamLock) {
            if (mAudioManager != null) {
                mAudioManager.setParameters(
                        KEY_KTV_MODE + "=" + KTV_MODE.MODE_KTV_CLOSE);
            }

        }
    }

    /*----Volume part-----*/
    // volume 0-15
    public void setMicVolParam(int vol) {
        synchronized (mParamLock) {
            if (mAudioManager != null) {
                // The value is sent unchecked; the adapter is what scales its 0..100 input into
                // this range.
                mAudioManager.setParameters(
                        KEY_VOL_MIC + "=" + vol);
            }
        }
    }

    public int getMicVolParam() {
        return getKTVParam(KEY_VOL_MIC);
    }

    /*----Record source part-----*/
    public void setVoiceOutParam(int source) {
        // The integer goes to KEY_MIC_SRC verbatim; the adapter writes 0 here before opening the
        // device.
        synchronized (mParamLock) {
            if (mAudioManager != null) {
                mAudioManager.setParameters(
                        KEY_MIC_SRC + "=" + source);
            }
        }
    }

    public int getVoiceOutParam() {
        return getKTVParam(KEY_MIC_SRC);
    }

    /**----Play source part-----*/
    public void enableEarBack(boolean enable) {
        // true becomes 1 and false becomes 0 on KEY_PLAY_SRC.
        setPlayFeedbackParam(enable ? 1 : 0);
    }

    private void setPlayFeedbackParam(int source) {
        synchronized (mParamLock) {
            if (mAudioManager != null) {
                mAudioManager.setParameters(
                        KEY_PLAY_SRC + "=" + source);
            }
        }
    }

    public boolean isEarBackEnable() {
        // Any value other than 1, including the 0 that getKTVParam returns on a failed read, reads
        // as disabled.
        return getPlayFeedbackParam() == 1;
    }

    private int getPlayFeedbackParam() {
        return getKTVParam(KEY_PLAY_SRC);
    }

    /**----Ext-speaker part-----*/
    public void setExtSpeakerParam(int state) {
        // setCustomMode also writes 0 here before every table preset, and the 18-value path sets
        // it from params[6].
        synchronized (mParamLock) {
            if (mAudioManager != null) {
                mAudioManager.setParameters(
                        KEY_EXT_SPKR + "=" + state);
            }
        }
    }

    public int getExtSpeakerParam() {
        return getKTVParam(KEY_EXT_SPKR);
    }

    /**----Preset part-----*/
    public int getPreModeParam() {
        // The preset key is only ever written by the 18-value path, from params[7].
        return getKTVParam(KEY_PRESET);
    }

    /**----Mic type part-----*/
    public int getMicTypeParam() {
        return getKTVParam(KEY_MIC_TYPE);
    }

    /**
     * Returns the parsed integer, or 0 when the manufacturer check fails, the AudioManager is
     * null, the reply does not split into exactly two tokens (logged as an error) or the key
     * differs, so callers cannot tell a failure from a real 0. For example, a reply of
     * KEY_VOL_MIC= 7 yields 7 because the value is trimmed before parsing.
     */
    private int getKTVParam(String param) {
        boolean isVivo = Build.MANUFACTURER.trim().contains("vivo");
        if (isVivo) {
            synchronized (mParamLock) {
                if (mAudioManager != null) {
                    String parameters = mAudioManager.getParameters(
                            param);
                    LogUtil.v(TAG, "getKTVParam: " + parameters);
                    StringTokenizer st = new StringTokenizer(parameters, "=");
                    if (st.countTokens() != 2) {
                        LogUtil.e(TAG, "getKTVParam: " + parameters);
                    } else {
                        String key = st.nextToken();
                        if (param.equals(key)) {
                            parameters = st.nextToken().trim();
                            return Integer.parseInt(parameters);
                        }
                    }
                }
            }

        }
        return 0;
    }

    /************************************* 效果器相关 ***************************************/
    public void setEarBackEffect(AudioEffects effects, AEParam aeParam) {
        // This path casts aeParam to AEVivoCustomParam, so another type throws ClassCastException;
        // it skips the tables and does not enter mParamLock.
        if (effects == AudioEffects.TEST_VIVO_CUSTOM) {
            AEVivoCustomParam param = (AEVivoCustomParam) aeParam;
            LogUtil.e(param.toString());
            setReverbParams(param.getParams());
            return;
        }
        // Effects with no case in the switch fall back to MODE_ST_NONE, which is row 0.
        int mode = getCustomModeByEffect(effects);
        if (effects == AudioEffects.CUSTOM) {
            if (aeParam instanceof AECustomParam) {
                AECustomParam customParam = (AECustomParam) aeParam;
                // The CUSTOM fraction is scaled and truncated, e.g. a room size of 0.5 gives 3500
                // and a wet of 0.25 gives 500. These values overwrite row 10 of the static table,
                // so they persist for every later CUSTOM application, including ones whose
                // parameter is not an AECustomParam. Damping, dry, width and gain stay at their
                // table values.
                int size = (int) (customParam.getRoomSize() * REVERB_SIZE_MAX);
                ReverbCustomParams[mode][0] = size;
                int wet = (int) (customParam.getReverbWet() * REVERB_WET_MAX);
                ReverbCustomParams[mode][2] = wet;
            }

        }
        setCustomMode(mode);
    }

    /**
     * The returned value indexes all three tables at once, so their rows must keep the same order
     * as these constants.
     */
    private int getCustomModeByEffect(AudioEffects effect) {
        switch (effect) {
            case AUTOTUNE:
                return MODE_ST_AUTOTUNE;
            case PARTY:
                return MODE_ST_PARTY;
            case VINYL:
                return MODE_ST_VINYL;
            case DISTANT:
                return MODE_ST_DISTANT;
            case WARM:
                return MODE_ST_WARM;
            case FASCINATING:
                return MODE_ST_FASCINATING;
            case DREAMLIKE:
                return MODE_ST_DREAMLIKE;
            case PSY:
                return MODE_ST_PSY;
            case HALL:
                return MODE_ST_HALL;
            case CUSTOM:
                return MODE_ST_CUSTOM;
            case KARAOKE:
                return MODE_ST_KARAOKE;
            case SAE_POP:
                return MODE_ST_SAE_POP;
            case SAE_STUDIO:
                return MODE_ST_SAE_STUDIO;
            default:
                return MODE_ST_NONE;
        }
    }

    /**
     * mode must lie within 0..13, or the table lookups throw ArrayIndexOutOfBoundsException. The
     * order matters: setReverbParams ends by turning echo off, and setEchoParams runs after it so
     * that a row with echo enabled can switch it back on.
     */
    public void setCustomMode(int mode) {
        LogUtil.v(TAG, "setCustomMode: " + mode);
        synchronized (mParamLock) {
            if (mAudioManager != null) {
                setExtSpeakerParam(0);
                setGramophoneParams(mode);
                setReverbParams(mode);
                setEQParams(mode);
                setEchoParams(mode);
            }
        }
    }

    /**
     * Sends the row's six columns in order as room size, damping, wet, dry, width and gain.
     */
    private void setReverbParams(int mode) {
        mAudioManager.setParameters(KEY_RB_ROOMSIZE + "=" +
                ReverbCustomParams[mode][0]);
        mAudioManager.setParameters(KEY_RB_DAMP + "=" +
                ReverbCustomParams[mode][1]);
        mAudioManager.setParameters(KEY_RB_WET + "=" +
                ReverbCustomParams[mode][2]);
        mAudioManager.setParameters(KEY_RB_DRY + "=" +
                ReverbCustomParams[mode][3]);
        mAudioManager.setParameters(KEY_RB_WIDTH + "=" +
                ReverbCustomParams[mode][4]);
        mAudioManager.setParameters(KEY_RB_GAIN + "=" +
                ReverbCustomParams[mode][5]);
        mAudioManager.setParameters(TAG_ECHO_ENABLE + "=" + 0);
    }

    /**
     * Sends the row's five band values as they stand, e.g. row 3 (vinyl) sends -25, -25, 1, -25,
     * -25.
     */
    private void setEQParams(int mode) {
        mAudioManager.setParameters(TAG_MEQ_BAND_1 + "=" +
                EQCustomGain[mode][0]);
        mAudioManager.setParameters(TAG_MEQ_BAND_2 + "=" +
                EQCustomGain[mode][1]);
        mAudioManager.setParameters(TAG_MEQ_BAND_3 + "=" +
                EQCustomGain[mode][2]);
        mAudioManager.setParameters(TAG_MEQ_BAND_4 + "=" +
                EQCustomGain[mode][3]);
        mAudioManager.setParameters(TAG_MEQ_BAND_5 + "=" +
                EQCustomGain[mode][4]);
    }

    /**
     * For example, row 7 (dreamlike) sends enable 1, then feedback 2600, delay 780, wet 2300 and
     * dry 1140. Row 12 (sae_pop) has values in the later columns, but its zero flag means only
     * echo disable is sent.
     */
    private void setEchoParams(int mode) {
        if (EchoCustomParams[mode][0] != 0) {
            mAudioManager.setParameters(TAG_ECHO_ENABLE + "=" + 1);
            mAudioManager.setParameters(TAG_ECHO_GAIN + "=" +
                    EchoCustomParams[mode][1]);
            mAudioManager.setParameters(TAG_ECHO_DELAY + "=" +
                    EchoCustomParams[mode][2]);
            mAudioManager.setParameters(TAG_ECHO_WET + "=" +
                    EchoCustomParams[mode][3]);
            mAudioManager.setParameters(TAG_ECHO_DRY + "=" +
                    EchoCustomParams[mode][4]);
        } else {
            mAudioManager.setParameters(TAG_ECHO_ENABLE + "=" + 0);
        }
    }

    // the reverb preset is always turned off, whatever the mode
    private void setGramophoneParams(int mode) {
        mAudioManager.setParameters(TAG_REVERB + "=" + 0);
    }

    /**
     * Needs at least 18 entries: 0 to 5 are reverb, 6 is the external speaker, 7 the preset, 8 to
     * 12 the EQ bands, and 13 to 17 are echo enable, feedback, delay, wet and dry. Unlike the
     * table path, the echo enable value is sent verbatim and the reverb preset key is left alone.
     */
    private void setReverbParams(int[] params) {
        StringBuilder param = new StringBuilder();
        for (int i = 0; i < 18; i++) {
            if (i > 0) param.append(",");
            param.append(params[i]);
        }
        mAudioManager.setParameters(KEY_RB_ROOMSIZE + "=" +
                params[0]);
        mAudioManager.setParameters(KEY_RB_DAMP + "=" +
                params[1]);
        mAudioManager.setParameters(KEY_RB_WET + "=" +
                params[2]);
        mAudioManager.setParameters(KEY_RB_DRY + "=" +
                params[3]);
        mAudioManager.setParameters(KEY_RB_WIDTH + "=" +
                params[4]);
        mAudioManager.setParameters(KEY_RB_GAIN + "=" +
                params[5]);
        mAudioManager.setParameters(KEY_EXT_SPKR + "=" +
                params[6]);
        mAudioManager.setParameters(KEY_PRESET + "=" +
                params[7]);
        mAudioManager.setParameters(TAG_MEQ_BAND_1 + "=" +
                params[8]);
        mAudioManager.setParameters(TAG_MEQ_BAND_2 + "=" +
                params[9]);
        mAudioManager.setParameters(TAG_MEQ_BAND_3 + "=" +
                params[10]);
        mAudioManager.setParameters(TAG_MEQ_BAND_4 + "=" +
                params[11]);
        mAudioManager.setParameters(TAG_MEQ_BAND_5 + "=" +
                params[12]);
        mAudioManager.setParameters(TAG_ECHO_ENABLE + "=" +
                params[13]);
        mAudioManager.setParameters(TAG_ECHO_GAIN + "=" +
                params[14]);
        mAudioManager.setParameters(TAG_ECHO_DELAY + "=" +
                params[15]);
        mAudioManager.setParameters(TAG_ECHO_WET + "=" +
                params[16]);
        mAudioManager.setParameters(TAG_ECHO_DRY + "=" +
                params[17]);
    }


    /***************************************************************************************/
    private static final int REVERB_SIZE_MAX = 7000;
    /**
     * Multiplier for the CUSTOM reverb wet before truncation to int; REVERB_SIZE_MAX does the same
     * for room size.
     */
    private static final int REVERB_WET_MAX = 2000;
    // ktv mode
    private interface KTV_MODE {
        /**
         * Values written to KEY_KTV_MODE by openKTVDevice and closeKTVDevice.
         */
        int MODE_KTV_OPEN = 1;
        int MODE_KTV_CLOSE = 0;
    }

    /**
     * effect modes
     */
    public static final int MODE_ST_NONE = 0;
    /**
     * Each mode is a row index into ReverbCustomParams, EQCustomGain and EchoCustomParams. All
     * three tables have 14 rows, so 0 to 13 are the only valid modes.
     */
    public static final int MODE_ST_AUTOTUNE = 1;
    public static final int MODE_ST_PARTY = 2;
    public static final int MODE_ST_VINYL = 3;
    public static final int MODE_ST_DISTANT = 4;
    public static final int MODE_ST_WARM = 5;
    public static final int MODE_ST_FASCINATING = 6;
    public static final int MODE_ST_DREAMLIKE = 7;
    public static final int MODE_ST_PSY = 8;
    public static final int MODE_ST_HALL = 9;
    public static final int MODE_ST_CUSTOM = 10;
    public static final int MODE_ST_KARAOKE = 11;
    public static final int MODE_ST_SAE_POP = 12;
    public static final int MODE_ST_SAE_STUDIO = 13;


    /**
     * The row contents are mutable: a CUSTOM effect rewrites columns 0 and 2 of row 10, and
     * because the array is static that change is shared by every caller.
     */
    private static final int[][] ReverbCustomParams =
            {
                    //     RoomSize,dampening,wet,dry,width,gain
                    // index 0: none
                    {
                            4500, 8000, 1, 5000, 6500, 1500,
                    },
                    // index 1: autotune
                    // 1. close reverb
                    // 2. close echo
                    {
                            4500, 8000, 1, 5000, 6500, 1500,
                    },
                    // index 2: party
                    {
                            1940, 7200, 1200, 4500, 6500, 1200,
                    },
                    // index 3: vinyl
                    {
                            250, 400, 40, 5000, 300, 50,
                    },
                    // index 4: distant
                    {
                            6100, 4600, 735, 2261, 9800, 1200,
                    },
                    // index 5: warm
                    {
                            4500, 8000, 40, 5000, 6500, 1500,
                    },
                    // index 6: fascinating
                    {
                            500, 5000, 800, 4500, 3000, 1200,
                    },
                    // index 7: dreamlike
                    {
                            3500, 5551, 1520, 5000, 5550, 1500,
                    },
                    // index 8: psy
                    {
                            4500, 8000, 40, 5000, 6500, 1500,
                    },
                    // index 9: hall
                    {
                            2500, 7200, 2000, 3000, 7000, 900,
                    },
                    // index 10: custom
                    {
                            3600, 4500, 1200, 4500, 6500, 1200,
                    },
                    // index 11: karaoke
                    {
                            3600, 4500, 1200, 4500, 6500, 1200,
                    },
                    // index 12: sae_pop
                    {
                            4200, 4300, 1300, 4500, 6500, 1200,
                    },
                    // index 13: sae_studio
                    {
                            4500, 4500, 1200, 4500, 6500, 1200,
                    },
            };

    /**
     * Five band gains per row, sent verbatim; only the vinyl, fascinating and dreamlike rows
     * differ from the common value of 8.
     */
    private static final int[][] EQCustomGain =
            {
                    //MIC_EQ_BAND1 MIC_EQ_BAND2 MIC_EQ_BAND3 MIC_EQ_BAND4 MIC_EQ_BAND5

                    // none-none
                    {
                            8, 8, 8, 8, 8,
                    },
                    // autotune-none
                    {
                            8, 8, 8, 8, 8,
                    },
                    // party-none
                    {
                            8, 8, 8, 8, 8,
                    },
                    // vinyl-none
                    {
                            -25, -25, 1, -25, -25,
                    },
                    // distant-none
                    {
                            8, 8, 8, 8, 8,
                    },
                    // warm-none
                    {
                            8, 8, 8, 8, 8,
                    },
                    // fascinating-none
                    {
                            13, 10, 6, 9, 11,
                    },
                    // dreamlike-none
                    {
                            11, 10, 8, 7, 5,
                    },
                    // psy-none
                    {
                            8, 8, 8, 8, 8,
                    },
                    // hall-none
                    {
                            8, 8, 8, 8, 8,
                    },
                    // none-none custom
                    {
                            8, 8, 8, 8, 8,
                    },
                    // none-none karaoke
                    {
                            8, 8, 8, 8, 8,
                    },
                    // none-none sae-pop
                    {
                            8, 8, 8, 8, 8,
                    },
                    // none-none sae-studio
                    {
                            8, 8, 8, 8, 8,
                    },
            };

    /**
     * The first column is the enable flag. The other four are sent only when it is nonzero.
     */
    private static final int[][] EchoCustomParams =
            {
                    //ECHO_ENABLE ECHO_FEEDBACK ECHO_DELAY ECHO_WET ECHO_DRY

                    // none-none
                    {
                            0, 0, 0, 0, 0,
                    },
                    // autotune-none
                    {
                            0, 0, 0, 0, 0,
                    },
                    // party-none
                    {
                            0, 0, 0, 0, 0,
                    },
                    // vinyl-none
                    {
                            0, 0, 0, 0, 0,
                    },
                    // distant-none
                    {
                            0, 0, 0, 0, 0,
                    },
                    // warm-none
                    {
                            0, 0, 0, 0, 0,
                    },
                    // fascinating-off
                    {
                            0, 0, 0, 0, 0,
                    },
                    // dreamlike-HIGH_DELAY
                    {
                            1, 2600, 780, 2300, 1140,
                    },
                    // psy-none
                    {
                            0, 0, 0, 0, 0,
                    },
                    // hall-none
                    {
                            0, 0, 0, 0, 0,
                    },
                    // none-none custom
                    {
                            0, 0, 0, 0, 0,
                    },
                    // none-none karaoke
                    {
                            0, 0, 0, 0, 0,
                    },
                    // none-LOW_DELAY sae-pop
                    {
                            0, 2260, 160, 650, 1500,
                    },
                    // none-none sae-studio
                    {
                            0, 0, 0, 0, 0,
                    },
            };


    /***ktv params key***/
    // reverb params
    private static final String KEY_RB_ROOMSIZE = "vivo_ktv_rb_roomsize";
    private static final String KEY_RB_DAMP = "vivo_ktv_rb_damp";
    private static final String KEY_RB_WET = "vivo_ktv_rb_wet";
    private static final String KEY_RB_DRY = "vivo_ktv_rb_dry";
    private static final String KEY_RB_WIDTH = "vivo_ktv_rb_width";
    private static final String KEY_RB_GAIN = "vivo_ktv_rb_gain";
    // echo params
    private static final String TAG_ECHO_ENABLE = "vivo_ktv_echo_enable";
    private static final String TAG_ECHO_GAIN = "vivo_ktv_echo_feedback";
    private static final String TAG_ECHO_DELAY = "vivo_ktv_echo_delay";
    private static final String TAG_ECHO_WET = "vivo_ktv_echo_wet";
    private static final String TAG_ECHO_DRY = "vivo_ktv_echo_dry";
    // eq params
    private static final String TAG_MEQ_BAND_1 = "vivo_ktv_miceq_band1";
    private static final String TAG_MEQ_BAND_2 = "vivo_ktv_miceq_band2";
    private static final String TAG_MEQ_BAND_3 = "vivo_ktv_miceq_band3";
    private static final String TAG_MEQ_BAND_4 = "vivo_ktv_miceq_band4";
    private static final String TAG_MEQ_BAND_5 = "vivo_ktv_miceq_band5";

    /**
     * Read both by the support probe and by getMicTypeParam.
     */
    private static final String KEY_MIC_TYPE = "vivo_ktv_mic_type";

    // open/close
    private static final String KEY_KTV_MODE = "vivo_ktv_mode";
    // volume
    private static final String KEY_VOL_MIC = "vivo_ktv_volume_mic";

    /**
     * Record-source key, written by setVoiceOutParam; KEY_PLAY_SRC is the separate
     * playback-feedback key behind enableEarBack.
     */
    private static final String KEY_MIC_SRC = "vivo_ktv_rec_source";
    private static final String KEY_PLAY_SRC = "vivo_ktv_play_source";

    /**
     * Written by setExtSpeakerParam, by setCustomMode through it, and by the 18-value path.
     */
    private static final String KEY_EXT_SPKR = "vivo_ktv_ext_speaker";
    private static final String KEY_PRESET = "vivo_ktv_preset_effect";

    /**
     * Only ever written with 0, by setGramophoneParams.
     */
    private static final String TAG_REVERB = "vivo_ktv_reverb_preset";

}
