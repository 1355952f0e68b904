/*
 * Drives a native 2D MIDI-note effect by sending command strings through AbsFilter's
 * applyFilterArgs under type 5800. The filter starts disabled, and configMidiParam turns it on
 * only after a complete sequence: SETUP_START, fetching a native param handle, reading a JSON file
 * into STMidiNoteScoreParam with Gson and handing it to STVideoParamUtils, then SETUP_END. The
 * rectangle, perfect, right-to-left and time setters each send one comma-separated string
 * formatted with Locale.US. All three changeFilter overrides return false, so configMidiParam is
 * the only way to load this filter.
 */
package com.lorrenia.stvideosdk.core.filter;

import com.google.gson.Gson;
import com.lorrenia.stvideosdk.core.jni.STVideoParamUtils;
import com.lorrenia.stvideosdk.core.param.STMidiNoteScoreParam;
import com.lorrenia.stvideosdk.core.utils.FileUtils;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.io.File;
import java.util.Locale;

/**
 * 2D midi音符滤镜效果处理类
 */
public class MidiEffectFilter extends AbsFilter {
    /**
     * 根据 type 定义的滤镜 ID
     */
    public final int RENDER_MIDI_EFFECT_FILTER_SETUP_START = TYPE_A + 1;
    /**
     * Command IDs are instance fields, but each depends only on the static TYPE_A, so they run
     * 5801 to 5807.
     */
    public final int RENDER_MIDI_EFFECT_FILTER_GET_MIDI_CONFIG = TYPE_A + 2;
    public final int RENDER_MIDI_EFFECT_FILTER_UPDATE_TIME = TYPE_A + 3;
    public final int RENDER_MIDI_EFFECT_FILTER_SET_MIDI_RECT = TYPE_A + 4;
    public final int RENDER_MIDI_EFFECT_FILTER_SET_SCORE_CONFIG = TYPE_A + 5;
    public final int RENDER_MIDI_EFFECT_FILTER_SET_PERFECT_CONFIG = TYPE_A + 6;
    public final int RENDER_MIDI_EFFECT_FILTER_SET_RTL = TYPE_A + 7;
    /**
     * SETUP_END is 5899, closing the block opened by SETUP_START.
     */
    public final int RENDER_MIDI_EFFECT_FILTER_SETUP_END = TYPE_A + 99;


    /**
     * Two perfect-type values, 0 and 1; configPerfectRect sends its perfectType as the first
     * field.
     */
    public static final int PERFECT_TYPE_PERFECT = 0;
    public static final int PERFECT_TYPE_GREAT = 1;

    /**
     * Base type; every command ID above is an offset from it.
     */
    public static final int TYPE_A = 5800;

    {
        // The instance initializer runs after super() returns and before the constructor body, so
        // typeA is already 5800 when enableFilter(false) is called.
        typeA = TYPE_A;
    }

    public MidiEffectFilter() {
        super();
        //主动不启用滤镜，当且配置成功，则启用滤镜
        enableFilter(false);
    }

    @Override
    public boolean changeFilter(String filterConfigJsonPath) {
        return false;
    }

    @Override
    public boolean changeFilter(String filterPath, float intensity) {
        return false;
    }

    @Override
    public boolean changeFilter(FilterParam filterParam) {
        return false;
    }

    /**
     * 加载滤镜配置文件
     */
    public boolean configMidiParam(String paramPath) {
        //1.通知滤镜开始加载配置文件
        applyFilterArgs(typeA, RENDER_MIDI_EFFECT_FILTER_SETUP_START, "");

        // A handle of 0 means no native config object; returning here skips SETUP_END and leaves
        // the filter disabled.
        long midiParamInstance = getParamInstance(typeA, RENDER_MIDI_EFFECT_FILTER_GET_MIDI_CONFIG);
        Logger.e(String.format("MidiEffectFilter-->>midiParamInstance: %d", midiParamInstance));
        if (midiParamInstance == 0L) {
            return false;
        }

        // Any failure to read, parse or pass on the file returns false before SETUP_END, so the
        // filter is not enabled.
        try {
            File paramFile = new File(paramPath);
            String paramJson = FileUtils.getConfigJsonStr(paramFile);
            Gson gson = new Gson();
            STMidiNoteScoreParam midiNoteScoreParam = gson.fromJson(paramJson, STMidiNoteScoreParam.class);
            STVideoParamUtils.configMidiParam(midiParamInstance, midiNoteScoreParam);

        } catch (Exception e) {
            return false;
        }

        applyFilterArgs(typeA, RENDER_MIDI_EFFECT_FILTER_SETUP_END, "");
        enableFilter(true);
        return true;
    }

    public void configMidiRect(int startX, int startY, int width, int height) {
        // For example, (10, 20, 300, 100) is sent as "10,20,300,100".
        applyFilterArgs(typeA, RENDER_MIDI_EFFECT_FILTER_SET_MIDI_RECT, String.format(Locale.US, "%d,%d,%d,%d", startX, startY, width, height));
    }
    public void configScoreRect(int startX, int startY, int width, int height) {
        // Same four-integer format as configMidiRect, under the score config command.
        applyFilterArgs(typeA, RENDER_MIDI_EFFECT_FILTER_SET_SCORE_CONFIG, String.format(Locale.US, "%d,%d,%d,%d", startX, startY, width, height));
    }
    public void configPerfectRect(int perfectType, String filePath, float rateWidth, float rateHeight, int startX, int startY) {
        // %f writes six decimals under Locale.US, so perfectType 0, "a.png", 0.5, 0.25, 10, 20
        // becomes "0,a.png,0.500000,0.250000,10,20".
        applyFilterArgs(typeA, RENDER_MIDI_EFFECT_FILTER_SET_PERFECT_CONFIG, String.format(Locale.US, "%d,%s,%f,%f,%d,%d", perfectType, filePath, rateWidth, rateHeight, startX, startY));
    }
    public void configRTL(boolean isRTL) {
        // The flag is sent as "1" for true and "0" for false.
        applyFilterArgs(typeA, RENDER_MIDI_EFFECT_FILTER_SET_RTL, String.format(Locale.US, "%d", isRTL?1:0));
    }
    public void updateTime(int timeMS) {
        // The time in milliseconds is sent as a bare integer string, e.g. "1500".
        applyFilterArgs(typeA, RENDER_MIDI_EFFECT_FILTER_UPDATE_TIME, String.format(Locale.US, "%d", timeMS));
    }
}
