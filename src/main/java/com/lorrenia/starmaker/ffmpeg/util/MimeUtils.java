/*
 * Maps a file name or path to a MIME type string by its extension, for audio, video, image, text,
 * PDF, APK, ZIP and JSON files. A single static method does all the work, with no shared state, so
 * callers need no instance and no call order.
 */
package com.lorrenia.starmaker.ffmpeg.util;

public class MimeUtils {

    public MimeUtils() {
    }
    
    /**
     * Takes everything after the last dot in the whole string and compares it case-insensitively
     * against a fixed list, top to bottom; the first match returns. For example, "Song.MP3" gives
     * extension "MP3", which matches "mp3" and returns "audio/mpeg". Because the last dot is
     * searched across the full string, "dir.v1/file" yields "v1/file", which matches nothing. A
     * null argument throws NullPointerException at the lastIndexOf call.
     */
    public static String getType(String file) {
        String extension = "";
        if (file.lastIndexOf('.') != -1) {
            // A trailing dot, as in "clip.", leaves an empty extension that matches no entry.
            extension = file.substring(file.lastIndexOf('.') + 1);
            //音频
            if ("amr".equalsIgnoreCase(extension)) {
                return "audio/amr";
            }
            
            // "voice" files are given the same type as "amr".
            if ("voice".equalsIgnoreCase(extension)) {
                return "audio/amr";
            }
            if ("mp3".equalsIgnoreCase(extension)) {
                return "audio/mpeg";
            }
            
            if ("aac".equalsIgnoreCase(extension)) {
                return "audio/aac";
            }
            if ("wav".equalsIgnoreCase(extension)) {
                return "audio/wav";
            }
            if ("ogg".equalsIgnoreCase(extension)) {
                return "audio/ogg";
            }
            if ("mid".equalsIgnoreCase(extension)) {
                return "audio/midi";
            }
            if ("midi".equalsIgnoreCase(extension)) {
                return "audio/midi";
            }
            if ("wma".equalsIgnoreCase(extension)) {
                return "audio/x-ms-wma";
            }
            if ("m4a".equalsIgnoreCase(extension)) {
                return "audio/m4a";
            }
            //视频
            if ("mp4".equalsIgnoreCase(extension)) {
                return "video/mp4";
            }
            if ("avi".equalsIgnoreCase(extension)) {
                return "video/x-msvideo";
            }
            if ("wmv".equalsIgnoreCase(extension)) {
                return "video/x-ms-wmv";
            }
            //图片
            if ("png".equalsIgnoreCase(extension)) {
                return "image/png";
            }
            if ("jpg".equalsIgnoreCase(extension)) {
                return "image/jpeg";
            }
            if ("jpe".equalsIgnoreCase(extension)) {
                return "image/jpeg";
            }
            if ("jpeg".equalsIgnoreCase(extension)) {
                return "image/jpeg";
            }
            if ("gif".equalsIgnoreCase(extension)) {
                return "image/gif";
            }
            if ("webp".equalsIgnoreCase(extension)) {
                return "image/webp";
            }
            
            //文本
            if ("xml".equalsIgnoreCase(extension)) {
                return "text/xml";
            }
            
            if ("txt".equalsIgnoreCase(extension)) {
                return "text/plain";
            }
            if ("cfg".equalsIgnoreCase(extension)) {
                return "text/plain";
            }
            if ("csv".equalsIgnoreCase(extension)) {
                return "text/plain";
            }
            if ("conf".equalsIgnoreCase(extension)) {
                return "text/plain";
            }
            if ("rc".equalsIgnoreCase(extension)) {
                return "text/plain";
            }
            if ("htm".equalsIgnoreCase(extension)) {
                return "text/html";
            }
            if ("html".equalsIgnoreCase(extension)) {
                return "text/html";
            }
            
            //Office
            
            if ("pdf".equalsIgnoreCase(extension)) {
                return "application/pdf";
            }
            
            //Android
            if ("apk".equalsIgnoreCase(extension)) {
                return "application/vnd.android.package-archive";
            }
            if ("zip".equalsIgnoreCase(extension)) {
                return "application/zip";
            }
            if ("json".equalsIgnoreCase(extension)) {
                return "application/json";
            }
            
        }
        // Reached when there is no dot or the extension is not listed, so callers get the wildcard
        // rather than null.
        return "*/*";
    }
    
}
