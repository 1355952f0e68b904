/*
 * Source-retained int constants numbered 0 to 7 in order, one for each audio source kind, used as
 * annotation-checked ints.
 */
package com.lorrenia.starmaker.audio.basic;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AudioSourceType {
    int AST_ACCOMPANY = 0;
    int AST_VOCAL = 1;
    int AST_GUIDE = 2;
    int AST_CORRECTION_OUT = 3;
    int AST_SHORT_MUSIC = 4;
    int AST_MIDI_SCORE = 5;
    int AST_GUIDE_VOCAL = 6;
    int AST_VOCAL_BEFORE_AEC = 7;
}
