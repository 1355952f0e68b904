/*
 * Configures video playback only through FilterParam.extParam, a string of five comma-separated
 * integers that is forwarded verbatim and then enabled. The string-based overloads always return
 * false.
 */
package com.lorrenia.stvideosdk.core.filter;

import android.text.TextUtils;

public class VideoPlayFilter extends AbsFilter {

    private static final int TYPE_A = 3001;
    private static final int TYPE_B = 101;

    @Override
    public boolean changeFilter(String type) {
        return false;
    }

    @Override
    public boolean changeFilter(String type, float level) {
        return false;
    }

    @Override
    public boolean changeFilter(FilterParam param) {
        // 参数格式: 五个以逗号分隔的整数
        if(param == null){
            return false;
        }
        String extParam = param.extParam;
        if(TextUtils.isEmpty(extParam)){
            return false;
        }
        // Exactly five fields are required, so "1,2,3,4" is rejected before any parsing.
        String[] extParamArray = extParam.split(",");
        if(extParamArray.length != 5){
            return false;
        }
        try{
            int inputSrcWidth = Integer.parseInt(extParamArray[0]);
            int inputSrcHeight = Integer.parseInt(extParamArray[1]);
            int inputRotation = Integer.parseInt(extParamArray[2]);
            int edgeCropWidth = Integer.parseInt(extParamArray[3]);
            // 仅校验第五项是否为整数
            Integer.parseInt(extParamArray[4]);
            // For example, "720,1280,90,16,0" passes, because 720*1280 and 90*16 are both
            // positive. A rotation of 0 makes the product 0 and is rejected. A parse failure is
            // swallowed and returns false.
            if(inputSrcWidth * inputSrcHeight > 0 && inputRotation * edgeCropWidth > 0){
                applyFilterArgs(TYPE_A, TYPE_B, extParam);
                enableFilter(TYPE_A, true);
                return true;
            }
        } catch (Exception e){
        }

        return false;
    }
}
