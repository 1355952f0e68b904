/*
 * Holds the four paths handed to the constructor: one input vocal file and one output file for
 * each of three levels. There are no setters, so an object's paths stay fixed once it is built.
 */
package com.lorrenia.starmaker.audio.parms;

/**
 * Input vocal file and the output file of each correction level.
 */
public class SMAudioCorrectionParam {
    private String srcVoicePath;
    private String lowLevelOutFilePath;
    private String middleLevelOutFilePath;
    private String highLevelOutFilePath;

    /**
     * Stores each path as given, with no check for null, emptiness or whether the file exists; the
     * three output paths are in low, middle, high order.
     */
    public SMAudioCorrectionParam(String srcVoicePath, String lowLevelOutFilePath,
                                  String middleLevelOutFilePath, String highLevelOutFilePath) {
        this.srcVoicePath = srcVoicePath;
        this.lowLevelOutFilePath = lowLevelOutFilePath;
        this.middleLevelOutFilePath = middleLevelOutFilePath;
        this.highLevelOutFilePath = highLevelOutFilePath;
    }

    public String getSrcVoicePath() {
        return srcVoicePath;
    }

    public String getLowLevelOutFilePath() {
        return lowLevelOutFilePath;
    }

    public String getMiddleLevelOutFilePath() {
        return middleLevelOutFilePath;
    }

    public String getHighLevelOutFilePath() {
        return highLevelOutFilePath;
    }
}
