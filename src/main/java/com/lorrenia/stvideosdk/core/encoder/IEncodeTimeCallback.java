package com.lorrenia.stvideosdk.core.encoder;

import com.lorrenia.stvideosdk.core.common.ITimeCallback;

/**
 * 获取编码时间戳回调
 *
 */
public interface IEncodeTimeCallback extends ITimeCallback {
}
