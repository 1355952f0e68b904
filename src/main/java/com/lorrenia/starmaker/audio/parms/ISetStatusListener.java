/*
 * Callback receiving the outcome of a status change request, with the resulting ServerStatus
 * inside an SMAudioResult.
 */
package com.lorrenia.starmaker.audio.parms;

import com.lorrenia.starmaker.audio.server.IAudioServer;

public interface ISetStatusListener {

    void onSetStatusComplete(SMAudioResult<IAudioServer.ServerStatus> result);

}
