/*
 * Supplies the MPEG-4 output side for AbstractM4aConverter. The base class calls these hooks, and
 * this class writes the buffers it receives into the destination file with MediaMuxer.
 */
package com.lorrenia.starmaker.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SMWavToM4aConverter extends AbstractM4aConverter {

    private static final String TAG = "SMWavToM4aConverter";

    private int audioTrackIdx = 0;
    private MediaMuxer mediaMuxer;

    public SMWavToM4aConverter(String srcPath, String dstPath, int bufferSize) {
        super(srcPath, dstPath, bufferSize);
    }

    @Override
    protected int initConverter() {
        // The base class's setup runs first, and any nonzero code from it is returned unchanged;
        // the muxer is created only after it succeeds.
        int errorCode = super.initConverter();
        if (errorCode != 0) {
            return errorCode;
        }
        try {
            mediaMuxer = new MediaMuxer(dstM4aFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            // 创建 MediaMuxer 失败
            return 107;
        }

        return 0;
    }

    @Override
    protected void handleConvertedData(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) throws IllegalArgumentException, IllegalStateException {
        mediaMuxer.writeSampleData(audioTrackIdx, byteBuffer, bufferInfo);
    }

    @Override
    protected void outputFormatChanged(MediaFormat mediaFormat) throws IllegalArgumentException, IllegalStateException {
        // MediaMuxer needs its track added and start called before any writeSampleData.
        // handleConvertedData therefore depends on this hook having run first; otherwise the muxer
        // throws IllegalStateException.
        audioTrackIdx = mediaMuxer.addTrack(mediaFormat);
        mediaMuxer.start();
    }

    @Override
    protected void convertFinish() throws Exception {
        mediaMuxer.release();
    }

}
