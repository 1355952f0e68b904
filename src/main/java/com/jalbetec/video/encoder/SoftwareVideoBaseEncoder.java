/*
 * Base class for software encoders: it holds the manufacturer id and face count and two option
 * maps for performance and quality modes. The maps are static, so every instance shares them, and
 * each constructor writes the same keys and values again. LinkedHashMap keeps the order of
 * insertion when the options are iterated.
 */
package com.jalbetec.video.encoder;

import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoftwareVideoBaseEncoder {
    private static final String TAG = "SoftwareVideoBaseEnc";
    protected int videoEncoderManufacturer;
    protected int faceNum;
    protected static final Map<String, String> performanceModeOptionsMap = new LinkedHashMap<>();
    protected static final Map<String, String> qualityModeOptionsMap = new LinkedHashMap<>();

    protected SoftwareVideoBaseEncoder(){
        Log.d(TAG, "SoftwareVideoBaseEncoder");
        performanceModeOptionsMap.put("usage", "camera_realtime");
        performanceModeOptionsMap.put("rc_mode", "timestamp");
        performanceModeOptionsMap.put("slice_mode", "dyn");
        performanceModeOptionsMap.put("complexity", "low");
        performanceModeOptionsMap.put("cabac", "1");
        performanceModeOptionsMap.put("skip_frames", "1");
        performanceModeOptionsMap.put("load_balancing", "1");
        performanceModeOptionsMap.put("loop_filter", "0");
        performanceModeOptionsMap.put("denoise", "0");
        performanceModeOptionsMap.put("background_detection", "0");
        performanceModeOptionsMap.put("adaptive_quant", "1");

        qualityModeOptionsMap.put("usage", "camera_realtime");
        qualityModeOptionsMap.put("rc_mode", "timestamp");
        qualityModeOptionsMap.put("slice_mode", "dyn");
        qualityModeOptionsMap.put("complexity", "high");
        qualityModeOptionsMap.put("cabac", "1");
        qualityModeOptionsMap.put("skip_frames", "1");
        qualityModeOptionsMap.put("load_balancing", "1");
        qualityModeOptionsMap.put("loop_filter", "1");
        qualityModeOptionsMap.put("denoise", "1");
        qualityModeOptionsMap.put("background_detection", "1");
        qualityModeOptionsMap.put("adaptive_quant", "1");
        // Defaults are -1 for an unknown manufacturer and -2 for the face count.
        this.videoEncoderManufacturer = -1;
        this.faceNum = -2;
    }

    // -1: unknown, 2: h264_tsc, 3: openh264
    protected int convertCodecNameToManufacturer(String codecName){
        // Names are matched exactly and case-sensitively; null, empty or any other name returns
        // -1.
        int amid = -1;
        if(!TextUtils.isEmpty(codecName)){
            if(codecName.equals("h264_tsc")){
                amid = 2;
            }else if(codecName.equals("openh264")){
                amid = 3;
            }
        }
        return amid;
    }
}
