/*
 * Range listener, also an IVocalRange, whose update hands over a VocalRangeInfoV2 result.
 */
package com.lorrenia.starmaker.audio.callback;

import com.lorrenia.starmaker.audio.parms.VocalRangeInfoV2;

public interface IVocalRangeV2Callback extends IVocalRange {
    void onVocalRangeInfoUpdate(VocalRangeInfoV2 rangeInfo);
}
