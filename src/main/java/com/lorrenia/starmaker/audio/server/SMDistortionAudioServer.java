/*
 * Audio server of type DISTORTION_TEST that inherits all behaviour of SMBasicAudioServer
 * unchanged, including the plain SMAudioServer.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;

public class SMDistortionAudioServer extends SMBasicAudioServer {

    public SMDistortionAudioServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.DISTORTION_TEST);
    }
}
