/*
 * Collects static audio helpers: a one-time native library load, per-model delay lookup,
 * time-string formatting, a cached system audio configuration built from AudioManager properties,
 * and WAV header construction. To add a header to a raw PCM file, pcmInsertWaveHeader hands
 * insertData a callback, and that callback calls getWaveHeader with the file's current size, so
 * the header is written in front of the existing bytes. State shared between calls is the cached
 * audio info, the load flag and the model-to-delay map.
 */
package com.jalbetec.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import com.jalbetec.audio.AmsSystemAudioInfo;
import com.lorrenia.starmaker.smsoloader.NativeLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class MediaStreamAudioUtils {
    private static SimpleDateFormat     formatter                       = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private static final String         DECRYPT_FILE_EXT                = ".data";
    /**
     * Maps a device model string to a fixed delay in milliseconds; it is filled once in the static
     * block below.
     */
    private static HashMap<String, Integer> DEVICE_DELAY_TIME_HASHMAP   = new HashMap<>();
    private static final String         SM_C9000                        = "SM-C9000";
    private static final String         NEXUS_5                         = "Nexus 5";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
     */
    public static final long            LATENCY_UPDATE_INTERVAL_TIME    = 1000 * 60 * 60 * 24;
    public static final int             UNKNOWN_DELAY_TIME              = -9999;
    private static boolean              hasLoadMediaCoreLibrary         = false;

    public static final double          SM_DEFAULT_VOLUME_DB            = -14.57f;

    private static AmsSystemAudioInfo   systemAudioInfo                 = null;

    static {
        // 手机的默认延迟时间
        DEVICE_DELAY_TIME_HASHMAP.put(SM_C9000, -34);
        DEVICE_DELAY_TIME_HASHMAP.put(NEXUS_5, -45);
    }

    public static void loadMediaCoreLibraryOnce() throws UnsatisfiedLinkError {
        // The flag is set only after loadLibrary returns, so if it throws UnsatisfiedLinkError the
        // flag stays false and the next call tries again.
        synchronized (MediaStreamAudioUtils.class) {
            if (!hasLoadMediaCoreLibrary) {
                NativeLoader.loadLibrary("MediaStreamCore");
                hasLoadMediaCoreLibrary = true;
            }
        }
    }

    /**
     * @return 返回的是手机写死的默认延迟，如果获取不到则返回UNKNOWN_DELAY_TIME
     */
    public static int getDeviceDelayMs() {
        // The key is Build.MODEL; only the two models put in the static block have entries, and
        // every other model gets the UNKNOWN_DELAY_TIME sentinel (-9999).
        Integer delay = DEVICE_DELAY_TIME_HASHMAP.get(Build.MODEL);
        if (delay == null) {
            return UNKNOWN_DELAY_TIME;
        } else {
            return delay;
        }
    }

    public static String getCurTimeString() {
        // The pattern gives date digits, an underscore, then hour, minute and second digits,
        // usable in names that sort by time.
        return formatter.format(new Date());
    }

    public static String getFormatTime(long millsecond) {
        // Anything under one second, including zero or negative input, returns "00:00".
        if (0 >= millsecond) {
            return "00:00";
        }
        long second = millsecond / 1000;
        if (0 == second) {
            return "00:00";
        }

        StringBuilder retStr = new StringBuilder("");
        long s = second % 60;
        long allMinute = second / 60;

        // 处理秒级别
        String secondStr = (s < 10 ? "0" : "") + s;

        // 小于一小时
        if (60 > allMinute) {
            return (allMinute < 10 ? "0" : "") + allMinute + ":" + secondStr;
        }

        // Example: 3725000 ms gives s=5, allMinute=62, m=2, hour=1, so the result is "01:02:05".
        long m = allMinute % 60;
        long hour = allMinute / 60;

        // 处理分钟级别
        String minuteStr = (m < 10 ? "0" : "") + m;

        // 处理小时级别
        retStr.append((hour < 10 ? "0" : "") + hour).append(":").append(minuteStr).append(":").append(secondStr);

        // 返回所求的时间
        return retStr.toString();
    }

    /**
     * 获取系统音频配置信息
     */
    public static AmsSystemAudioInfo getSystemAudioInfo(Context context) {

        // The first call builds and caches the result, so later calls return it even when passed a
        // different Context.
        if (systemAudioInfo != null) {
            return systemAudioInfo;
        }

        // Fixed defaults (1024, 44100, music stream, false) stay in place wherever a property is
        // missing or fails to parse.
        systemAudioInfo = new AmsSystemAudioInfo(1024 * 1,
                                                 44100,
                                                 AudioManager.STREAM_MUSIC,
                                                 false);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        String sampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        String framesPerBuffer = audioManager
                .getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        if (framesPerBuffer != null) {
            try {
                int bufferSize = Integer.parseInt(framesPerBuffer);
                systemAudioInfo.setBufferSize(bufferSize);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        if (sampleRate != null) {
            try {
                int sampleRateNum = Integer.parseInt(sampleRate);
                // 系统采样率为48000时需要重采样
                if (sampleRateNum == 48000) {
                    systemAudioInfo.setSamplerate(sampleRateNum);
                    systemAudioInfo.setNeedResample(true);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        systemAudioInfo.setRecordChannelCount(1);
        systemAudioInfo.setStreamType(AudioManager.STREAM_MUSIC);

        return systemAudioInfo;
    }

    private static int getTheLeastCommonMultiple(int num1, int num2) {
        int minNum = Math.min(num1, num2);
        int maxNum = Math.max(num1, num2);
        int max = maxNum;
        // Adds maxNum until minNum divides it; example 4 and 6 go 6, then 12, so the result is 12.
        // A zero minNum makes % throw ArithmeticException.
        while (max % minNum != 0) {
            max += maxNum;
        }
        return max;
    }

    public static boolean checkDecrypt(String path){
        // Case-insensitive, so "song.DATA" matches; null or empty paths return false.
        if(!TextUtils.isEmpty(path) && path.toLowerCase().endsWith(DECRYPT_FILE_EXT)){
            return true;
        }
        return false;
    }

    public static void pcmInsertWaveHeader(String filePath,long samplerate ,int channelConfig,int pcmEncoding){
        insertData(filePath, 0, new InsertDataCallback() {
            @Override
            public byte[] getInsertData(long size) {
                // The whole current file length is treated as the PCM data size, so this assumes
                // the file holds only raw samples.
                return getWaveHeader(size,samplerate,channelConfig,pcmEncoding);
            }
        });
    }

    public static byte[] getWaveHeader(long dataSize, long samplerate ,int channelConfig,int pcmEncoding) {
        int header_size = 44;
        long SubChunk2Size = dataSize;
        // The RIFF size excludes the 8 bytes of "RIFF" and the size field, so it equals dataSize +
        // 36.
        long ChunkSize = SubChunk2Size + header_size - 8;
        long SampleRate = samplerate;

        // 声道数
        long NumChannels = channelConfig;
        // 每秒钟的数据字节数，如果按照44.1 kHz的采样频率进行采样
        // 并且每个样本的大小是2个字节，则ByteRate的值为 44100 x 2 = 88200。
        long ByteRate = samplerate * channelConfig * pcmEncoding / 8;
        // Uses 16 bits per sample, the same value written at byte 34; for example 2 channels give
        // 4 bytes per frame.
        long BlockAlign = NumChannels * 16 / 8;

        byte[] header = new byte[header_size];
        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';

        // Multi-byte fields are written little-endian, low byte first, keeping only the lowest 32
        // bits.
        header[4] = (byte) (ChunkSize & 0xff);
        header[5] = (byte) ((ChunkSize >> 8) & 0xff);
        header[6] = (byte) ((ChunkSize >> 16) & 0xff);
        header[7] = (byte) ((ChunkSize >> 24) & 0xff);

        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16;
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        // Format tag 1 marks uncompressed PCM; bytes 16 to 19 hold the fmt chunk length, 16.
        header[20] = 1;
        header[21] = 0;
        header[22] = (byte) NumChannels;
        header[23] = 0;
        header[24] = (byte) (SampleRate & 0xff);
        header[25] = (byte) ((SampleRate >> 8) & 0xff);
        header[26] = (byte) ((SampleRate >> 16) & 0xff);
        header[27] = (byte) ((SampleRate >> 24) & 0xff);
        header[28] = (byte) (ByteRate & 0xff);
        header[29] = (byte) ((ByteRate >> 8) & 0xff);
        header[30] = (byte) ((ByteRate >> 16) & 0xff);
        header[31] = (byte) ((ByteRate >> 24) & 0xff);
        header[32] = (byte) BlockAlign;
        header[33] = 0;
        header[34] = 16;
        header[35] = 0;

        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        header[40] = (byte) (SubChunk2Size & 0xff);
        header[41] = (byte) ((SubChunk2Size >> 8) & 0xff);
        header[42] = (byte) ((SubChunk2Size >> 16) & 0xff);
        header[43] = (byte) ((SubChunk2Size >> 24) & 0xff);
        return header;
    }

    /**
     * 在文件的某个位置插入数据，通过{@link InsertDataCallback}回调函数来真实的数据内容
     *
     * @param originalOffset 指定到达原有文件指定位置
     */
    public static void insertData(String filePath, long originalOffset, InsertDataCallback callback) {
        File tempFile = null;
        RandomAccessFile raf = null;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            tempFile = File.createTempFile("tmp", null);
            raf = new RandomAccessFile(filePath, "rw");

            // The callback sees the file size before anything is inserted.
            byte[] insertData = callback.getInsertData(raf.getChannel().size());
            fos = new FileOutputStream(tempFile);
            // Opened before any writes, this stream later reads back everything fos copied into
            // the temp file.
            fis = new FileInputStream(tempFile);
            raf.seek(originalOffset);
            byte[] buffer = new byte[1024];
            int read;
            // Copies every byte from originalOffset to the end into the temp file.
            while ((read = raf.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }
            // Writes the new bytes at the offset and then writes the saved tail after them, so the
            // file grows by insertData.length.
            raf.seek(originalOffset);
            raf.write(insertData);
            while ((read = fis.read(buffer)) > 0) {
                raf.write(buffer, 0, read);
            }

        } catch (IOException e) {
            // Failures are only printed; the caller is given no sign that the insert did not
            // finish.
            e.printStackTrace();
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != raf) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != tempFile) {
                tempFile.delete();
            }
        }
    }

    public static int getBufferSize(Context context){
        // Returns 512 whatever Context is passed.
        return 512;
    }

    interface InsertDataCallback {
        /**
         * fileSize is the target file's length in bytes at the moment of the call.
         */
        byte[] getInsertData(long fileSize);
    }

    public static int getVolumeAfterGain(int volume,float gainValue){
        // Values at or below 50 pass through unchanged; example volume 80 with gain 1.5 gives 50 +
        // 30 * 0.5 = 65, and a gain of 1.0 gives 50.
        if(volume > 50){
            volume = (int) (50 + (volume - 50) * (gainValue - 1.0f));
        }
        return volume;
    }
}
