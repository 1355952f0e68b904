/*
 * Binds CaptureCommonAudioServer to the MULTI_EDIT server type and adds nothing else, so all
 * behavior comes from the superclass.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;

public class MultiEditAudioServer extends CaptureCommonAudioServer {

    public MultiEditAudioServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.MULTI_EDIT);
    }

}
