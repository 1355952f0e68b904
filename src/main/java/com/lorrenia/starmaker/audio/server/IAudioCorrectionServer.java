package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.ICorrectionCallback;
import com.lorrenia.starmaker.audio.parms.SMAudioCorrectionParam;

import java.util.ArrayList;

/**
 * 修音模块 e.g status use method demo:
 * server = new SMAudioCorrectionServer();
 * server.init(param);
 * server.setCallback(callback);
 *
 * server.start();
 *
 * 顺序调用示例：
 * server.start();
 * server.setCorrectionLevel(1);
 * server.setCorrectionLevel(2);
 * server.stop()
 *
 * 乱序调用示例：
 * server.setCorrectionLevel(1);
 * server.start();
 * server.setCorrectionLevel(2);
 * server.stop()
 *
 */

public interface IAudioCorrectionServer {
    /**
     * Must run first; SMAudioCorrectionServer keeps the param only after native init succeeds, and
     * later level calls read output paths from it.
     */
    void init(SMAudioCorrectionParam param) throws SMAudioException;
    void setCallback(ICorrectionCallback callback) throws SMAudioException;
    /**
     * May be called before or after start(), as in the examples above. In SMAudioCorrectionServer,
     * level 0 makes start and stop do nothing.
     */
    void setCorrectionLevel(int level) throws SMAudioException;

    void start() throws SMAudioException;
    void stop() throws SMAudioException;

    ArrayList<SMMidiNote> getSrcMidiList();
    ArrayList<SMMidiNote> getOutMidiList();
    int getCorrectSentenceNum();
    void release();
}
