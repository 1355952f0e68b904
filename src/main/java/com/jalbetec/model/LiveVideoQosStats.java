/*
 * Plain container for one viewer's incoming video quality numbers, keyed by uid. Every field
 * starts at 0 or null until it is filled in.
 */
package com.jalbetec.model;

public class LiveVideoQosStats {
     public int receivedBitrateKbps;      // 接收码率
     public int receivedFrameRate;        // 接收帧率
     public int width;                    // 接收宽度
     public int height;                   // 接收高度
     public int delayMs;                  // 拉流延迟
     public int frozenRate;               // 拉流卡顿率
     public int e2eDelayMs;               // 端到端延迟
     public int frozenCounts;             // 拉流卡顿次数
     public long totalFrozenTimeMs;      // 拉流卡顿时长
     public int lostPercent;              // 拉流丢包率
     public String uid;                   // 起播的观众
}
