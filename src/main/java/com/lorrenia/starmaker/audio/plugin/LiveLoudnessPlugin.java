/*
 * Keeps a rolling window of the last three accepted vocal loudness readings from live finished
 * takes and stores it as JSON under the key "key_plugin_live_vocal_loudness" through
 * SMAudioDataUtil. saveFinishResult screens an SMFinishResult, reloads the stored model, appends
 * the reading and writes the whole model back. isFinishResultValid applies the same screen without
 * storing anything. getLiveVocalLoudness and isLiveVocalLoudnessValid also reparse storage on
 * every call, so the window lives only in storage and the singleton holds no readings of its own.
 */
package com.lorrenia.starmaker.audio.plugin;

import com.google.gson.Gson;
import com.lorrenia.starmaker.audio.parms.SMFinishResult;
import com.lorrenia.starmaker.utils.SMAudioDataUtil;

public class LiveLoudnessPlugin {

    /**
     * Created lazily by getInstance while holding the lock on mObject, so concurrent first calls
     * share one instance.
     */
    private static LiveLoudnessPlugin mInstance;
    private static Object mObject = new Object();

    private final int VALID_SENTENCE_NUMBER = 5;
    private final int VALID_VOCAL_DURATION = 15000;
    private final double VALID_MIN_LOUDNESS_VALUE = -50;
    private final double VALID_MAX_LOUDNESS_VALUE = -10;
    private final double DEFAULT_VOCAL_LOUDNESS = -14.57;


    private LiveLoudnessPlugin() {

    }

    public static LiveLoudnessPlugin getInstance() {
        synchronized (mObject) {
            if (mInstance == null) {
                mInstance = new LiveLoudnessPlugin();
            }
            return mInstance;
        }
    }

    public void saveFinishResult(SMFinishResult smFinishResult) {
        int validSentenceNumber = smFinishResult.getSingedValidSentenceNum();
        long validDuration = smFinishResult.getVoiceEndTimeMs() - smFinishResult.getVoiceStartTimeMs();
        double averageLoudness = smFinishResult.getVocalLoudness();
        // Either test is enough: a take with 3 sentences but a 20000 ms voiced span passes, and so
        // does one with 5 sentences and 4000 ms.
        if (validSentenceNumber >= VALID_SENTENCE_NUMBER || validDuration > VALID_VOCAL_DURATION) {
            // Rejects a reading within 1e-6 of the -14.57 default, and any reading outside the
            // open range (-50, -10). As a result every stored value is a nonzero negative number,
            // which the model's zero-means-empty rule relies on.
            if (Math.abs(averageLoudness - DEFAULT_VOCAL_LOUDNESS) > 0.000001
                    && averageLoudness < VALID_MAX_LOUDNESS_VALUE && averageLoudness > VALID_MIN_LOUDNESS_VALUE) {
                LiveVocalLoudnessModel smLiveVocalLoudnessModel = getLiveVocalLoudnessModel();
                smLiveVocalLoudnessModel.addLoudness(averageLoudness);
                String result = new Gson().toJson(smLiveVocalLoudnessModel);
                SMAudioDataUtil.getInstance().saveString("key_plugin_live_vocal_loudness", result);
            }
        }
    }

    /**
     * Uses the same rules as saveFinishResult, so a true result here means saveFinishResult would
     * store the reading.
     */
    public boolean isFinishResultValid(SMFinishResult smFinishResult) {
        double averageLoudness = smFinishResult.getVocalLoudness();
        boolean existsEnoughSentences = smFinishResult.getSingedValidSentenceNum() >= VALID_SENTENCE_NUMBER;
        boolean existsEnoughTime = smFinishResult.getVoiceEndTimeMs() - smFinishResult.getVoiceStartTimeMs() > VALID_VOCAL_DURATION;
        boolean isValid = Math.abs(averageLoudness - DEFAULT_VOCAL_LOUDNESS) > 0.000001
                && averageLoudness < VALID_MAX_LOUDNESS_VALUE && averageLoudness > VALID_MIN_LOUDNESS_VALUE;
        return ((existsEnoughSentences || existsEnoughTime) && isValid);
    }

    public boolean isLiveVocalLoudnessValid() {
        return getLiveVocalLoudnessModel().isLoudnessValid();
    }

    public double getLiveVocalLoudness() {
        LiveVocalLoudnessModel smLiveVocalLoudnessModel = getLiveVocalLoudnessModel();
        return smLiveVocalLoudnessModel.getLoudness();
    }

    /**
     * If storage holds nothing, unparseable JSON, or JSON that parses to null, the result is a
     * fresh model whose three slots are all 0.
     */
    private LiveVocalLoudnessModel getLiveVocalLoudnessModel() {
        String content = SMAudioDataUtil.getInstance().getString("key_plugin_live_vocal_loudness", "");
        Gson gson = new Gson();
        LiveVocalLoudnessModel smLiveVocalLoudnessModel = null;
        try {
            smLiveVocalLoudnessModel = gson.fromJson(content, LiveVocalLoudnessModel.class);
        } catch (Exception e) {
            smLiveVocalLoudnessModel = null;
        }
        if (smLiveVocalLoudnessModel == null) {
            smLiveVocalLoudnessModel = new LiveVocalLoudnessModel();
        }
        return smLiveVocalLoudnessModel;
    }

    class LiveVocalLoudnessModel {
        public double firstLoudness, secondLoudness, thirdLoudness;

        /**
         * A slot holding 0 counts as empty, so the slots fill in order. Once all three are full,
         * the oldest is dropped: slots -20, -22, -24 plus a new -18 become -22, -24, -18.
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
         * Until the third slot is filled this returns the -14.57 default. With -20, -22 and -24
         * stored it returns -22.
         */
        public double getLoudness() {
            if (thirdLoudness == 0) {
                return DEFAULT_VOCAL_LOUDNESS;
            }
            return (firstLoudness + secondLoudness + thirdLoudness) / 3;
        }

        /**
         * The third slot fills last, so a nonzero value there means three readings have been
         * stored.
         */
        public boolean isLoudnessValid() {
            return thirdLoudness != 0;
        }
    }
}
