/*
 * Keeps the accompaniment, guide and voice state of a stream engine, including volumes, mute
 * flags, role and effect settings. toJsonObject copies part of that state into a new JSONExtObject
 * on each call.
 */
package com.jalbetec.model;

import com.jalbetec.utils.JSONExtObject;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;

/**
 * classname:上下文model
 */
public class StreamEngineContext {
    public String accompanyPath;
    public String guidePath;
    public long accompanyPosition;

    public int accompanyVolume = 50;
    public int voiceVolume = 70;
    public int guideVolume = 50;

    public boolean muteLocal;
    public boolean muteVoice;

    public int role = 3;
    public boolean hasSetEQ;
    public AEParam effectParam;
    public AEParam eqEffectParam;

    public int accompanyState = 6;

    public boolean enableVoicebackToHeadphone;
    public AudioEffects effectType = AudioEffects.NONE;

    /**
     * Writes both paths, playback position and state, the three volumes, both mute flags and
     * effectType; role, hasSetEQ, both AEParam objects and enableVoicebackToHeadphone are not
     * written.
     */
    public JSONExtObject toJsonObject() {
        JSONExtObject jsonObject = new JSONExtObject();
        jsonObject.put("accompanyPath", accompanyPath);
        jsonObject.put("guidePath", guidePath);

        jsonObject.put("accompanyPosition", accompanyPosition);
        jsonObject.put("accompanyState", accompanyState);
        jsonObject.put("accompanyVolume", accompanyVolume);
        jsonObject.put("voiceVolume", voiceVolume);
        jsonObject.put("guideVolume", guideVolume);

        jsonObject.put("muteLocal", muteLocal);
        jsonObject.put("muteVoice", muteVoice);

        jsonObject.put("effectType", effectType);
        return jsonObject;
    }
}
