/*
 * Receives encoded AAC buffers through handleConvertedData, puts a 7-byte ADTS header in front of
 * each one and appends them to a temporary file next to the destination. When conversion finishes,
 * convertFinish wraps that ADTS stream into an M4A container using mp4parser. initConverter
 * prepares the temporary file and derives the header's frequency and channel fields from the WAV
 * header info. writeAdtsHeader reads those fields, so buffers framed before initConverter runs
 * would carry the defaults of 44.1 kHz and stereo. The temporary file handle and the scratch array
 * are shared by every call of handleConvertedData.
 */
package com.lorrenia.starmaker.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.lorrenia.starmaker.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * 将编码后的AAC数据加上ADTS头写入临时文件，再封装为m4a
 */
public class SMLowVersionConverter extends AbstractM4aConverter {

    private static final String TAG = SMLowVersionConverter.class.getSimpleName();

    /**
     * AAC LC profile value; writeAdtsHeader stores profile minus one, as the ADTS header field
     * does.
     */
    private static final int AAC_LC = 2;
    private static final int HEADER_SIZE_CRC_ABSENT = 7;
    private static final int HEADER_SIZE_CRC_PRESENT = 9;
    /**
     * 7 bytes matches the protection-absent bit that writeAdtsHeader sets, so no CRC follows the
     * header.
     */
    private int mHeaderSize = HEADER_SIZE_CRC_ABSENT;
    private int mAacProfile = AAC_LC;
    private int mFrequencyIndex = ADTS_FREQ_INDEX_44K;
    private int mChannelConfigIndex = ADTS_CHANNEL_CONFIG_2;
    private RandomAccessFile encodedFile;
    private File tempEncodedFile = null;
    /**
     * Scratch buffer reused for every frame; header plus payload must fit in its 48000 bytes, or
     * byteBuffer.get throws IndexOutOfBoundsException.
     */
    private byte[] dataArr = new byte[48000];

    /**
     * Sampling-frequency indices in ADTS table order; the header stores the index, not the rate.
     */
    public static final int ADTS_FREQ_INDEX_96K = 0;
    public static final int ADTS_FREQ_INDEX_88K = 1;
    public static final int ADTS_FREQ_INDEX_64K = 2;
    public static final int ADTS_FREQ_INDEX_48K = 3;
    public static final int ADTS_FREQ_INDEX_44K = 4;
    public static final int ADTS_FREQ_INDEX_32K = 5;
    public static final int ADTS_FREQ_INDEX_24K = 6;
    public static final int ADTS_FREQ_INDEX_22K = 7;
    public static final int ADTS_FREQ_INDEX_16K = 8;
    public static final int ADTS_FREQ_INDEX_12K = 9;
    public static final int ADTS_FREQ_INDEX_11K = 10;
    public static final int ADTS_FREQ_INDEX_8K = 11;
    public static final int ADTS_FREQ_INDEX_7K = 12;
    public static final int ADTS_FREQ_INDEX_RESERVED_0 = 13;
    public static final int ADTS_FREQ_INDEX_RESERVED_1 = 14;
    public static final int ADTS_FREQ_INDEX_CUSTOM = 15;

    /**
     * Channel-configuration values for the ADTS header; value 7 denotes eight channels, which
     * explains the name of the last constant.
     */
    public static final int ADTS_CHANNEL_CONFIG_1 = 0x1;
    public static final int ADTS_CHANNEL_CONFIG_2 = 0x2;
    public static final int ADTS_CHANNEL_CONFIG_3 = 0x3;
    public static final int ADTS_CHANNEL_CONFIG_4 = 0x4;
    public static final int ADTS_CHANNEL_CONFIG_5 = 0x5;
    public static final int ADTS_CHANNEL_CONFIG_6 = 0x6;
    public static final int ADTS_CHANNEL_CONFIG_8 = 0x7;

    public SMLowVersionConverter(String srcM4aFilePath,
                               String dstM4aFilePath,
                               int position) {
        super(srcM4aFilePath, dstM4aFilePath, position);
    }

    @Override
    protected int initConverter() {

        // The parent's set-up runs first, and a non-zero code from it is returned unchanged with
        // nothing else prepared.
        int ret = super.initConverter();
        if (ret != 0) {
            return ret;
        }

        try {
            File file = new File(dstM4aFilePath);
            File folder = file.getParentFile();

            // Any existing destination is removed first. With a null suffix createTempFile names
            // the file with ".tmp", and a null parent folder falls back to the default temporary
            // directory.
            if (file.exists()) {
                file.delete();
            }

            //在目标文件所在目录下生成 以"m4a"开头的不指定后缀名的空文件
            tempEncodedFile = File.createTempFile("m4a", null, folder);

            //tempEncodedFile 文件长度设置为0
            encodedFile = new RandomAccessFile(tempEncodedFile, "rw");
            encodedFile.setLength(0);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // 101 reports a file that could not be opened and 102 any other I/O failure; both end
            // set-up before the ADTS fields are derived.
            return 101;
        } catch (IOException e) {
            e.printStackTrace();
            return 102;
        }

        //普通的采样率为44100
        mFrequencyIndex = getADTSFrequencyIndex(mWavHeaderInfo.getSamplerate());
        //普通的通道数为2
        mChannelConfigIndex = getADTSChannelConfigIndex(mWavHeaderInfo.getChannelCount());

        return 0;
    }

