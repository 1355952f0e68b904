/*
 * Capture server fixed to the BGM_EDIT type, with all behavior inherited from
 * CaptureCommonAudioServer.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;

public class BgmEditAudioServer extends CaptureCommonAudioServer {
    public BgmEditAudioServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.BGM_EDIT);
    }
}
