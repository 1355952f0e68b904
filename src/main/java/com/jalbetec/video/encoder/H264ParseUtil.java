package com.jalbetec.video.encoder;

import java.nio.ByteBuffer;

/**
 * Annex B helpers for encoder output.
 */
public class H264ParseUtil {

    public static class StartCodeInfo {
        /** 3 (00 00 01) or 4 (00 00 00 01); 0 when no start code was found. */
        public int startCodeLen;
    }

    /**
     * For a key frame that carries SPS/PPS in front: moves the buffer's position to the start
     * code of the first NAL unit that is no SPS (7) or PPS (8), normally the IDR slice, and gives
     * that start code's length. When there is none, the position stays and the first start code
     * is described.
     */
    public static StartCodeInfo splitIDRFrameV2(ByteBuffer buffer) {
        StartCodeInfo result = new StartCodeInfo();
        int limit = buffer.limit();
        int first = -1;
        int firstLen = 0;
        for (int i = buffer.position(); i + 3 < limit; i++) {
            if (buffer.get(i) != 0 || buffer.get(i + 1) != 0) {
                continue;
            }
            int len;
            if (buffer.get(i + 2) == 1) {
                len = 3;
            } else if (buffer.get(i + 2) == 0 && i + 4 < limit && buffer.get(i + 3) == 1) {
                len = 4;
            } else {
                continue;
            }
            if (first < 0) {
                first = i;
                firstLen = len;
            }
            int nalType = buffer.get(i + len) & 0x1f;
            if (nalType != 7 && nalType != 8) {
                buffer.position(i);
                result.startCodeLen = len;
                return result;
            }
            i += len - 1;
        }
        if (first >= 0) {
            buffer.position(first);
            result.startCodeLen = firstLen;
        }
        return result;
    }
}
