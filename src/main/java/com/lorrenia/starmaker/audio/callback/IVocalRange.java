package com.lorrenia.starmaker.audio.callback;

/**
 * Vocal range tables: for each MIDI note its name and its pitch in Hz, and the voice parts.
 */
public interface IVocalRange {

    String[] NOTE_NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    /**
     * Name of each MIDI note 0..127, e.g. 60 is "C4".
     */
    String[] VocalRangeStringValue = noteNames();

    /**
     * Pitch in Hz of each MIDI note 0..127 (A4 = 69 = 440 Hz).
     */
    float[] VocalRangeValue = noteFrequencies();

    enum VOCAL_RANGE_PART {
        VOICE_PART_BASS, VOICE_PART_BARITONE, VOICE_PART_TENOR, VOICE_PART_ALTO, VOICE_PART_MEZZO, VOICE_PART_SOPRANO
    }

    /**
     * Index into the tables for a MIDI note; notes outside 0..127 take the nearest end.
     */
    static int getVocalRangeIndex(int midi) {
        return Math.max(0, Math.min(VocalRangeStringValue.length - 1, midi));
    }

    private static String[] noteNames() {
        String[] names = new String[128];
        for (int i = 0; i < names.length; i++) {
            names[i] = NOTE_NAMES[i % 12] + (i / 12 - 1);
        }
        return names;
    }

    private static float[] noteFrequencies() {
        float[] values = new float[128];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) (440.0 * Math.pow(2.0, (i - 69) / 12.0));
        }
        return values;
    }
}
