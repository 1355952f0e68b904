/*
 * Reads video size, rotation, duration and frame count through MediaMetadataRetriever, and checks
 * an MP4 file by walking its top-level boxes. Both metadata readers swap width and height when the
 * rotation is 90 or 270, so sizes describe the displayed orientation, and both release the
 * retriever in finally. The box check reads each 8-byte header into an Mp4Box and then skips that
 * box's payload. Every method catches its exceptions and returns a fallback value instead of
 * throwing.
 */
package com.lorrenia.stvideosdk.core.utils;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.lorrenia.stvideosdk.app.APP;

import java.io.FileInputStream;

public class MediaUtils {
    /**
     * A 1920x1080 stream tagged with rotation 90 yields (1080, 1920). An empty path, a failed
     * setDataSource, or any absent width, height or rotation (parseInt on null throws) ends in the
     * (0, 0) fallback.
     */
    public static Pair<Integer, Integer> getVideoWH(String path) {
        if (!TextUtils.isEmpty(path)) {
            MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
            try {
                mediaRetriever.setDataSource(path);
                String width = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                int rotation = Integer.parseInt(mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                if (rotation == 90 || rotation == 270) {
                    String temp = width;
                    width = height;
                    height = temp;
                }
                return new Pair<>(Integer.parseInt(width), Integer.parseInt(height));
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    mediaRetriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return new Pair<>(0, 0);
    }

    /**
     * Width and height of -1 mean nothing was parsed; a readable file with missing keys reports 0
     * instead.
     */
    public static class VideoDescription {
        public int width = -1;
        public int height = -1;
        public int rotate = 0;
        public int duration;
        public int videoFrameCount;

        @Override
        public String toString() {
            return "VideoDescription{" +
                    "width=" + width +
                    ", height=" + height +
                    ", rotate=" + rotate +
                    ", duration='" + duration + '\'' +
                    '}';
        }
    }

    public static VideoDescription getVideoInfo(String videoPath) {
        VideoDescription result = new VideoDescription();
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        try {
            if (videoPath.startsWith("content://")) {
                retr.setDataSource(APP.INSTANCE.getContext(), Uri.parse(videoPath));
            } else {
                retr.setDataSource(videoPath);
            }

            String strWidth = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String strHeight = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String strRotation = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String strFrameCount = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            strWidth = TextUtils.isEmpty(strWidth) ? "0" : strWidth;
            strHeight = TextUtils.isEmpty(strHeight) ? "0" : strHeight;
            duration = TextUtils.isEmpty(duration) ? "0" : duration;
            strRotation = TextUtils.isEmpty(strRotation) ? "0" : strRotation;
            strFrameCount = TextUtils.isEmpty(strFrameCount) ? "0" : strFrameCount;
            int width = Integer.valueOf(strWidth);
            int height = Integer.valueOf(strHeight);
            int durationInt = Integer.valueOf(duration);
            int rotation = Integer.valueOf(strRotation);
            int frameCount = Integer.valueOf(strFrameCount);
            result.width = width;
            result.height = height;
            result.duration = durationInt;
            result.rotate = rotation;
            // rotate keeps the raw angle while the size is swapped, so 1280x720 at 270 becomes
            // width 720 and height 1280.
            if (result.rotate == 90 || result.rotate == 270) {
                int temp = result.height;
                result.height = result.width;
                result.width = temp;
            }
            result.videoFrameCount = frameCount;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 检查MP4文件的box结构长度是否与文件长度相符
     */
    public static boolean checkMp4BoxValid(String path) {
        FileInputStream fis = null;
        try {
            //视频文件总长度
            int allLen;
            // 跳转位
            int off = 0;
            // 每次跳转的长度
            long len;
            // 开关
            boolean fullySkipped = true;

            fis = new FileInputStream(path);
            // allLen is the byte count available() reports once the stream is open; it bounds both
            // a single payload and the summed box lengths.
            allLen = fis.available();

            byte[] buf = new byte[1024];
            while (fis.read(buf, 0, 8) > 0) {
                MediaUtils.Mp4Box box = new MediaUtils.Mp4Box(buf);
                off += box.length;
                len = box.length - 8;
                // A length under 8, including 0 from an unparsable header, or a payload larger
                // than allLen ends the walk without failing it; the result then rests on off
                // alone.
                if (len < 0 || len > allLen) {
                    break;
                }
                long skipped;
                // skip may move fewer bytes than asked, so it repeats until the payload is
                // consumed or a call skips nothing. Leftover bytes mean the file ends inside this
                // box, so the check fails.
                do {
                    skipped = fis.skip(len);
                    len -= skipped;
                } while (len > 0 && skipped > 0);
                if (len > 0) {
                    fullySkipped = false;
                    break;
                }
            }
            if (!fullySkipped) {
                return false;
            }
            // Summed box lengths may run up to 16 bytes past allLen and still pass: an off of 1010
            // against an allLen of 1000 becomes 994 and passes.
            off -= 16;
            if (off > allLen) {
                return false;
            }
            fis.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static class Mp4Box {
        public String type;
        public int length;
        public String content;

        public Mp4Box(byte[] bytes) {
            byte[] lengt = new byte[4];
            byte[] typ = new byte[4];
            System.arraycopy(bytes, 0, lengt, 0, 4);
            System.arraycopy(bytes, 4, typ, 0, 4);
            try {
                // Bytes 0-3 become eight hex digits read base 16 as a big-endian length, so 00 00
                // 01 0A gives "0000010A" = 266; bytes 4-7 become the type in the default charset.
                // A length above 0x7FFFFFFF overflows parseInt, the exception is caught, and
                // length stays 0 with type null.
                length = Integer.parseInt(bytesToHexString(lengt), 16);
                type = new String(typ);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return "Mp4Box{" +
                    "type='" + type + '\'' +
                    ", length='" + length + '\'' +
                    ", content='" + content + '\'' +
                    '}';
        }
    }

    /**
     * Each byte is masked to 0..255 and padded to two uppercase hex digits, so 0x0A gives "0A" and
     * every byte keeps a fixed width. Null or empty input returns null.
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v).toUpperCase();
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