    @Override
    protected void outputFormatChanged(MediaFormat format) throws IllegalArgumentException, IllegalStateException {
        //do nothing
    }

    @Override
    protected void handleConvertedData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) throws IllegalArgumentException, IllegalStateException {
        //计算出当前byteBuffer的实际长度.
        int len = mHeaderSize + bufferInfo.size;

        //写入头文件
        writeAdtsHeader(dataArr, len);

        //将byteBuffer放入到dataArr中
        byteBuffer.get(dataArr, mHeaderSize, bufferInfo.size);

        // Write errors are printed and then rethrown so the conversion stops.
        if (encodedFile != null) {
            try {
                //将处理后的数据写入
                encodedFile.write(dataArr, 0, len);
            } catch (IOException e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    protected void convertFinish() throws Exception {
        // The write handle is closed before mp4parser opens the same file for reading.
        if (encodedFile != null) {
            encodedFile.close();
        }
        convertAacFile(tempEncodedFile);
    }

    public void convertAacFile(File encodedFile) throws IOException {
        LogUtil.e(TAG , "convertAacFile()--->>>encodedFilePath = " + encodedFile.toString());
        // AACTrackImpl parses the ADTS frames back into one audio track, and DefaultMp4Builder
        // lays that track out as the M4A container.
        FileDataSourceImpl fileDataSource = new FileDataSourceImpl(encodedFile.getAbsoluteFile());
        try {
            AACTrackImpl aacTrack = new AACTrackImpl(fileDataSource);
            Movie movie = new Movie();
            movie.addTrack(aacTrack);

            Container mp4 = new DefaultMp4Builder().build(movie);
            FileOutputStream fos = new FileOutputStream(new File(dstM4aFilePath));
            try {
                // The container is written through the stream's channel; the finally block closes
                // fos even if writeContainer throws.
                mp4.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }
        } finally {
            fileDataSource.close();

            // The temporary file is deleted once the output stream and data source are closed.
            if (encodedFile.exists()) {
                encodedFile.delete();
            }
        }
    }

    public void writeAdtsHeader(byte[] header, int packetLen) {

        // The header is written from the fields set in initConverter. With profile 2, frequency
        // index 4 and channel config 2, byte 2 is (1<<6)+(4<<2)+(2>>2) = 0x50.
        int profile = mAacProfile;
        int freqIdx = mFrequencyIndex;
        int chanCfg = mChannelConfigIndex;

        // fill in ADTS data
        header[0] = (byte) 0xFF;
        // 0xFF and the high nibble of 0xF9 form the 12-bit sync word; the low nibble selects
        // MPEG-2 and layer 0 and marks the CRC as absent, which fits the 7-byte header size.
        header[1] = (byte) 0xF9;
        header[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        // The 13-bit frame length is split 2/8/3 bits across bytes 3–5. For packetLen 378, byte 3
        // is 0x80 (channel bits 10, length bits 00), byte 4 is 47 and byte 5 is (2<<5)+0x1F =
        // 0x5F. packetLen must stay below 8192 to fit the field.
        header[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        header[4] = (byte) ((packetLen & 0x7FF) >> 3);
        // 0x1F here and 0xFC in byte 6 fill the 11-bit buffer-fullness field with ones and set the
        // raw-data-block count to zero, meaning one AAC frame per header.
        header[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        header[6] = (byte) 0xFC;
    }

    private int getADTSChannelConfigIndex(int channelCount) {
        // Only a channel count of 1 maps to config 1; every other count, 6 included, is labelled
        // stereo.
        int chanCfg = ADTS_CHANNEL_CONFIG_2;

        switch (channelCount) {
            case 1:
                chanCfg = ADTS_CHANNEL_CONFIG_1;
                break;
            default:
                break;
        }
        return chanCfg;
    }

    private int getADTSFrequencyIndex(int samplerate) {
        // The standard ADTS rates are recognised. Any other rate is labelled 44.1 kHz.
        int freqIdx = ADTS_FREQ_INDEX_44K;
        // For example, 22050 gives index 7 and 12345 gives index 4.
        switch (samplerate) {
            case 96000:
                freqIdx = ADTS_FREQ_INDEX_96K;
                break;
            case 88200:
                freqIdx = ADTS_FREQ_INDEX_88K;
                break;
            case 64000:
                freqIdx = ADTS_FREQ_INDEX_64K;
                break;
            case 44100:
                freqIdx = ADTS_FREQ_INDEX_44K;
                break;
            case 48000:
                freqIdx = ADTS_FREQ_INDEX_48K;
                break;
            case 32000:
                freqIdx = ADTS_FREQ_INDEX_32K;
                break;
            case 24000:
                freqIdx = ADTS_FREQ_INDEX_24K;
                break;
            case 22050:
                freqIdx = ADTS_FREQ_INDEX_22K;
                break;
            case 16000:
                freqIdx = ADTS_FREQ_INDEX_16K;
                break;
            case 12000:
                freqIdx = ADTS_FREQ_INDEX_12K;
                break;
            case 11025:
                freqIdx = ADTS_FREQ_INDEX_11K;
                break;
            case 8000:
                freqIdx = ADTS_FREQ_INDEX_8K;
                break;
            case 7350:
                freqIdx = ADTS_FREQ_INDEX_7K;
                break;
            default:
                break;
        }
        return freqIdx;
    }
}
