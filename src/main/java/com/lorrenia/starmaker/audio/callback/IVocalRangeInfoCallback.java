/*
 * Listener, also an IVocalRange, that receives each updated range result as an ESVocalRangeInfo.
 */
package com.lorrenia.starmaker.audio.callback;

import com.lorrenia.starmaker.audio.parms.ESVocalRangeInfo;

/**
 * 音域检测结果回调。
 */
public interface IVocalRangeInfoCallback extends IVocalRange  {
    void onVocalRangeInfoUpdate(ESVocalRangeInfo rangeInfo);
}
