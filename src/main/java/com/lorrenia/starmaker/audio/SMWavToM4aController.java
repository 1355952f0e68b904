/*
 * Fronts a converter created as an SMWavToM4aConverter and forwards to it the range, latency-fix,
 * listener, start, cancel and synchronous-conversion calls. cancel maps to the converter's stop,
 * which lets the conversion be cancelled through ICancelable.
 */
package com.lorrenia.starmaker.audio;

/**
 * WAV 转换为 M4A 的控制器
 *
 */
public class SMWavToM4aController implements ICancelable {

    private AbstractM4aConverter mConverter;

    /**
     * @param srcPath 原始音频（pcm/wav）文件路径
     * @param dstPath 目标文件路径
     */
    @Deprecated
    public SMWavToM4aController(String srcPath, String dstPath) {
        // Older form with a fixed 65536-byte buffer; the three-argument constructor lets the
        // caller choose the size.
        this(srcPath, dstPath, 65536);
    }

    public SMWavToM4aController(String srcPath, String dstPath, int bufferSize) {
        mConverter = new SMWavToM4aConverter(srcPath, dstPath, bufferSize);
    }

    /**
     * 设置转换的时间范围
     *
     * @param startTimeMs 开始时间
     * @param endTimeMs   结束时间
     */
    public void setConvertRange(long startTimeMs, long endTimeMs) {
        if (mConverter != null) {
            mConverter.setConvertRange(startTimeMs, endTimeMs);
        }
    }

    /**
     * 修复系统编码延迟
     *
     * @param enable true:支持修复系统延迟
     */
    public void enableFixSystemEncodeLatency(boolean enable) {
        if (mConverter != null) {
            mConverter.enableFixSystemEncodeLatency(enable);
        }
    }

    /**
     * 开始转换
     */
    public void start() {
        if (mConverter != null) {
            mConverter.start();
        }
    }

    /**
     * 停止转换
     */
    @Override
    public void cancel() {
        if (mConverter != null) {
            mConverter.stop();
        }
    }

    /**
     * 同步转换的接口
     */
    public void convertSync() {
        if (mConverter != null) {
            mConverter.convertSync();
        }
    }

    public void setConvertListener(AbstractM4aConverter.ConvertListener listener) {
        // A null listener is ignored, so it cannot be used to clear a listener already set.
        if (listener != null && mConverter != null) {
            mConverter.setConvertListener(listener);
        }
    }
}
