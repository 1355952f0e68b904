/*
 * Serves as the Java front end for a native barrage mixer. Each method logs its arguments through
 * a no-op logMsg, calls one native function, and turns a non-zero status into SMAudioException
 * carrying that code. Loading the class loads the media core library and runs native_setup, and
 * each instance then calls native_create. Barrage entries are added, removed or soloed through
 * STBarragePlayInfo, while volumes and the playback position are set separately. processBuffer
 * hands the unread range of a ByteBuffer to the mixer, and release schedules native teardown on a
 * background thread.
 */
package com.lorrenia.starmaker.barrage;

import android.os.AsyncTask;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.barrage.beans.STBarragePlayInfo;
import com.lorrenia.starmaker.utils.AudioUtils;

import java.nio.ByteBuffer;

public class STAudioBarrageMixProcessor {

    private final static int SUCCESS = 0;

    static {
        // The library has to be loaded before native_setup, or that native method cannot be
        // resolved; this block runs once per class load.
        AudioUtils.loadMediaCoreLibraryOnce();
        native_setup();
    }
    /**
     * Private and never assigned by any Java statement in this class, so only native code can set
     * it.
     */
    private long mNativeContext;

    public STAudioBarrageMixProcessor() {
        // Runs for each instance after the static native_setup; its status is not checked here.
        native_create();
    }

    /**
     * 初始化
     *
     * @param sampleRate：采样率
     * @param channels：通道数量
     * @param processBufferSize：一次处理buffer的大小：Byte
     * @param maxParallel：支持运行轨道数目
     * @throws SMAudioException
     */
    public void init(int sampleRate, int channels, int processBufferSize, int maxParallel) throws SMAudioException {
        logMsg("init()-->" +
                "sampleRate: " + sampleRate +
                ", channelCount: " + channels +
                ", bufferSize: " + processBufferSize +
                ", maxOrbitsCount: " + maxParallel);
        // All four values go to native code unchecked, since no range checks happen in Java.
        int result = native_init(sampleRate, channels, processBufferSize, maxParallel);
        if (result != SUCCESS) {
            throw new SMAudioException(result, "native init error!");
        }
    }

    /**
     *  添加音弹数据
     * @param barrageInfo
     * @throws SMAudioException
     */
    public void addAudioBarrage(STBarragePlayInfo barrageInfo) throws SMAudioException{
        // toString runs even though logMsg discards the text, so a null barrageInfo fails with
        // NullPointerException before reaching native code.
        logMsg("addAudioBarrage()--->" + barrageInfo.toString());
        int result = native_addAudioBarrage(barrageInfo);
        if (result != SUCCESS) {
            throw new SMAudioException(result, "native addAudioBarrage error!");
        }
    }

    /**
     * 移除播放信息，并delete
     * @param barrageInfo
     * @throws SMAudioException
     */
    public void removeAudioBarrage(STBarragePlayInfo barrageInfo) throws SMAudioException{
        logMsg("removeAudioBarrage()--->" + barrageInfo.toString());
        // Only the orbit id and barrage id reach native code, so removal is keyed by that pair and
        // other fields of barrageInfo are not sent.
        int result = native_removeAudioBarrage(barrageInfo.getOrbitsId(), barrageInfo.getBarrageId());
        if (result != SUCCESS) {
            throw new SMAudioException(result, "native removeAudioBarrage error!");
        }
    }

    /**
     *  删除该轨道的所有资源
     * @param orbitsId：轨道Id
     * @throws SMAudioException
     */
    public void removeAllAudioSourceOfOrbit(int orbitsId) throws SMAudioException{
        logMsg("removeAllAudioSourceOfOrbit()--->" + orbitsId);
        // Clears one orbit by id, whereas removeAllAudioBarrage clears every orbit.
        int result = native_removeAllAudioSourceOfOrbit(orbitsId);
        if (result != SUCCESS) {
            throw new SMAudioException(result, "native removeAllAudioSourceOfOrbit error!");
        }
    }

    /**
     * 移除所有轨道所有资源，并delete
     * @throws SMAudioException
     */
    public void removeAllAudioBarrage() throws SMAudioException{
        logMsg("removeAllAudioBarrage()--->");
        int result = native_removeAllAudioBarrage();
        if (result != SUCCESS) {
            throw new SMAudioException(result, "native removeAllAudioBarrage error!");
        }
    }

    /**
     *  编辑播放此处音弹
     * @param barrageInfo
     * @throws SMAudioException
     */
    public void playSoloAudioBarrage(STBarragePlayInfo barrageInfo) throws SMAudioException{
        logMsg("playSoloAudioBarrage()-->>" + barrageInfo.toString());
        int result = native_playSoloAudioBarrage(barrageInfo);
        if (result != SUCCESS) {
            throw new SMAudioException(result, "native playSoloAudioBarrage error!");
        }
    }

