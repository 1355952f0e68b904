/*
 * Listener whose one method receives a new IAudioServer.ServerStatus value.
 */
package com.lorrenia.starmaker.audio.parms;

import com.lorrenia.starmaker.audio.server.IAudioServer;

public interface IServerStatusChangeListener {
    void onStatusChanged(IAudioServer.ServerStatus serverStatus);
}
