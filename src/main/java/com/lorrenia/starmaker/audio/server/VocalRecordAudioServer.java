/*
 * Declares a basic audio server whose only addition is fixing its type to VOCAL_RECORD; everything
 * else comes from SMBasicAudioServer.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;

public class VocalRecordAudioServer extends SMBasicAudioServer {

    public VocalRecordAudioServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.VOCAL_RECORD);
    }
}
