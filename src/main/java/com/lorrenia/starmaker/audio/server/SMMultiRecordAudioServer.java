/*
 * Multi-track recording server that only fixes the server type to MULTI_RECORD and inherits all
 * capture behaviour.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;

/**
 * 多路录制音频服务
 */
public class SMMultiRecordAudioServer extends CaptureCommonAudioServer {

    public SMMultiRecordAudioServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.MULTI_RECORD);
    }
}