    /**
     * 调整当前播放音弹信息
     * @param barrageInfo
     * @throws SMAudioException
     */
    public void adjustSoloAudioBarrage(STBarragePlayInfo barrageInfo) throws SMAudioException{
        logMsg("adjustSoloAudioBarrage()-->>" + barrageInfo.toString());
        int result = native_adjustSoloAudioBarrage(barrageInfo);
        if (result != SUCCESS) {
            throw new SMAudioException(result, "native adjustSoloAudioBarrage error!");
        }
    }

    /**
     * 调整Solo轨道音量
     * @param volume
     * @throws SMAudioException
     */
    public void setSoloOrbitVolume(int volume) throws SMAudioException{
        logMsg("setSoloOrbitVolume()--->>" +
                "volume: " + volume);
        // The int volume is passed unscaled, and Java sets no range on it.
        int result = native_setSoloOrbitVolume(volume);
        if (result != SUCCESS) {
            throw new SMAudioException(result, "native resumeSoloAudioBarrage error!");
        }
    }

    /**
     * 调整非Solo音轨音量
     * @param volume
     * @throws SMAudioException
     */
    public void setMultiOrbitVolume(int volume) throws SMAudioException{
        logMsg("setMultiOrbitVolume()--->>" +
                "volume: " + volume);
        int result = native_setMultiOrbitVolume(volume);
        if (result != SUCCESS) {
            throw new SMAudioException(result, "native setMultiOrbitVolume error!");
        }
    }

    /**
     *  调整音弹输出音量
     * @param volume
     * @throws SMAudioException
     */
    public void setMainVolume(int volume) throws SMAudioException{
        logMsg("setMainVolume()--->>" +
                "volume: " + volume);
        int result = native_setMainVolume(volume);
        if (result != SUCCESS) {
            throw new SMAudioException(result, "native setMainVolume error!");
        }
    }

    /**
     * 设置播放进度
     * @param newDisplayTimeMs
     * @throws SMAudioException
     */
    public void seek(long newDisplayTimeMs) throws SMAudioException{
        logMsg("seek()--->>" +
                "newDisplayTimeMs: " + newDisplayTimeMs);
        // The new position is in milliseconds and is sent unchanged.
        int result = native_seek(newDisplayTimeMs);
        if (result != SUCCESS) {
            throw new SMAudioException(result, "native seek error!");
        }
    }

    /**
     * 音弹处理
     * @param buffer
     * @param timestampInMilliseconds:此接口对应时间戳暂时用不着
     * @throws SMAudioException
     */
    public void processBuffer(ByteBuffer buffer, long timestampInMilliseconds) throws SMAudioException {
        // Only the bytes from position up to limit are handed over; for example, position 128 and
        // limit 1152 pass offset 128 and length 1024. The Java side does not move the buffer's
        // position, and the timestamp is unused.
        int result = native_processBuffer(buffer, buffer.position(), buffer.remaining());
        if (result != SUCCESS) {
            throw new SMAudioException(result, "native processBuffer error!");
        }
    }

    public void release(){
        // Returns without waiting, because native_release runs later on AsyncTask's shared
        // background executor; calls made after this may overlap the teardown.
        AsyncTask.execute(this::native_release);
    }

    /**
     * The body is empty, so every log line is built and then discarded.
     */
    private void logMsg(String msg) {
    }

    private static native int native_setup();
    private native int native_create();
    private native int native_init(int sampleRate, int channelCount, int bufferSize, int maxOrbitsCount);
    private native int native_addAudioBarrage(STBarragePlayInfo barrageInfo);
    private native int native_removeAudioBarrage(int orbitsId, long barrageId);
    private native int native_removeAllAudioSourceOfOrbit(int orbitsId);
    private native int native_removeAllAudioBarrage();
    private native int native_playSoloAudioBarrage(STBarragePlayInfo barrageInfo);
    private native int native_adjustSoloAudioBarrage(STBarragePlayInfo barrageInfo);
    private native int native_setSoloOrbitVolume(int volume);
    private native int native_setMultiOrbitVolume(int volume);
    private native int native_setMainVolume(int volume);
    private native int native_seek(long newDisplayTimeMs);
    private native void native_release();
    /**
     * Receives the buffer with an explicit offset and length instead of reading the buffer's own
     * position.
     */
    private native int native_processBuffer(ByteBuffer buffer, int position, int remaining);
}
