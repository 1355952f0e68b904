/*
 * Audio server fixed to the BGM_SYNTHESIS type, adding nothing to SMAudioServer.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;

public class BgmSynthesisServer extends SMAudioServer {

    public BgmSynthesisServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.BGM_SYNTHESIS);
    }
}
