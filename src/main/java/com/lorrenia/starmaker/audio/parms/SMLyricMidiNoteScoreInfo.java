/*
 * Collects the lyric sentences, MIDI notes and live pitch and sentence scores of one singing
 * session, and packs them into a LyricMidiNoteScoreParam whose data is flat int arrays that Gson
 * can serialize. Callers fill the lists with addSentenceList, addNoteList, addMidiScore and
 * addSentenceScore. They call configSingSentenceList to set the singer's role bean and the JSON of
 * an earlier param. getMidiNoteScoreArrayObject then parses that JSON again and builds a fresh
 * param from the current lists. It merges the two sentence by sentence, so sentences without a new
 * score keep earlier ones, and can map times through an AudioSpeedModel. The static
 * clipLyricMidiNoteScoreParam works on JSON alone and blanks scores outside a time window.
 */
package com.lorrenia.starmaker.audio.parms;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteScore;
import com.lorrenia.starmaker.utils.AudioSpeedModel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SMLyricMidiNoteScoreInfo {

    /**
     * Replaced as a whole by addSentenceList; list position is the sentence index written into
     * sentenceListArray and checked by clip.
     */
    private List<SMLyricSentBean> sentenceList = new ArrayList<>();
    /**
     * Replaced as a whole by addNoteList; each note becomes one start, duration, cents triple.
     */
    private ArrayList<SMMidiNote> noteList    = new ArrayList<>();
    private SMNoteScoreList       noteScoreList       = new SMNoteScoreList();
    /**
     * Besides its scores, the merge reads each entry's startTime and endTime from here to choose
     * which note scores survive.
     */
    private SMSentenceScoreList   sentenceScoreList   = new SMSentenceScoreList();
    /**
     * Stays null until configSingSentenceList runs; while it is null, getMidiNoteScoreArrayObject
     * returns only the parsed earlier JSON.
     */
    private SingRoleLyricBean     singRoleLyricBean;
    /**
     * Held as text and parsed again on every getMidiNoteScoreArrayObject call; a malformed string
     * only shows up then, as a logged parse failure.
     */
    private String                lyricMidiNoteScoreParamJson;

    public void addSentenceList(List<SMLyricSentBean> lyricSentBeanList) {
        // A null list leaves the current sentences unchanged, while an empty list clears them.
        if (lyricSentBeanList == null)
            return;
        sentenceList.clear();
        sentenceList.addAll(lyricSentBeanList);

        // 初始化sentence scoreList
        sentenceScoreList.setSentenceSize(lyricSentBeanList);
    }

    /**
     * 多人唱歌：配置单句歌词列表
     *
     * @param singRoleLyricBean              当前角色歌词
     * @param lyricSentBeanList              合唱歌词列表
     * @param singSentenceIndex              当前唱的句子索引
     * @param lyricMidiNoteScoreArrayIndex   LyricMidiNoteScoreParam 里的句子索引
     * @param lyricMidiNoteScoreParamJson    LyricMidiNoteScoreParam序列化后的参数
     * @return 始终为 true
     */
    public boolean configSingSentenceList(SingRoleLyricBean singRoleLyricBean, List<SMLyricSentBean> lyricSentBeanList,
                                              int singSentenceIndex, int lyricMidiNoteScoreArrayIndex,
                                              String lyricMidiNoteScoreParamJson) {
        this.singRoleLyricBean = singRoleLyricBean;
        sentenceScoreList.configSingleSentence(lyricSentBeanList, singSentenceIndex,
                lyricMidiNoteScoreArrayIndex);
        noteScoreList.configSingleSentence(lyricSentBeanList);

        this.lyricMidiNoteScoreParamJson = lyricMidiNoteScoreParamJson;
        return true;
    }

    public void addNoteList(List<SMMidiNote> noteList) {
        // Null is ignored and keeps the previous notes; an empty list clears them.
        if (noteList == null)
            return;
        this.noteList.clear();
        this.noteList.addAll(noteList);
    }

    public void addMidiScore(double time, int pitch, int quality) {
        noteScoreList.add(new SMNoteScore(time, pitch, quality));
    }

    public void addSentenceScore(int sentenceIndex, int score) {
        // A negative index is dropped without any error.
        if (sentenceIndex >= 0)
            sentenceScoreList.add(sentenceIndex, score);
    }

    public void seek(long time) {
        // Moves both score lists to the same time; the two methods below move one list each.
        sentenceScoreList.seek(time);
        noteScoreList.seek(time);
    }

    public void seekSentenceScore(long time) {
        sentenceScoreList.seek(time);
    }

    public void seekNoteScore(long time) {
        noteScoreList.seek(time);
    }

    public List<SMLyricSentBean> getSentenceList() {
        return sentenceList;
    }

    public List<SMMidiNote> getNoteList() {
        return noteList;
    }

    /**
     * note Score 已经过滤
     */
    public List<SMNoteScore> getNoteScoreList() {
        return noteScoreList.getNoteScoreList();
    }

    @Override
    public String toString() {
        return "SMLyricMidiNoteScoreInfo{" + "sentenceList=" + sentenceList + ", noteList=" + noteList +
                ", midiScoreList=" + noteScoreList +
                '}';
    }

    public LyricMidiNoteScoreParam getMidiNoteScoreArrayObject(int singSentenceIndex) {
        // With no speed model, every time in the result stays on the original timeline.
        return getMidiNoteScoreArrayObject(singSentenceIndex, null);
    }

    public LyricMidiNoteScoreParam getMidiNoteScoreArrayObject(int singSentenceIndex,
                                                               AudioSpeedModel audioSpeedModel) {
        int midiNoteSize     = noteList.size();
        int sentenceSize     = sentenceList.size();
        int midiScoreSize    = noteScoreList.size();
        int sentenceScoreLen = sentenceScoreList.size();

        LyricMidiNoteScoreParam parseNew = null;
        try {
            // Empty or unparsable JSON leaves parseNew null, and the merge then returns the newly
            // built param unchanged.
            if (!TextUtils.isEmpty(lyricMidiNoteScoreParamJson)) {
                parseNew = new Gson().fromJson(lyricMidiNoteScoreParamJson,
                        LyricMidiNoteScoreParam.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no role set, or no notes or sentences, the earlier record is returned as parsed
        // (possibly null) and nothing new is merged.
        if (singRoleLyricBean == null || midiNoteSize == 0 || sentenceSize == 0)
            return parseNew;

        // An earlier record from the other role has each of its sentence scores set to -1 in
        // place, so the merge keeps none of them; its md5 fields are still read below. Example:
        // [0,80,1,75] becomes [0,-1,1,-1].
        if (parseNew != null && parseNew.role != singRoleLyricBean.role) {
            int[] sentenceScoreArray = parseNew.sentenceScoreArray;
            if (sentenceScoreArray != null && sentenceScoreArray.length > 0) {
                int len = sentenceScoreArray.length / 2;
                for (int i = 0; i < len; i++) {
                    sentenceScoreArray[i * 2 + 1] = -1;
                }
            }
        }

        LyricMidiNoteScoreParam param = new LyricMidiNoteScoreParam();

        param.role = singRoleLyricBean.role;
        // The owner writes its own md5 values into the src fields. Any other role copies the src
        // values from the earlier record (empty when there is none) and puts its own values into
        // the join fields.
        if (singRoleLyricBean.role == Role.SING_OWNER) {
            param.srcMidiMd5 = singRoleLyricBean.midiMd5;
            param.srcLyricMd5 = singRoleLyricBean.lyricMd5;
        } else {
            param.srcMidiMd5 = (parseNew != null) ? parseNew.srcMidiMd5 : "";
            param.srcLyricMd5 = (parseNew != null) ? parseNew.srcLyricMd5 : "";
            param.joinMidiMd5 = singRoleLyricBean.midiMd5;
            param.joinLyricMd5 = singRoleLyricBean.lyricMd5;
        }

        // midiNoteArray
        int start, end, cent, duration;
        // Three ints per note in the order start, duration, cents, so note i starts at slot i*3.
        param.midiNoteArray = new int[midiNoteSize * 3];
        for (int i = 0; i < midiNoteSize; i++) {
            SMMidiNote midiNote = noteList.get(i);
            start = midiNote.getStartTime();
            duration = midiNote.getDuration();
            cent = midiNote.getCents();
            param.midiNoteArray[i * 3] = start;
            param.midiNoteArray[i * 3 + 1] = duration;
            param.midiNoteArray[i * 3 + 2] = cent;
        }

        // 句子列表
        param.sentenceListArray = new int[sentenceSize * 2];
        for (int i = 0; i < sentenceSize; i++) {
            SMLyricSentBean sentence = sentenceList.get(i);
            start = sentence.getStartTime();
            end = sentence.getEndTime();
            param.sentenceListArray[i * 2] = start;
            param.sentenceListArray[i * 2 + 1] = end;
        }

        // 音符列表评分
        int     quality;
        double  time;
        int     pitch;
        SMNoteScore smMidiScore;
        // Three ints per sample: time truncated toward zero (1234.9 becomes 1234), pitch, then the
        // isHit value.
        param.noteScoreArray = new int[midiScoreSize * 3];
        for (int i = 0; i < midiScoreSize; i++) {
            smMidiScore = noteScoreList.get(i);
            time = smMidiScore.time;
            pitch = smMidiScore.pitch;
            quality = smMidiScore.isHit;
            param.noteScoreArray[i * 3] = (int) time;
            param.noteScoreArray[i * 3 + 1] = pitch;
            param.noteScoreArray[i * 3 + 2] = quality;
        }

        SMSentenceScoreList.SentenceScoreParam smSentenceScore;
        param.sentenceScoreArray = new int[sentenceScoreLen * 2];
        // A factor below 1, including 0, is raised to 1, so scaling never lowers a score. Example:
        // 90 with factor 1.2 gives 108, which is capped at 100 below.
        float factor = (singRoleLyricBean.sentenceScoreFactor < 1) ? 1 : singRoleLyricBean.sentenceScoreFactor;
        for (int i = 0; i < sentenceScoreLen; i++) {
            smSentenceScore = sentenceScoreList.get(i);
            param.sentenceScoreArray[i * 2] = smSentenceScore.index;
            // A negative score becomes -1 without scaling; otherwise the product is truncated, so
            // 70 × 1.15 gives 80.
            int score = smSentenceScore.score < 0 ? -1 : (int) (smSentenceScore.score * factor);
            if (score > 100) {
                score = 100;
            }
            param.sentenceScoreArray[i * 2 + 1] = score;
        }

        // Scores after the current sentence are set to -1 so the merge takes earlier values for
        // them. Example: singSentenceIndex 2 with five entries blanks entries 3 and 4. Index 0 or
        // below changes nothing, and i counts list positions, not the stored index field.
        if (singSentenceIndex > 0) {
            for (int i = singSentenceIndex + 1; i < sentenceScoreLen; i++) {
                param.sentenceScoreArray[i * 2 + 1] = -1;
            }
        }

        // The merge runs before the speed mapping, so points taken from the earlier record are
        // mapped as well.
        LyricMidiNoteScoreParam lyricMidiNoteScoreParam = mergeLyricMidiNoteScoreParam(parseNew, param);

        if (audioSpeedModel != null) {
            applySpeedAndFilterBySentence(lyricMidiNoteScoreParam, audioSpeedModel);
        }

        return lyricMidiNoteScoreParam;
    }

    // 应用速度变换并根据句子范围过滤分数的辅助方法
    private void applySpeedAndFilterBySentence(LyricMidiNoteScoreParam param, AudioSpeedModel audioSpeedModel) {
        // Maps sentence and note times onto the speed-adjusted timeline and then drops note scores
        // that fall outside every mapped sentence; it writes into the given param.
        if (param == null || audioSpeedModel == null) return;

        // 保存原始数据
        int[] originalSentenceArray = param.getSentenceListArray();
        int[] originalMidiNoteArray = param.getMidiNoteArray();
        int[] originalNoteScoreArray = param.getNoteScoreArray();

        // 处理 sentenceListArray
        if (originalSentenceArray != null && originalSentenceArray.length >= 2) {
            // Start and end are mapped separately and each is truncated to int.
            int count = originalSentenceArray.length / 2;
            int[] newSentenceArray = new int[count * 2];
            for (int i = 0; i < count; i++) {
                // 获取原始值
                int originalStart = originalSentenceArray[i * 2];
                int originalEnd = originalSentenceArray[i * 2 + 1];

                // 应用速度变换
                float speedStart = audioSpeedModel.getSpeedAudioTime(originalStart);
                float speedEnd = audioSpeedModel.getSpeedAudioTime(originalEnd);

                // 存储变换后的值
                newSentenceArray[i * 2] = (int) speedStart;
                newSentenceArray[i * 2 + 1] = (int) speedEnd;
            }
            param.sentenceListArray = newSentenceArray;
        }

        // 处理 midiNoteArray
        if (originalMidiNoteArray != null && originalMidiNoteArray.length >= 3) {
            int count = originalMidiNoteArray.length / 3;
            int[] newMidiNoteArray = new int[count * 3];
            for (int i = 0; i < count; i++) {
                // 获取原始值
                int originalTime = originalMidiNoteArray[i * 3];
                int duration = originalMidiNoteArray[i * 3 + 1];
                int pitch = originalMidiNoteArray[i * 3 + 2];

                // 应用速度变换
                float speedStartAudioTime = audioSpeedModel.getSpeedAudioTime(originalTime);
                // Duration is recomputed from the mapped end minus the mapped start and floored at
                // 0. Example: if the model maps 1000 to 800 and 1500 to 1200, a note at 1000
                // lasting 500 becomes 800 lasting 400.
                float speedEndAudioTime = audioSpeedModel.getSpeedAudioTime(originalTime + duration);

                // 存储变换后的值
                newMidiNoteArray[i * 3] = (int) speedStartAudioTime;
                newMidiNoteArray[i * 3 + 1] = Math.max(0, (int) (speedEndAudioTime - speedStartAudioTime));
                newMidiNoteArray[i * 3 + 2] = pitch;

            }
            param.midiNoteArray = newMidiNoteArray;
        }

        // 获取速度变换后的句子列表
        int[] currentSentenceArray = param.getSentenceListArray();

        // 处理 noteScoreArray
        if (originalNoteScoreArray != null && originalNoteScoreArray.length >= 3 &&
            currentSentenceArray != null && currentSentenceArray.length >= 2) {
            // Note score times are not mapped. Each one is kept only if it lies inside a mapped
            // sentence, both ends inclusive; the break adds a point once even when sentences
            // overlap. If either array is missing, noteScoreArray is left as it was.
            List<int[]> filteredNoteScoreList = new ArrayList<>();
            int sentenceCount = currentSentenceArray.length / 2;

            // 遍历所有评分点
            for (int i = 0; i < originalNoteScoreArray.length / 3; i++) {
                int time = originalNoteScoreArray[i * 3];

                // 检查时间是否落在任一句子的起始时间和结束时间范围内
                for (int j = 0; j < sentenceCount; j++) {
                    int sentenceStart = currentSentenceArray[j * 2];
                    int sentenceEnd = currentSentenceArray[j * 2 + 1];
                    if (time >= sentenceStart && time <= sentenceEnd) {
                        filteredNoteScoreList.add(new int[]{
                                originalNoteScoreArray[i * 3],
                                originalNoteScoreArray[i * 3 + 1],
                                originalNoteScoreArray[i * 3 + 2]
                        });
                        break;
                    }
                }
            }

            // 创建新的数组
            param.noteScoreArray = new int[filteredNoteScoreList.size() * 3];
            for (int k = 0; k < filteredNoteScoreList.size(); k++) {
                int[] scorePoint = filteredNoteScoreList.get(k);
                param.noteScoreArray[k * 3] = scorePoint[0];
                param.noteScoreArray[k * 3 + 1] = scorePoint[1];
                param.noteScoreArray[k * 3 + 2] = scorePoint[2];
            }
        }
    }

    /**
     * 合并LyricMidiNoteScoreParam，按逻辑处理：
     * 1. sentenceListArray使用新生成的
     * 2. sentenceScoreArray按索引判断，若新生成为-1则用原，若有效则用新
     * 3. 句子分数为-1时，noteScoreArray取原内容中时间属于该句子范围内的数据
     * 4. 句子分数不为-1时，取新生成的数据
     *
     * @param original 原始参数
     * @param copy     新生成的参数
     * @return 合并后的参数
     */
    private LyricMidiNoteScoreParam mergeLyricMidiNoteScoreParam(LyricMidiNoteScoreParam original, LyricMidiNoteScoreParam copy) {
        // With no earlier record, or one without sentence scores, the new param is used as is.
        if (original == null || original.getSentenceScoreArray() == null) {
            return copy;
        }

        LyricMidiNoteScoreParam merged = new LyricMidiNoteScoreParam();

        // Sentence and note layout, role and md5 fields all come from the new param.
        merged.sentenceListArray = copy.sentenceListArray;
        merged.midiNoteArray = copy.midiNoteArray;
        merged.role = copy.role;
        merged.srcMidiMd5 = copy.srcMidiMd5;
        merged.srcLyricMd5 = copy.srcLyricMd5;
        merged.joinMidiMd5 = copy.joinMidiMd5;
        merged.joinLyricMd5 = copy.joinLyricMd5;
        int originalSentenceScoreLen = original.getSentenceScoreArray().length / 2;
        int[] origin = original.getSentenceScoreArray();
        int copySentenceScoreLen = copy.getSentenceScoreArray().length / 2;
        int[] copyOrg = copy.getSentenceScoreArray();
        // The length follows the earlier record. New entries past that length are dropped, and
        // missing or -1 new entries fall back to the earlier ones. Example: earlier
        // [0,70,1,60,2,-1] and new [0,-1,1,85] give [0,70,1,85,2,-1].
        merged.sentenceScoreArray = new int[originalSentenceScoreLen * 2];
        for (int i = 0; i < originalSentenceScoreLen; i++) {
            if (i < copySentenceScoreLen && copyOrg[i * 2 + 1] != -1) {
                merged.sentenceScoreArray[i * 2] = copyOrg[i * 2];
                merged.sentenceScoreArray[i * 2 + 1] = copyOrg[i * 2 + 1];
            } else {
                merged.sentenceScoreArray[i * 2] = origin[i * 2];
                merged.sentenceScoreArray[i * 2 + 1] = origin[i * 2 + 1];
            }
        }

        // 收集合并后的noteScore数据
        ArrayList<SMNoteScore> mergedNoteScoreList = new ArrayList<>();

        // 遍历新生成的sentenceScoreList
        int[] originalNoteScoreArray = original.getNoteScoreArray();
        int[] copyNoteScoreArray = copy.getNoteScoreArray();
        // Note selection reads the raw scores in sentenceScoreList, not the merged array. A
        // sentence blanked only in the new param therefore still takes its note scores from the
        // new data.
        int newSentenceScoreListSize = sentenceScoreList.size();

        for (int j = 0; j < newSentenceScoreListSize; j++) {
            SMSentenceScoreList.SentenceScoreParam newSentenceScore = sentenceScoreList.get(j);
            // 新生成为-1时取原始数据，否则取新生成的数据
            if (newSentenceScore.score == -1) {
                // 计算新分数对应的时间范围
                int sentenceStartTime = newSentenceScore.startTime;
                int sentenceEndTime = newSentenceScore.endTime;

                // 扩展时间范围以解决边界问题
                int extendedStartTime = sentenceStartTime - 50;
                int extendedEndTime = sentenceEndTime + 50;

                // 从原始noteScoreArray中筛选时间在扩展时间范围内的数据
                if (originalNoteScoreArray != null && originalNoteScoreArray.length >= 3) {
                    int originalSize = originalNoteScoreArray.length / 3;
                    for (int i = 0; i < originalSize; i++) {
                        int time = originalNoteScoreArray[i * 3];
                        if (time >= extendedStartTime && time <= extendedEndTime) {
                            int pitch = originalNoteScoreArray[i * 3 + 1];
                            int quality = originalNoteScoreArray[i * 3 + 2];

                            // 添加到合并列表
                            mergedNoteScoreList.add(new SMNoteScore(time, pitch, quality));
                        }
                    }
                }
            } else {
                // 从copy的noteScoreArray中筛选时间在扩展时间范围内的数据
                if (copyNoteScoreArray != null && copyNoteScoreArray.length >= 3) {
                    int copySize = copyNoteScoreArray.length / 3;
                    for (int i = 0; i < copySize; i++) {
                        int time = copyNoteScoreArray[i * 3];

                        int sentenceStartTime = newSentenceScore.startTime;
                        int sentenceEndTime = newSentenceScore.endTime;

                        // 扩展时间范围以解决边界问题
                        int extendedStartTime = sentenceStartTime - 50;
                        int extendedEndTime = sentenceEndTime + 50;

                        // 检查时间是否在新分数范围内
                        if (time >= extendedStartTime && time <= extendedEndTime) {
                            int pitch = copyNoteScoreArray[i * 3 + 1];
                            int quality = copyNoteScoreArray[i * 3 + 2];

                            // 添加到合并列表
                            mergedNoteScoreList.add(new SMNoteScore(time, pitch, quality));
                        }
                    }
                }
            }
        }

        // 去除时间重复的noteScore数据点
        ArrayList<SMNoteScore> uniqueNoteScoreList = new ArrayList<>();
        // Widened windows of neighbouring sentences can overlap and collect the same point twice.
        // The first entry for each int time wins, in sentence order, so distinct points that share
        // an int time also collapse into one.
        java.util.HashSet<Integer> timeSet = new java.util.HashSet<>();

        for (SMNoteScore noteScore : mergedNoteScoreList) {
            int time = (int) noteScore.time;
            if (!timeSet.contains(time)) {
                timeSet.add(time);
                uniqueNoteScoreList.add(noteScore);
            }
        }

        // 将合并的noteScore数据转换为数组格式
        int noteScoreSize = uniqueNoteScoreList.size();
        merged.noteScoreArray = new int[noteScoreSize * 3];
        for (int i = 0; i < noteScoreSize; i++) {
            SMNoteScore noteScore = uniqueNoteScoreList.get(i);
            merged.noteScoreArray[i * 3] = (int) noteScore.time;
            merged.noteScoreArray[i * 3 + 1] = noteScore.pitch;
            merged.noteScoreArray[i * 3 + 2] = noteScore.isHit;
        }

        return merged;
    }

    /**
     * 截取LyricMidiNoteScoreParamJson中sentence_score_array, pitch_score_array的数据
     *
     * @param lyricMidiNoteScoreParamJson 原始的LyricMidiNoteScoreParam JSON字符串
     * @param startTime 合唱起始时间
     * @param endTime 合唱结束时间
     * @return 截取后的LyricMidiNoteScoreParam
     */
    public static LyricMidiNoteScoreParam clipLyricMidiNoteScoreParam(String lyricMidiNoteScoreParamJson, int startTime, int endTime) {
        // Static and independent of instance state; it reads only the JSON and the inclusive
        // window from startTime to endTime.
        LyricMidiNoteScoreParam parseNew;
        try {
            if (!TextUtils.isEmpty(lyricMidiNoteScoreParamJson)) {
                parseNew = new Gson().fromJson(lyricMidiNoteScoreParamJson, LyricMidiNoteScoreParam.class);
            } else {
                // Empty input gives null; a parse failure is logged and also gives null.
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (parseNew == null) {
            return null;
        }

        // 处理 noteScoreArray
        int[] originalNoteScoreArray = parseNew.getNoteScoreArray();
        // Only note scores whose time lies within the window, both ends inclusive, are kept.
        if (originalNoteScoreArray != null && originalNoteScoreArray.length >= 3) {
            ArrayList<SMNoteScore> filteredNoteScoreList = new ArrayList<>();

            // 遍历所有评分点
            for (int i = 0; i < originalNoteScoreArray.length / 3; i++) {
                int time = originalNoteScoreArray[i * 3];
                int pitch = originalNoteScoreArray[i * 3 + 1];
                int quality = originalNoteScoreArray[i * 3 + 2];

                // 检查时间是否在起始时间和结束时间范围内
                if (time >= startTime && time <= endTime) {
                    filteredNoteScoreList.add(new SMNoteScore(time, pitch, quality));
                }
            }

            // 更新 noteScoreArray
            parseNew.noteScoreArray = new int[filteredNoteScoreList.size() * 3];
            for (int i = 0; i < filteredNoteScoreList.size(); i++) {
                SMNoteScore noteScore = filteredNoteScoreList.get(i);
                parseNew.noteScoreArray[i * 3] = (int) noteScore.time;
                parseNew.noteScoreArray[i * 3 + 1] = noteScore.pitch;
                parseNew.noteScoreArray[i * 3 + 2] = noteScore.isHit;
            }
        } else {
            // 如果原始数组为空或长度不足，设置为空数组
            parseNew.noteScoreArray = new int[0];
        }

        int[] sentenceScoreArray = parseNew.getSentenceScoreArray();
        int[] sentenceListArray = parseNew.getSentenceListArray();

        // Without both sentence arrays, only the note filtering above applies.
        if (sentenceListArray == null || sentenceListArray.length < 2 ||
            sentenceScoreArray == null || sentenceScoreArray.length < 2) {
            return parseNew;
        }

        // 1. 获取在指定时间范围内的所有句子索引
        HashSet<Integer> validSentences = new HashSet<>();
        for (int i = 0; i < sentenceListArray.length / 2; i++) {
            int sentenceStart = sentenceListArray[i * 2];
            int sentenceEnd = sentenceListArray[i * 2 + 1];

            // 检查句子是否在指定的时间范围内
            if (sentenceEnd >= startTime && sentenceStart <= endTime) {
                validSentences.add(i);
            }
        }

        // 2. 遍历 sentenceScoreArray，检查所有句子索引
        int scoreLen = sentenceScoreArray.length / 2;
        parseNew.sentenceScoreArray = new int[scoreLen * 2];

        for (int i = 0; i < scoreLen; i++) {
            // The first slot of each pair is treated as an index into sentenceListArray; any index
            // outside the valid set, including one out of range, gets -1.
            int sentenceIndex = sentenceScoreArray[i * 2];
            int sentenceScore = sentenceScoreArray[i * 2 + 1];

            // 保持句子索引不变
            parseNew.sentenceScoreArray[i * 2] = sentenceIndex;

            // 如果句子索引在有效集合中，保留原分数；否则设置为-1
            if (validSentences.contains(sentenceIndex)) {
                parseNew.sentenceScoreArray[i * 2 + 1] = sentenceScore;
            } else {
                parseNew.sentenceScoreArray[i * 2 + 1] = -1;
            }
        }

        return parseNew;
    }

    /**
     * 角色
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Role {
        /**
         * Int constants compared with the role fields; SOURCE retention means the annotation is
         * dropped after compiling.
         */
        int SING_OWNER = 0;
        int SING_JOIN  = 1;
    }

    /**
     * 单人-多人切换的人声歌词缓存
     */
    public static class SingRoleLyricBean {
        /**
         * Compared with Role.SING_OWNER; any other value takes the join branch when a param is
         * built.
         */
        public int    role;
        public String midiMd5;
        public String lyricMd5;
        /**
         * Multiplies each non-negative sentence score, with values below 1 treated as 1 and
         * results capped at 100.
         */
        public float  sentenceScoreFactor;

        public SingRoleLyricBean(int role, float sentenceScoreFactor, String midiMd5, String lyricMd5) {
            this.role = role;
            this.sentenceScoreFactor = sentenceScoreFactor;
            this.midiMd5 = midiMd5;
            this.lyricMd5 = lyricMd5;
        }
    }

    /**
     * LyricMidiNoteScoreParam 序列化的数据类
     */
    public static class LyricMidiNoteScoreParam {

        /**
         * Gson maps fields by these names. The outer class writes the private arrays directly,
         * which Java allows for a class nested inside it.
         */
        @SerializedName("role")
        public       int     role; // 当前角色
        @SerializedName("src_midi_md5")
        public       String  srcMidiMd5; // 原唱角色的Midi md5
        @SerializedName("src_lyric_md5")
        public       String  srcLyricMd5; // 原唱角色的歌词md5
        @SerializedName("midi_array")
        private      int[]   midiNoteArray; // MIDI组成的参数列表
        @SerializedName("sentence_array")
        private      int[]   sentenceListArray; // 歌词句子列表
        /**
         * Public, unlike the other arrays, and changed in place when an earlier record from the
         * other role is blanked.
         */
        @SerializedName("sentence_score_array")
        public       int[]   sentenceScoreArray; // 歌词句子分数
        @SerializedName("pitch_score_array")
        private      int[]   noteScoreArray; // 音符分数
        @SerializedName("join_midi_md5")
        public       String  joinMidiMd5; // 合唱角色的 Midi md5
        @SerializedName("join_lyric_md5")
        public       String  joinLyricMd5; // 合唱角色的歌词md5

        public int[] getMidiNoteArray() {
            return midiNoteArray;
        }

        public int[] getNoteScoreArray() {
            return noteScoreArray;
        }

        public int[] getSentenceListArray() {
            return sentenceListArray;
        }

        public int[] getSentenceScoreArray() {
            return sentenceScoreArray;
        }
    }
}
