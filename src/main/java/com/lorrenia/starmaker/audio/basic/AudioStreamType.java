/*
 * Holds two sets of chained int codes, input stream types (AST) and output stream types (OST),
 * each paired with an empty source-only marker annotation. Each code after the first is the
 * previous one plus 1, so inserting a constant in the middle shifts every value after it. BEGIN
 * and END names bound each chain.
 */
package com.lorrenia.starmaker.audio.basic;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AudioStreamType {

    // 流数据类型
    @Retention(RetentionPolicy.SOURCE)
    public @interface AST {
    }

    /**
     * @brief 无
     */
    public final static int AST_NONE = 0;
    /**
     * Begin marker sharing the value 0 with AST_NONE, so the chain runs 0 for none, 1 generic, and
     * so on up to 6.
     */
    public final static int AST_BEGIN = AST_NONE;
    /**
     * @brief 通用
     */
    public final static int AST_GENERIC = AST_NONE + 1;
    /**
     * @brief 录像
     */
    public final static int AST_CAMCORDER = AST_GENERIC + 1;
    /**
     * @brief 语音识别
     */
    public final static int AST_VOICE_RECOGNITION = AST_CAMCORDER + 1;
    /**
     * @brief 语音通话
     */
    public final static int AST_VOICE_COMMUNICATION = AST_VOICE_RECOGNITION + 1;
    /**
     * @brief 未处理
     */
    public final static int AST_UNPROCESSED = AST_VOICE_COMMUNICATION + 1;
    /**
     * @brief 低延时
     */
    public final static int AST_VOICE_PERFORMANCE = AST_UNPROCESSED + 1;
    /**
     * Resolves to 5, the value of AST_UNPROCESSED, while AST_VOICE_PERFORMANCE resolves to 6.
     */
    public final static int AST_END = AST_UNPROCESSED;

    // OST 注意 手机输出流可能随系统和手机型号变化
    @Retention(RetentionPolicy.SOURCE)
    public @interface OST {
    }

    /**
     * Output chain restarts at 0, independent of the AST values.
     */
    public final static int OST_NONE = 0;
    public final static int OST_BEGIN = OST_NONE;
    /**
     * @brief 语音
     */
    public final static int OST_VOICE = OST_NONE + 1;
    public final static int OST_SYSTEM = OST_VOICE + 1;
    /**
     * @brief 铃声
     */
    public final static int OST_RING = OST_SYSTEM + 1;
    /**
     * @brief 多媒体
     */
    public final static int OST_MEDIA = OST_RING + 1;
    /**
     * @brief 警告
     */
    public final static int OST_ALARM = OST_MEDIA + 1;
    /**
     * @brief 通知
     */
    public final static int OST_NOTIFICATION = OST_ALARM + 1;
    /**
     * @brief 蓝牙仅放音（耳机）
     */
    public final static int OST_VOICE_BLUETOOTH_ONLY_PLAY = OST_NOTIFICATION + 1;
    /**
     * @brief 蓝牙放音和录音
     */
    public final static int OST_VOICE_BLUETOOTH_PLAY_RECORD = OST_VOICE_BLUETOOTH_ONLY_PLAY + 1;
    /**
     * One past the last chain value: the chain runs from 0 to 8, so this is 9.
     */
    public final static int OST_END = OST_VOICE_BLUETOOTH_PLAY_RECORD + 1;
    /**
     * A literal 9, not derived from the chain, which equals OST_END.
     */
    public final static int OST_UNPROCESSED = 9;
}
