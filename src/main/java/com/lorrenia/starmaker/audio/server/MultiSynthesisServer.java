/*
 * Multi-source synthesis server whose one addition, setMultiAacParam, packs a list of
 * accompaniment sources into two long handles. It passes them to the native instance in a single
 * custom-param call, then tears the handles down and returns one SMAudioInfo per source.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.SMAudioInfo;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;

import java.util.List;

/**
 * 多源合成 server
 */
public class MultiSynthesisServer extends SMAudioServer {

    public MultiSynthesisServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.MULTI_SYNTHESIS);
    }

    /**
     * 设置伴奏数据
     */
    public List<SMAudioInfo> setMultiAacParam(List<SMSourceParam> params) throws SMAudioException {
        checkInstance();
        long[] arr = new long[2];
        AudioServerCustomParamUtils.createMultipleSourceParam(params, arr);
        final int ret = nativeSetCustomParam2(instanceId, 14,
                arr[0], arr[1]);
        // Teardown runs before the return code is checked, so the handles are released even when
        // the native call fails.
        List<SMAudioInfo> smAudioInfos = AudioServerCustomParamUtils.destroyMultipleSourceParamAndGetResult(arr, params.size());
        if (ret != 0) {
            throw new SMAudioException(ret, "Set accompaniment's params are illegal!");
        }
        return smAudioInfos;
    }
}
