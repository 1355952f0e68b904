/*
 * Probes MediaCodec for H.264 (video/avc) and H.265 (video/hevc) encoders and decoders and rates
 * each as hardware-backed (1), not (0) or unknown (2). checkCodecSupportAsync runs the four probes
 * once on the StreamContext executor and stores the results in volatile static fields, which the
 * getters read. The H.265 probes also record codec name and vendor strings, which are joined into
 * debugInfo. resetGlobalStates restores the unknown state and clears the once-flag, so a later
 * async check probes again. On Android Q and later, hardware is judged by the codec's acceleration
 * flags together with name prefixes; before Q, by name prefixes alone.
 */
package com.jalbetec.video.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.Build;

import com.jalbetec.log.AMSLog;
import com.jalbetec.utils.StreamContext;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaCodecUtils {
    private static final String TAG = "MediaCodecUtils";
    
    // 全局状态变量 - 使用volatile确保可见性
    private static volatile int h264EncoderState = 2;  // 默认未知状态
    private static volatile int h265EncoderState = 2;  // 默认未知状态
    private static volatile int h264DecoderState = 2;  // 默认未知状态
    private static volatile int h265DecoderState = 2;  // 默认未知状态
    
    // 检测完成标志位
    private static final AtomicBoolean checkCompleted = new AtomicBoolean(false);
    
    // 存储编解码器信息用于调试
    private static String debugInfo = null;
    private static String h265EncoderInfo = null;
    private static String h265DecoderInfo = null;

    /**
     * Query the H.264/H.265 encoder capability.
     * @param codecID 0 for H.264; 1 for H.265.
     * @return 0 for unsupported, 1 for supported, or 2 for unknown.
     */
    public static int isVideoHwEncoderSupported(int codecID){
        // The value stays 2 only for a codecID other than 0 or 1, because a probe either sets 0 or
        // 1 or fails into the catch, which sets 0.
        int encoderSupport = 2;
        MediaCodec myCodec = null;
        try {
            if (codecID == 1) {
                myCodec = MediaCodec.createEncoderByType("video/hevc");
                encoderSupport = isSupportHwH265(myCodec.getCodecInfo()) ? 1 : 0;
            } else if (codecID == 0) {
                myCodec = MediaCodec.createEncoderByType("video/avc");
                encoderSupport = isSupportHwEncodeH264(myCodec.getCodecInfo()) ? 1 : 0;
            }
        } catch (IOException|RuntimeException e) {
            if (codecID == 1) {
                // An empty string marks a failed H.265 probe, so debugInfo can still be assembled
                // instead of staying null.
                h265EncoderInfo = "";
            }
            AMSLog.tracker(TAG, "publish", "isVideoHwEncoderSupported", "codecID:" + codecID + " error:" + e.getMessage());
            encoderSupport = 0;
        }
        // The probe codec is released on success or after a classification failure; when creation
        // itself threw, it is null and nothing is released.
        if (myCodec != null) {
            myCodec.release();
        }
        return encoderSupport;
    }

    /**
     * Query the H.264/H.265 decoder capability.
     * @param codecID 0 for H.264; 1 for H.265.
     * @return 0 for unsupported, 1 for supported, or 2 for unknown.
     */
    public static int isVideoHwDecoderSupported(int codecID){
        // As with encoders, 2 survives only for a codecID other than 0 or 1.
        int decoderSupport = 2;
        MediaCodec myCodec = null;
        try {
            if (codecID == 1) {
                myCodec = MediaCodec.createDecoderByType("video/hevc");
                decoderSupport = isSupportHwH265(myCodec.getCodecInfo()) ? 1 : 0;
            } else if (codecID == 0) {
                myCodec = MediaCodec.createDecoderByType("video/avc");
                decoderSupport = isSupportHwDecodeH264(myCodec.getCodecInfo()) ? 1 : 0;
            }
        } catch (IOException|RuntimeException e) {
            if (codecID == 1) {
                // An empty string marks a failed H.265 decoder probe, so debugInfo can still be
                // joined.
                h265DecoderInfo = "";
            }
            AMSLog.tracker(TAG, "publish", "isVideoHwDecoderSupported", "codecID:" + codecID + " error:" + e.getMessage());
            decoderSupport = 0;
        }
        if (myCodec != null) {
            myCodec.release();
        }
        return decoderSupport;
    }

    /**
     * 异步检测编解码器支持情况
     */
    public static void checkCodecSupportAsync(){
        // compareAndSet lets exactly one caller schedule the probes. The flag is set before the
        // task runs, so the getters return 2 until it finishes. If scheduling throws, the flag
        // stays set and no retry happens until resetGlobalStates.
        if (!checkCompleted.get() && checkCompleted.compareAndSet(false, true)) {
            try {
                StreamContext.getInstance().getExecutorService().execute(() -> {
                    // The probes run one after another on the executor thread; each creates and
                    // releases a real codec, so the total duration is logged.
                    long startTime = System.currentTimeMillis();
                    
                    // 检测H264编码器
                    h264EncoderState = isVideoHwEncoderSupported(0);
                    
                    // 检测H265编码器
                    h265EncoderState = isVideoHwEncoderSupported(1);
                    
                    // 检测H264解码器
                    h264DecoderState = isVideoHwDecoderSupported(0);
                    
                    // 检测H265解码器
                    h265DecoderState = isVideoHwDecoderSupported(1);
                    
                     // Both H.265 strings are non-null only after each probe either recorded codec
                     // details or failed into its catch, so debugInfo is written once per check.
                     if (debugInfo == null && h265EncoderInfo != null && h265DecoderInfo!=null) {
                         debugInfo = h265EncoderInfo + "/" + h265DecoderInfo;
                     }
                    
                    long duration = System.currentTimeMillis() - startTime;
                    AMSLog.tracker(TAG, "publish", "checkCodecSupportAsync_finish", 
                        "duration:" + duration +
                        " h264EncoderState:" + h264EncoderState +
                        " h265EncoderState:" + h265EncoderState +
                        " h264DecoderState:" + h264DecoderState +
                        " h265DecoderState:" + h265DecoderState);
                    
                });
            } catch (Exception e) {
                AMSLog.tracker(TAG, "publish", "checkCodecSupportAsync_error", "msg:" + e.getMessage());
            }
        }
    }
    
    /**
     * 获取H264编码器状态
     * @return 0-不支持，1-支持，2-未知
     */
    public static int getH264EncoderState() {
        return h264EncoderState;
    }
    
    /**
     * 获取H265编码器状态
     * @return 0-不支持，1-支持，2-未知
     */
    public static int getH265EncoderState() {
        return h265EncoderState;
    }
    
    /**
     * 获取H264解码器状态
     * @return 0-不支持，1-支持，2-未知
     */
    public static int getH264DecoderState() {
        return h264DecoderState;
    }
    
    /**
     * 获取H265解码器状态
     * @return 0-不支持，1-支持，2-未知
     */
    public static int getH265DecoderState() {
        return h265DecoderState;
    }
    
    /**
     * 重置所有全局状态
     */
    public static void resetGlobalStates() {
        // Setting the states back to 2 and clearing the flag lets the next checkCodecSupportAsync
        // call probe again.
        h264EncoderState = 2;
        h265EncoderState = 2;
        h264DecoderState = 2;
        h265DecoderState = 2;
        checkCompleted.set(false);
        
        // 重置调试信息
        debugInfo = null;
        h265EncoderInfo = null;
        h265DecoderInfo = null;
        
        AMSLog.i(TAG, "resetGlobalStates");
    }
    
    /**
     * 获取调试信息
     * @return 调试信息字符串，如果为null则表示未检测完成
     */
    public static String getDebugInfo() {
        // This returns null until both H.265 probes have produced their strings.
        return debugInfo;
    }

    private static boolean isSupportHwEncodeH264(MediaCodecInfo codecInfo) {
        // Android Q added isHardwareAccelerated and isSoftwareOnly, so on Q and later both flags
        // decide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Prior to Android Q, please use quirks.
            return codecInfo.isHardwareAccelerated() && !codecInfo.isSoftwareOnly();
        } else {
            // Lowercasing with Locale.ROOT keeps the prefix comparison independent of the device
            // language.
            String name = codecInfo.getName().toLowerCase(Locale.ROOT);
            return name.startsWith("omx.qcom.")
                    || name.startsWith("omx.exynos.")
                    || name.startsWith("omx.mtk.")
                    || name.startsWith("omx.hisi.")
                    || name.startsWith("omx.img.");
        }
    }

    private static boolean isSupportHwDecodeH264(MediaCodecInfo codecInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return codecInfo.isHardwareAccelerated() && !codecInfo.isSoftwareOnly();
        } else {
            String name = codecInfo.getName().toLowerCase(Locale.ROOT);
            // The decoder prefix list differs from the encoder list only by also accepting
            // omx.intel.
            return name.startsWith("omx.qcom.")
                    || name.startsWith("omx.intel.")
                    || name.startsWith("omx.exynos.")
                    || name.startsWith("omx.mtk.")
                    || name.startsWith("omx.hisi.")
                    || name.startsWith("omx.img.");
        }
    }

    private static boolean isSupportHwH265(MediaCodecInfo codecInfo){
        String name = codecInfo.getName().toLowerCase(Locale.ROOT);
        // Each direction's info string is recorded only on its first probe, because a non-null
        // field is never overwritten before resetGlobalStates.
        if (codecInfo.isEncoder() && h265EncoderInfo == null) {
            String encoderInfo = "265enc:" + name;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (codecInfo.isAlias()) {
                    encoderInfo += ";canonic:" + codecInfo.getCanonicalName();
                }
                encoderInfo += ";vendor:" + codecInfo.isVendor();
            }
            h265EncoderInfo = encoderInfo;
        } else if(!codecInfo.isEncoder() && h265DecoderInfo == null) {
            String decoderInfo = "265dec:" + name;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (codecInfo.isAlias()) {
                    decoderInfo += ";canonic:" + codecInfo.getCanonicalName();
                }
                decoderInfo += ";vendor:" + codecInfo.isVendor();
            }
            h265DecoderInfo = decoderInfo;
        }
        // Unlike the H.264 checks, this list also accepts Codec2 names starting with c2.
        boolean isHardwareEncoder =  name.startsWith("c2.mtk.")
                                    || name.startsWith("c2.exynos.")
                                    || name.startsWith("c2.qti.")
                                    || name.startsWith("omx.exynos.")
                                    || name.startsWith("omx.hisi.")
                                    || name.startsWith("omx.mtk.")
                                    || name.startsWith("omx.qcom.");
        // On Q and later a codec must pass the flags and also match a listed prefix, so a hardware
        // codec with an unlisted prefix rates as 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return codecInfo.isHardwareAccelerated() && !codecInfo.isSoftwareOnly() && isHardwareEncoder;
        } else {
            return isHardwareEncoder;
        }
    }
}
