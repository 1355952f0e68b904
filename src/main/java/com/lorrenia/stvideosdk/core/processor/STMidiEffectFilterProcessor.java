/*
 * Sets up a magic-mode filter processor linked to a MidiEffectFilter, in the same order as the 3D
 * magic processor: native filters first, then the texture and image-data callbacks, then this
 * object as the filter's argument listener. The configuration methods and updateTime pass values
 * to the MidiEffectFilter. These cover the MIDI parameter file, the MIDI and score rectangles, the
 * score effect and right-to-left layout. Enable and argument requests from the filter come back
 * through the listener methods into native code.
 */
package com.lorrenia.stvideosdk.core.processor;

import com.lorrenia.stvideosdk.core.filter.IFilterArgChangeListener;
import com.lorrenia.stvideosdk.core.filter.MidiEffectFilter;
import com.lorrenia.stvideosdk.core.jni.STImageDataCallback;
import com.lorrenia.stvideosdk.core.jni.STTextureCallback;
import com.lorrenia.stvideosdk.core.param.STScoreEffectParam;

public class STMidiEffectFilterProcessor extends FilterProcessor implements IFilterArgChangeListener {

    private MidiEffectFilter midiEffectFilter;
    private STTextureCallback mTextureCallback;

    public STMidiEffectFilterProcessor() {
        this(-1);
    }

    /**
     * prefer_width is passed to the native create call as its extra value. The no-argument
     * constructor uses -1.
     */
    public STMidiEffectFilterProcessor(int prefer_width) {
        super(MODE_PROCESS_MAGIC, prefer_width);

        // Runs before the listener is registered at the end of the constructor, so no forwarded
        // argument change can reach uninitialised filters.
        initFilters();

        midiEffectFilter = new MidiEffectFilter();
        mTextureCallback = new STTextureCallback();
        setImageTextureCallback(mTextureCallback);
        setImageDataCallback(new STImageDataCallback());

        midiEffectFilter.setFilterArgChangeListener(this);
    }

    public boolean configMidiParam(String midiParamPath) {
        return midiEffectFilter.configMidiParam(midiParamPath);
    }

    public void configMidiRect(int midi_rect_x, int midi_rect_y, int midi_rect_w, int midi_rect_h) {
        midiEffectFilter.configMidiRect(midi_rect_x, midi_rect_y, midi_rect_w, midi_rect_h);
    }

    public void configScoreRect(int score_rect_x, int score_rect_y, int score_rect_w, int score_rect_h) {
        midiEffectFilter.configScoreRect(score_rect_x, score_rect_y, score_rect_w, score_rect_h);
    }
    public void configPerfectRect(int type, String pic_path ,float perfect_w, float perfect_h,int text_w,int num_item_w) {
        midiEffectFilter.configPerfectRect(type,pic_path,perfect_w,perfect_h,text_w,num_item_w);
    }

    /**
     * Produces the same configPerfectRect call as the method above: imageWidth and imageHeight
     * become the width and height, and textWidth and numItemWidth fill the last two slots. A null
     * param throws NullPointerException.
     */
    public void configScoreEffectParam(STScoreEffectParam param) {
        midiEffectFilter.configPerfectRect(param.type, param.imgPath, param.imageWidth, param.imageHeight, param.textWidth, param.numItemWidth);
    }

    public void configRTL(boolean rtl) {
        midiEffectFilter.configRTL(rtl);
    }

    public void updateTime(int time) {
        midiEffectFilter.updateTime(time);
    }

    @Override
    public void onFilterEnable(int filterType, boolean enable) {
        // Sends the MIDI filter's enable request to the native processor through the inherited
        // method.
        setFilterEnable(filterType, enable);
    }

    @Override
    public void onFilterArgChange(int filterType, int argType, String args) {
        // Sends the MIDI filter's argument change to the native processor through the inherited
        // method.
        setFilterArgs(filterType, argType, args);
    }
}
