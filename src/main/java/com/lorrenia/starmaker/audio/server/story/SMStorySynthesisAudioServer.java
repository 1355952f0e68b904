/*
 * Story-synthesis variant of the common story server that fixes its server type to
 * MODE_TYPE_STORY_SYNTHESIS and adds nothing else.
 */
package com.lorrenia.starmaker.audio.server.story;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;

public class SMStorySynthesisAudioServer extends SMStoryCommonAudioServer {
    public SMStorySynthesisAudioServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.MODE_TYPE_STORY_SYNTHESIS);
    }
}
