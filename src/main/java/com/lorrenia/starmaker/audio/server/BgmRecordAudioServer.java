/*
 * Capture server fixed to the BGM_RECORD type, with all behavior inherited from
 * CaptureCommonAudioServer.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;

public class BgmRecordAudioServer extends CaptureCommonAudioServer {
    public BgmRecordAudioServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.BGM_RECORD);
    }
}
