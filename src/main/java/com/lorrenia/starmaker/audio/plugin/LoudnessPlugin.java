/*
 * Keeps a rolling window of the last three accepted vocal loudness readings and stores it as JSON
 * under "key_plugin_vocal_loudness" through SMAudioDataUtil. saveFinishResult screens an
 * SMFinishResult by sentence count or voiced duration and by loudness range, reloads the model,
 * appends the reading and writes it back. The getters reparse storage on every call, so nothing is
 * cached in the singleton.
 */
package com.lorrenia.starmaker.audio.plugin;

import com.google.gson.Gson;
import com.lorrenia.starmaker.audio.parms.SMFinishResult;
import com.lorrenia.starmaker.utils.SMAudioDataUtil;

public class LoudnessPlugin {

    private static LoudnessPlugin mInstance;
    private static Object mObject = new Object();

    private final int VALID_SENTENCE_NUMBER = 5;
    private final int VALID_VOCAL_DURATION = 15000;
    private final double VALID_MIN_LOUDNESS_VALUE = -50;
    private final double VALID_MAX_LOUDNESS_VALUE = -10;
    private final double DEFAULT_VOCAL_LOUDNESS = -14.57;

    private LoudnessPlugin() {

    }

    public static LoudnessPlugin getInstance() {
        synchronized (mObject) {
            if (mInstance == null) {
                mInstance = new LoudnessPlugin();
            }
            return mInstance;
        }
    }

    public void saveFinishResult(SMFinishResult smFinishResult) {
        int validSentenceNumber = smFinishResult.getSingedValidSentenceNum();
        long validDuration = smFinishResult.getVoiceEndTimeMs() - smFinishResult.getVoiceStartTimeMs();
        // Passes with at least 5 valid sentences or a voiced span longer than 15000 ms. For
        // example, 2 sentences over 16000 ms is accepted.
        if (validSentenceNumber >= VALID_SENTENCE_NUMBER || validDuration > VALID_VOCAL_DURATION) {
            // Only readings strictly between -50 and -10 are stored. Unlike the live plugin, a
            // reading equal to the -14.57 default is accepted too. Every stored value is therefore
            // nonzero, which keeps the zero-means-empty slot rule consistent.
            if (smFinishResult.getVocalLoudness() < VALID_MAX_LOUDNESS_VALUE && smFinishResult.getVocalLoudness() > VALID_MIN_LOUDNESS_VALUE) {
                VocalLoudnessModel smVocalLoudnessModel = getVocalLoudnessModel();
                smVocalLoudnessModel.addLoudness(smFinishResult.getVocalLoudness());
                String result = new Gson().toJson(smVocalLoudnessModel);
                SMAudioDataUtil.getInstance().saveString("key_plugin_vocal_loudness", result);
            }
        }
    }

    public boolean isVocalLoudnessValid() {
        return getVocalLoudnessModel().isLoudnessValid();
    }

    public double getVocalLoudness() {
        VocalLoudnessModel smVocalLoudnessModel = getVocalLoudnessModel();
        return smVocalLoudnessModel.getLoudness();
    }

    /**
     * Falls back to an all-zero model when storage is empty, unparseable or parses to null.
     */
    private VocalLoudnessModel getVocalLoudnessModel() {
        String content = SMAudioDataUtil.getInstance().getString("key_plugin_vocal_loudness", "");
        Gson gson = new Gson();
        VocalLoudnessModel smVocalLoudnessModel = null;
        try {
            smVocalLoudnessModel = gson.fromJson(content, VocalLoudnessModel.class);
        } catch (Exception e) {
            smVocalLoudnessModel = null;
        }
        if (smVocalLoudnessModel == null) {
            smVocalLoudnessModel = new VocalLoudnessModel();
        }
        return smVocalLoudnessModel;
    }


    class VocalLoudnessModel {
        public double firstLoudness, secondLoudness, thirdLoudness;

        /**
         * Slots fill in order while they are 0. After that the window shifts left: -30, -25, -20
         * plus -15 becomes -25, -20, -15.
         */
        public void addLoudness(double loudness) {
            if (firstLoudness == 0) {
                firstLoudness = loudness;
            } else if (secondLoudness == 0) {
                secondLoudness = loudness;
            } else if (thirdLoudness == 0) {
                thirdLoudness = loudness;
            } else {
                firstLoudness = secondLoudness;
                secondLoudness = thirdLoudness;
                thirdLoudness = loudness;
            }
        }

        /**
         * Returns -14.57 until three readings exist. With -25, -20 and -15 stored it returns -20.
         */
        public double getLoudness() {
            if (thirdLoudness == 0) {
                return DEFAULT_VOCAL_LOUDNESS;
            }
            return (firstLoudness + secondLoudness + thirdLoudness) / 3;
        }

        public boolean isLoudnessValid() {
            return thirdLoudness != 0;
        }
    }
}
