/*
 * Abstract base that implements five callback interfaces and also holds one public reference of
 * each of those interface types.
 */
package com.lorrenia.starmaker.audio.parms;

public abstract class SMRecordNoteCallback implements INoteCallback, INoteTimePitchHitCallback, IScoreCallback,
        INewScoreCallback, ISentenceEndCallback {

    public INoteCallback mNoteCallback;
    public INoteTimePitchHitCallback mNoteTimePitchHitCallback;
    public IScoreCallback mScoreCallback;
    public INewScoreCallback mNewScoreCallback;
    public ISentenceEndCallback mSentenceEndCallback;
}
