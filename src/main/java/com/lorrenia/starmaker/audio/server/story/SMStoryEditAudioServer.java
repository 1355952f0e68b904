/*
 * Story-edit variant of the common story server that fixes its server type to MODE_TYPE_STORY_EDIT
 * and adds nothing else.
 */
package com.lorrenia.starmaker.audio.server.story;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;

public class SMStoryEditAudioServer extends SMStoryCommonAudioServer{
    public SMStoryEditAudioServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.MODE_TYPE_STORY_EDIT);
    }
}
