/*
 * Compresses and decompresses data with GZIP in memory, with no shared state. Text is encoded as
 * UTF-8 and compressed, and the compressed bytes are returned as an ISO-8859-1 string. Byte arrays
 * are compressed or decompressed directly. Empty input or a failure shows up in the return value;
 * no exception is thrown.
 */
package com.jalbetec.utils;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipUtils {

    /**
     * 压缩
     *
     * @param text 需要压缩的数据
     * @return GZIP压缩后的String
     */
    public static String compress(String text) {

        try {
            // Null or empty text skips compression and falls through to the empty-string result,
            // as does any exception.
            if (!TextUtils.isEmpty(text)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                GZIPOutputStream gzip = new GZIPOutputStream(out);

                gzip.write(text.getBytes("UTF-8"));
                gzip.flush();
                // Closing finishes the GZIP stream and writes its trailer, so the buffer is
                // complete only after this call.
                gzip.close();

                // ISO-8859-1 maps each byte to one char from 0 to 255, so calling
                // getBytes("ISO-8859-1") on the result gives back the compressed bytes unchanged.
                return out.toString("ISO-8859-1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /***
     * 使用gzip进行压缩
     */
    public static byte[] compress(byte[] input) {

        byte[] compressedData = null;

        // Null or empty input returns null, not an empty array.
        if (null == input || input.length == 0) {
            return compressedData;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            GZIPOutputStream gzipoutputstream = new GZIPOutputStream(output);
            gzipoutputstream.write(input);
            gzipoutputstream.flush();
            gzipoutputstream.close();
            // Read after close so the trailer is included; if writing throws, null is returned.
            compressedData = output.toByteArray();
        } catch (Exception e) {
        } finally {
            try {
                output.close();
            } catch (IOException e) {
            }
        }

        return compressedData;
    }

    /**
     * 解压缩
     */
    public static byte[] uncompress(byte[] input) {

        byte[] decompressed = null;

        if (null == input || input.length == 0) {
            return decompressed;
        }

        ByteArrayInputStream in = new ByteArrayInputStream(input);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPInputStream ungzip = null;
        try {

            try {
                ungzip = new GZIPInputStream(in);
                byte[] buffer = new byte[256];
                int n;
                // Copies 256-byte chunks until the end of the stream. Input that is not valid GZIP
                // throws here or in the constructor and leaves the result null.
                while ((n = ungzip.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                out.flush();

                decompressed = out.toByteArray();
            } catch (Exception e) {

            }
        } finally {
            try {
                in.close();
            } catch (Exception e) {

            }

            try {
                out.close();
            } catch (Exception e) {

            }

            if (ungzip != null) {
                try {
                    ungzip.close();
                } catch (Exception e) {

                }
            }
        }
        return decompressed;
    }

}
