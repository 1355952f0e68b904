package com.lorrenia.starmaker.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the format of a RIFF/WAVE file.
 */
public class WavFileUtils {

    /**
     * Walks the chunks of the file and returns its "fmt " values and the length of its "data"
     * chunk (cut to the bytes the file holds); null when the file is not a WAVE file or has no
     * "fmt " or "data" chunk.
     */
    public static WavHeaderInfo getWavHeaderInfo(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] id = new byte[4];
            if (raf.length() < 12) {
                return null;
            }
            raf.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) {
                return null;
            }
            raf.skipBytes(4);
            raf.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) {
                return null;
            }
            WavHeaderInfo info = null;
            while (raf.getFilePointer() + 8 <= raf.length()) {
                raf.readFully(id);
                String chunkId = new String(id, "US-ASCII");
                long chunkSize = Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
                long chunkStart = raf.getFilePointer();
                if ("fmt ".equals(chunkId) && chunkSize >= 16) {
                    info = new WavHeaderInfo();
                    info.audioFormat = Short.reverseBytes(raf.readShort());
                    info.channelCount = Short.reverseBytes(raf.readShort());
                    info.samplerate = Integer.reverseBytes(raf.readInt());
                    raf.skipBytes(6);
                    info.bitsPerSample = Short.reverseBytes(raf.readShort());
                } else if ("data".equals(chunkId) && info != null) {
                    info.audioDataLen = Math.min(chunkSize, raf.length() - chunkStart);
                    return info;
                }
                // Chunks are padded to an even size.
                raf.seek(chunkStart + chunkSize + (chunkSize & 1));
            }
            return null;
        }
    }

    public static class WavHeaderInfo {
        private int audioFormat;
        private int channelCount;
        private int samplerate;
        private int bitsPerSample;
        private long audioDataLen;

        public long getAudioDataLen() {
            return audioDataLen;
        }

        public int getSamplerate() {
            return samplerate;
        }

        public int getChannelCount() {
            return channelCount;
        }

        @Override
        public String toString() {
            return "WavHeaderInfo{audioFormat=" + audioFormat + ", channelCount=" + channelCount
                    + ", samplerate=" + samplerate + ", bitsPerSample=" + bitsPerSample
                    + ", audioDataLen=" + audioDataLen + '}';
        }
    }
}
