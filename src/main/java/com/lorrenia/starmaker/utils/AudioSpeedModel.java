/*
 * Converts between decode positions in the source audio and positions on the played timeline when
 * playback speed changes at set start times. Each unit holds a speed that applies from its
 * startTime until the next unit's startTime, so the list must be sorted by ascending startTime. A
 * cached list of prefix sums holds the played time at which each unit begins. It is rebuilt lazily
 * by ensurePrefixBuilt whenever setSpeedDataList or clear has marked it dirty. getSpeedAudioTime
 * and getDecodeAudioTime find a segment by binary search over the two lists and then scale
 * linearly inside that segment.
 */
package com.lorrenia.starmaker.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取当前音频时间点的变速速度 1.需要通过 setSpeedDataList 提供变速数据 2.外部可调用getSpeedAudioTime获取变速时长，
 * 调用getDecodeAudioTime由变速时长换算回解码位置
 *
 */

public class AudioSpeedModel implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Speeds at or below this value are treated as 1 when taking an inverse.
     */
    private static final float MIN_SPEED = 0.1F;

    public static class AudioSpeedUnit implements Serializable {

        private static final long serialVersionUID = 1L;
        public float startTime = 0;
        public float speed = 1;


        public AudioSpeedUnit() {
        }


        public AudioSpeedUnit(float startTime, float speed) {
            this.startTime = startTime;
            this.speed = speed;
        }

        public float getStartTime() {
            return startTime;
        }

        public void setStartTime(float startTime) {
            this.startTime = startTime;
        }

        public float getSpeed() {
            return speed;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
        }

        @Override
        public String toString() {
            return "AudioSpeedUnit{" +
                "startTime=" + startTime +
                ", speed=" + speed +
                '}';
        }
    }

    /**
     * 例如speedData为 0.0s lv1 1.0s lv2 2.0s lv3 3.0s 解码时间2.5s 播放时长为1.0/lv1+1.0/lv2+0.5/lv3
     */
    private List<AudioSpeedUnit> speedDataList = new ArrayList<>();

    /**
     * 第一次初始化或每次修改speedDataList后置为true
     *
     * <p>
     * 用来标记prefixSpeedTime是否要重新计算
     */
    private boolean prefixDirty = true;

    /**
     * 记录每段speedDataList区间对应的实际播放时间的前缀和列表
     *
     * <p>
     * 这个prefixSpeedTime列表保证有序, 不能随意修改
     */
    private List<Float> prefixSpeedTime;


    /**
     * Returns the live list; changing it in place does not mark the prefix sums dirty, so the
     * conversions keep using stale values until setSpeedDataList or clear is called.
     */
    public List<AudioSpeedUnit> getSpeedDataList() {
        return speedDataList;
    }

    /**
     * 设置速度列表，并标记需要重新计算前缀和
     *
     * @param speedDataList
     */
    public void setSpeedDataList(List<AudioSpeedUnit> speedDataList) {
        // Keeps the caller's list object, not a copy, so later changes the caller makes to it
        // share the same caveat as the getter.
        this.speedDataList = speedDataList;
        this.prefixDirty = true;
    }


    /**
     * 获取时间点对应的速度
     *
     * <p>
     * 比如 0.5*lv1 那么在0.0～0.5 时间点的速度是lv1
     *
     * @param decodeAudioTime
     *            解码位置
     * @return
     */
    public float getSpeed(float decodeAudioTime) {
        // A missing or empty list means normal speed.
        if (this.speedDataList == null || this.speedDataList.isEmpty()) {
            return 1;
        }
        AudioSpeedUnit speedUnit = null;
        // Linear scan that keeps the last unit whose startTime ≤ the time; the break relies on
        // ascending order. With units (0,1),(1,2),(2,0.5), time 1.0 gives 2 and 0.5 gives 1.
        for (AudioSpeedUnit unit : this.speedDataList) {
            if (unit.startTime <= decodeAudioTime) {
                speedUnit = unit;
            } else {
                break;
            }
        }
        if (speedUnit != null) {
            return speedUnit.speed;
        } else {
            // A time before the first startTime uses the first unit's speed.
            return this.speedDataList.get(0).speed;
        }
    }

    /**
     * getSpeedAudioTime 方法的反向方法：已知音频播放的时间点，换算出音频真实解码的位置(不能直接用毫秒进度计算, 要按照变速倍率加权换算)
     *
     * @param decodeAudioTime
     * @return
     */
    public float getDecodeAudioTime(float decodeAudioTime) {
        if (this.speedDataList == null || this.speedDataList.isEmpty()) {
            return decodeAudioTime;
        }
        ensurePrefixBuilt();
        // Finds the last unit whose played start time is ≤ the given played time.
        int segmentIndex = findSegmentIndexBySpeedTime(decodeAudioTime);
        if (segmentIndex < 0) {
            // Before the first unit, the first unit's speed is applied from zero.
            return decodeAudioTime * this.speedDataList.get(0).speed;
        }
        // Same units as above, prefix sums [0, 1, 1.5]: played time 3.5 falls in unit 2, giving 2
        // + (3.5 − 1.5) × 0.5 = 3.
        float decodeTime = this.speedDataList.get(segmentIndex).startTime
            + (decodeAudioTime - this.prefixSpeedTime.get(segmentIndex)) * this.speedDataList.get(segmentIndex).speed;
        return decodeTime;
    }

    /**
     * 获取时间点对应的变速实际时间 直接按照每个区间累加：从第一个区间开始，累加所有在decodeAudioTime之前的区间，以及当前区间按decodeAudioTime比例计算的部分
     *
     * @param decodeAudioTime
     *            解码位置
     * @return 变速后的时间
     */
    public float getSpeedAudioTime(float decodeAudioTime) {
        if (this.speedDataList == null || this.speedDataList.isEmpty()) {
            return decodeAudioTime;
        }
        ensurePrefixBuilt();
        int segmentIndex = findSegmentIndexByDecodeTime(decodeAudioTime);
        // When the time comes before the first unit, the first unit supplies the speed.
        AudioSpeedUnit segmentStartSpeedUnit = segmentIndex < 0 ? this.speedDataList.get(0) : this.speedDataList.get(segmentIndex);
        float invSpeed = safeInvSpeed(segmentStartSpeedUnit.speed);
        if (segmentIndex < 0) {
            // 在第一段之前：按第一段速度简化线性换算
            return decodeAudioTime * invSpeed;
        }
        // Same units: decode time 3 is in unit 2 with inverse speed 2, giving 1.5 + (3 − 2) × 2 =
        // 3.5, the inverse of the example in getDecodeAudioTime.
        float speedTime = this.prefixSpeedTime.get(segmentIndex) + ((decodeAudioTime - this.speedDataList.get(segmentIndex).startTime) * invSpeed);
        return speedTime;
    }

    /**
     * 在 speedDataList 中找 decodeTime 所在区间
     *
     * @param decodeTime
     * @return
     */
    private int findSegmentIndexByDecodeTime(float decodeTime) {
        // Returns the last index whose startTime ≤ decodeTime, or -1 when the time is before the
        // first unit.
        if (this.speedDataList.isEmpty() || decodeTime < this.speedDataList.get(0).startTime) {
            return -1;
        }
        int lo = 0;
        int hi = this.speedDataList.size() - 1;
        while (lo < hi) {
            // Rounding mid up makes lo = mid always move forward, so the loop ends. For startTimes
            // [0,1,2] and 1.5: mid 1 sets lo=1, then mid 2 sets hi=1, and the result is 1.
            int mid = (lo + hi + 1) / 2;
            if (this.speedDataList.get(mid).startTime <= decodeTime) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /**
     * 在列表 prefixSpeedTime 中找 speedTime
     *
     * @param speedTime
     * @return
     */
    private int findSegmentIndexBySpeedTime(float speedTime) {
        // Same upper-bound search as by decode time, over the prefix sums, which are ascending as
        // long as startTimes ascend.
        if (this.prefixSpeedTime.isEmpty() || speedTime < this.prefixSpeedTime.get(0)) {
            return -1;
        }
        int lo = 0;
        int hi = this.prefixSpeedTime.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (this.prefixSpeedTime.get(mid) <= speedTime) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /**
     * 根据 speedDataList 计算前缀和
     *
     * <p>
     * 这样每次调用 getSpeedAudioTime 时候直接复用计算好的列表和元数据, 避免在UI频繁更新的情况下引起计算量过大的问题, 但是前提是当 speedDataList 更改后, 调用 clear prefixDirty 进行标脏
     */
    private void ensurePrefixBuilt() {
        // Rebuilds only when marked dirty or never built, so repeated lookups reuse one list.
        if (!prefixDirty && prefixSpeedTime != null) {
            return;
        }
        prefixSpeedTime = new ArrayList<>();
        if (this.speedDataList == null || this.speedDataList.isEmpty()) {
            prefixDirty = false;
            return;
        }
        // The first entry is the time before the first unit, played at that unit's speed, which
        // matches the -1 branches of the lookups.
        prefixSpeedTime.add(this.speedDataList.get(0).startTime * safeInvSpeed(this.speedDataList.get(0).speed));
        for (int i = 1; i < this.speedDataList.size(); i++) {
            float invSpeed = safeInvSpeed(this.speedDataList.get(i - 1).speed);
            // Each entry adds the previous unit's span divided by its speed; for units
            // (0,1),(1,2),(2,0.5) the sums are 0, 1, 1.5.
            prefixSpeedTime.add(prefixSpeedTime.get(i - 1) + (this.speedDataList.get(i).startTime - this.speedDataList.get(i - 1).startTime) * invSpeed);
        }
        prefixDirty = false;
    }

    /**
     * 对外接口: 清空 speedDataList, 标脏prefixDirty
     */
    public void clear() {
        // Clears the list in place, which also empties a list the caller passed to
        // setSpeedDataList.
        if (this.speedDataList != null) {
            this.speedDataList.clear();
        }
        prefixDirty = true;
    }

    @Override
    public String toString() {
        return "AudioSpeedModel{" +
            "speedDataList=" + speedDataList +
            '}';
    }

    /**
     * 获取 speed 的倒数, speed 不大于 MIN_SPEED 时返回 1
     */
    private static float safeInvSpeed(float speed) {
        // For example, 2 gives 0.5 and 0.05 gives 1.
        return speed > MIN_SPEED ? 1.0f / speed : 1.0f;
    }

}
