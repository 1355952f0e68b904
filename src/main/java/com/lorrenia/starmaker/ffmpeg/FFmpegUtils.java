/*
 * Builds ffmpeg command lines, runs them through a lazily created FFmpegServiceConnection, and
 * reads media properties with Android's MediaMetadataRetriever and MediaExtractor. Every run goes
 * execute → runWithJNI → the connection, and the return code comes from the connection's
 * cmdSuccess flag. The multi-step jobs (the two watermark pipelines and the trailing-clip append)
 * make a "tmp" directory beside the input and run commands in sequence, each feeding its output
 * file to the next. They delete that directory on the first failure or at the end. Progress from
 * each step's DefaultFFmpegListener is rescaled into a slice of one overall 0–100 range.
 */
package com.lorrenia.starmaker.ffmpeg;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.lorrenia.starmaker.ffmpeg.service.FFmpegServiceConnection;
import com.lorrenia.starmaker.ffmpeg.util.FileUtils;
import com.lorrenia.starmaker.ffmpeg.util.PhotoUtil;
import com.lorrenia.starmaker.ffmpeg.util.SMFileUtils;
import com.lorrenia.starmaker.ffmpeg.util.StringUtils;
import com.lorrenia.starmaker.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ffmpeg 工具类
 */
public class FFmpegUtils {
    private final static String TAG = "FFmpegUtils";
    /**
     * Set by get() on first use, or by a later get() only while it is still null; the connection
     * is built from this context.
     */
    private Context mContext;
    /**
     * volatile so the double-checked locking in get() never publishes a half-built instance to
     * another thread.
     */
    private static volatile FFmpegUtils mInstance;
    /**
     * Created on the first command and reused for every later command, so all runs share one
     * connection and its cmdSuccess flag.
     */
    private FFmpegServiceConnection mFFmpegServiceConnection;

    /**
     * Double-checked singleton: only the first caller's context is stored, and later contexts are
     * ignored unless the stored one is null. Passing a null context on the first call leaves
     * mContext null until some later call supplies one.
     */
    public static FFmpegUtils get(Context context) {
        if (mInstance == null) {
            synchronized (FFmpegUtils.class) {
                if (mInstance == null) {
                    mInstance = new FFmpegUtils();
                    mInstance.mContext = context;
                }
            }
        } else {
            if (mInstance.mContext == null) {
                mInstance.mContext = context;
            }
        }
        return mInstance;
    }

    /**
     * Private so that instances come only from get(), which also sets mContext.
     */
    private FFmpegUtils() {
    }

    /**
     * 执行 ffmpeg 命令行
     *
     * @param params 命令行
     * @return 0 表示成功，-1 表示失败
     */
    public int execute(String params) {
        // A null or empty command returns -1 at once and never creates the connection.
        if (TextUtils.isEmpty(params)) {
            return -1;
        }
        return runWithJNI(params, null);
    }

    /**
     * Same as execute(String), but the listener is handed to the connection so callers get start,
     * output-line and completion callbacks.
     */
    public int execute(String params, FFmpegListener listener) {
        if (TextUtils.isEmpty(params)) {
            return -1;
        }
        return runWithJNI(params, listener);
    }

    /**
     * @param cmd ffmpeg命令行
     * @return 0 表示成功，-1 表示失败
     */
    private int runWithJNI(String cmd, FFmpegListener listener) {
        // Every command is logged at error level, whatever the outcome.
        LogUtil.e(String.format("------ffmpeg run width jni: %s", cmd));
        // Built on first use from mContext, so get() must have been called with a usable context
        // before the first command.
        if (mFFmpegServiceConnection == null) {
            mFFmpegServiceConnection = new FFmpegServiceConnection(mContext);
        }
        // A fixed leading program token is put before the arguments; the success flag is read
        // right after this call returns, so the result reflects whatever cmdSuccess holds at that
        // moment.
        mFFmpegServiceConnection.exeFFmpegCmd(String.format("ffmepg %s", cmd), listener);
        // Maps the connection's boolean onto this class's 0 / -1 convention, which concatFiles and
        // the pipelines test with "== 0".
        int ret = 0;
        if (mFFmpegServiceConnection.cmdSuccess) {
            ret = 0;
        } else {
            ret = -1;
        }
        LogUtil.e("------ffmpeg runWithJNI ret: " + ret);
        return ret;
    }

    /**
     * 生成merge 的 text
     *
     * @param output     列表文件所在目录
     * @param inputFiles 需要merge的视频路径集合
     * @return 列表文件路径
     */
    public String createIntputFilesListFile(String output, List<String> inputFiles) {
        // Only the list is checked here; with a null output directory, java.io.File treats the
        // name as a path relative to the working directory.
        if (inputFiles == null || inputFiles.size() == 0) {
            throw new IllegalArgumentException("output or input can not be null or empty");
        }
        // The list always has the same name, so two lists in one directory overwrite each other;
        // any old copy is deleted before writing.
        File inputFile = new File(output, "input_files.txt");
        if (inputFile.exists()) {
            inputFile.delete();
        }
        StringBuilder content = new StringBuilder();
        for (String path : inputFiles) {
            // Relative paths are forced absolute, e.g. "sdcard/a.mp4" becomes "/sdcard/a.mp4",
            // which matches the "-safe 0" concat call that reads this list.
            if (!path.startsWith("/")) {
                path = String.format("/%s", path);
            }
            // One line per input in the concat demuxer's "file '<path>'" form, in list order,
            // which is the order of the joined output.
            content.append("file '")
                    .append(path)
                    .append("'\n");
        }
        // Returns the absolute path so it can be passed straight to concatFiles as its input
        // argument.
        SMFileUtils.writeFileWithSync(inputFile.getAbsolutePath(), content.toString());
        return inputFile.getAbsolutePath();
    }

    /**
     * 合并文件
     *
     * @param output 合成后文件路径
     * @param input  待合成视频的列表文件
     * @return 是否成功
     */
    public boolean concatFiles(String output, String input, DefaultFFmpegListener listener) {
        // Null arguments throw, but a list file that does not exist only returns false, so callers
        // can treat it like a failed run.
        if (output == null || input == null) {
            throw new IllegalArgumentException("output or input can not be null or empty");
        }
        File inputFile = new File(input);
        if (!inputFile.exists()) {
            return false;
        }

        LogUtil.i("FFmpegUtils concatFiles Start: ");
        // "-f concat -safe 0" reads the list file and allows absolute paths in it; "-c copy" joins
        // streams without re-encoding, so the inputs need matching codec parameters; "-y"
        // overwrites output.
        int result = execute(" -y -f concat -safe 0 -i " + inputFile.getAbsolutePath() + " -c copy " + output, listener);
        LogUtil.i("FFmpegUtils concatFiles end: ");
        return result == 0;
    }

    /**
     * 获取媒体信息 包括音频和视频的参数
     *
     * @param context 上下文
     * @param path    文件路径或 content uri
     * @return 媒体信息
     */
    public MediaInfo getMediaInfo(Context context, String path) {
        // Fields not filled below keep MediaInfo's defaults, and on any exception the caller gets
        // whatever was set before it.
        MediaInfo info = new MediaInfo();
        long startTime = System.currentTimeMillis();
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // Content URIs need the context to resolve them; anything else is treated as a file
            // path.
            if (PhotoUtil.isContentUriPath(path)) {
                mmr.setDataSource(context, Uri.parse(path));
            } else {
                mmr.setDataSource(path);
            }
            String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String bitrate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            String rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String frameCount = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            String hasAudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            // The retriever returns a non-empty value for this key only when an audio track
            // exists, so emptiness alone decides the flag.
            boolean hasAudioStream = !TextUtils.isEmpty(hasAudio);
            String hasVideo = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            boolean hasVideoStream = !TextUtils.isEmpty(hasVideo);

            int sWidth, sHeight, sDuration, sVideoBitrate, sRotation, sFrameCount, sVideoFps;
            // Missing keys become 0; a non-numeric value makes Integer.valueOf throw, which the
            // outer catch swallows, leaving later fields at defaults.
            sWidth = Integer.valueOf(TextUtils.isEmpty(width) ? "0" : width);
            sHeight = Integer.valueOf(TextUtils.isEmpty(height) ? "0" : height);
            sDuration = Integer.valueOf(TextUtils.isEmpty(duration) ? "0" : duration);
            sVideoBitrate = Integer.valueOf(TextUtils.isEmpty(bitrate) ? "0" : bitrate);
            sRotation = Integer.valueOf(TextUtils.isEmpty(rotation) ? "0" : rotation);
            sFrameCount = Integer.valueOf(TextUtils.isEmpty(frameCount) ? "0" : frameCount);
            // Turns the frame count into frames per second using whole seconds: 300 frames over
            // 10500 ms gives 300 / 10 = 30. Clips under one second keep the raw frame count.
            sFrameCount = sDuration / 1000 > 0 ? sFrameCount / (sDuration / 1000) : sFrameCount;

            info.mimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            info.width = sWidth;
            info.height = sHeight;
            // Kept as the raw millisecond string, or null when the key is missing, unlike the
            // parsed numbers.
            info.duration = duration;
            info.startTime = "0";
            // Overall bitrate in kbps, e.g. 2000000 → 2000; videoBitrate below stays in bps until
            // the extractor pass finishes.
            info.bitrate = sVideoBitrate / 1000;
            info.videoBitrate = hasVideoStream ? sVideoBitrate : 0;
            info.videoFps = sFrameCount;
            info.hasAudioStream = hasAudioStream;
            info.rotate = sRotation;

            // Released here so the retriever is closed before the extractor opens the same source.
            mmr.release();

            // The track scan runs only if the retriever reported an audio or video stream.
            if (hasAudioStream || hasVideoStream) {
                MediaExtractor extractor = new MediaExtractor();
                try {
                    if (PhotoUtil.isContentUriPath(path)) {
                        extractor.setDataSource(context, Uri.parse(path), null);
                    } else {
                        extractor.setDataSource(path);
                    }
                    int trackCount = extractor.getTrackCount();
                    for (int i = 0; i < trackCount; ++i) {
                        MediaFormat format = extractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        // Each audio track's bitrate is subtracted from the total so videoBitrate
                        // estimates the video share; a total of 0 is left at 0.
                        if (!TextUtils.isEmpty(mime) && mime.contains("audio")) {
                            if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                                int audioBitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                                info.videoBitrate = info.videoBitrate - (info.videoBitrate != 0 ? audioBitrate : 0);
                            }
                        }
                        if (!TextUtils.isEmpty(mime) && mime.contains("video")) {
                            // Any AVC track is reported as "h264", any other video type as an
                            // empty string; with several video tracks the last one wins.
                            info.videoCodec = mime.contains("avc") ? "h264" : "";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    extractor.release();
                }
                // Converts to kbps even if the track scan failed, e.g. 2000000 − 128000 = 1872000
                // bps → 1872.
                info.videoBitrate = info.videoBitrate / 1000;
            }
        } catch (Exception ex) {
            // Any failure, including a bad path or a parse error, is logged, and the partly filled
            // info is still returned.
            ex.printStackTrace();
            LogUtil.e("ffmpeg", ex.getMessage());
            try {
                mmr.release();
            } catch (Exception e) {
            }
        }

        LogUtil.e("ffmpeg", "costTime: " + (System.currentTimeMillis() - startTime));
        return info;
    }

    /**
     * Returns null for a null path, for an IOException, or when no video track exists; "h264" for
     * AVC; an empty string for other video codecs.
     */
    public String getVideoCodec(Context context, String path) {
        if (path == null) {
            return null;
        }
        // A one-element array serves as a mutable holder; the last video track scanned decides the
        // value.
        final String[] videoCodec = {null};
        MediaExtractor extractor = new MediaExtractor();
        try {
            if (PhotoUtil.isContentUriPath(path)) {
                extractor.setDataSource(context, Uri.parse(path), null);
            } else {
                extractor.setDataSource(path);
            }
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; ++i) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (!TextUtils.isEmpty(mime) && mime.contains("video")) {
                    videoCodec[0] = mime.contains("avc") ? "h264" : "";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            extractor.release();
        }
        return videoCodec[0];
    }

    /**
     * Plain holder filled by getMediaInfo: -1 marks a value that was never set, bitrates are in
     * kbps, and duration is a millisecond string. The audio codec, channel and bit-stream-filter
     * fields are not set by any method shown here.
     */
    public static class MediaInfo {
        public int width = -1;
        public int height = -1;
        public int bitrate = -1;
        public String videoCodec;
        public int videoFps;
        public int videoBitrate = -1;
        public String videoBitStreamFilter;
        public int rotate = 0;

        public boolean hasAudioStream = false;
        public String audioCodec;
        public int audioChannels = -1;
        public int audioBitrate = -1;
        public String audioQuality;
        public int audioVolume = -1;
        public String audioBitStreamFilter;

        public String path;
        public String format;
        public String mimeType;
        public String startTime;
        public String duration;

        @Override
        public String toString() {
            return "MediaInfo{" +
                    "width=" + width +
                    ", height=" + height +
                    ", bitrate=" + bitrate +
                    ", videoCodec='" + videoCodec + '\'' +
                    ", videoFps=" + videoFps +
                    ", videoBitrate=" + videoBitrate +
                    ", videoBitStreamFilter='" + videoBitStreamFilter + '\'' +
                    ", rotate=" + rotate +
                    ", hasAudioStream=" + hasAudioStream +
                    ", audioCodec='" + audioCodec + '\'' +
                    ", audioChannels=" + audioChannels +
                    ", audioBitrate=" + audioBitrate +
                    ", audioQuality='" + audioQuality + '\'' +
                    ", audioVolume=" + audioVolume +
                    ", audioBitStreamFilter='" + audioBitStreamFilter + '\'' +
                    ", path='" + path + '\'' +
                    ", format='" + format + '\'' +
                    ", mimeType='" + mimeType + '\'' +
                    ", startTime='" + startTime + '\'' +
                    ", duration='" + duration + '\'' +
                    '}';
        }
    }

    /**
     * 压缩视频
     *
     * @param uri          源视频
     * @param videoOutFile 存放已经压缩的视频
     * @param aacOutFile   存放源文件中的音频
     * @param bitrate      码率，单位 kb
     * @param width        压缩到指定宽度的视频
     * @param extractAudio 是否抽取音频
     * @return 是否成功
     */
    public boolean compressVideoFile(Uri uri, File videoOutFile, File aacOutFile, int bitrate, int width, boolean extractAudio) {
        // A blank command means the uri or videoOutFile was null (see buildCompressCmd), so the
        // method returns false without running anything.
        String cmd = buildCompressCmd(uri, videoOutFile, aacOutFile, bitrate, width, extractAudio);
        if (StringUtils.isBlank(cmd)) {
            return false;
        }
        // The listener only logs each output line; success is the 0 return code.
        return execute(cmd, new FFmpegListener() {
            @Override
            public void onStartProcess(Process process) {

            }

            @Override
            public void onComplete(boolean success, String content) {

            }

            @Override
            public void onStdOut(boolean err, String output) {
                LogUtil.d(output);
            }
        }) == 0;
    }


    /**
     * 压缩视频第二版本
     *
     * @param uri          源视频
     * @param videoOutFile 存放已经压缩的视频
     * @param aacOutFile   存放源文件中的音频
     * @param bitrate      码率，单位 kb
     * @param width        压缩到指定宽度的视频
     * @return 是否成功
     */
    public boolean compressSimpleVideoFile(Uri uri, File videoOutFile, File aacOutFile, int bitrate, int width) {
        // Like compressVideoFile, but the command has a single output and audio is never split
        // into a separate file.
        String cmd = buildSimpleCompressCmd(uri, videoOutFile, aacOutFile, bitrate, width);
        if (StringUtils.isBlank(cmd)) {
            return false;
        }
        return execute(cmd, new FFmpegListener() {
            @Override
            public void onStartProcess(Process process) {

            }

            @Override
            public void onComplete(boolean success, String content) {

            }

            @Override
            public void onStdOut(boolean err, String output) {
                LogUtil.d(output);
            }
        }) == 0;
    }


    /**
     * @param uri      源视频
     * @param videoOut 输出视频
     * @param aacOut   输出音频  视频中的音频
     * @return 是否成功
     */
    public boolean separateAudioVideo(Uri uri, File videoOut, File aacOut, boolean extractAudio) {
        // Splits the source into a video-only mp4 and, when extractAudio is true, an AAC file; a
        // null uri or videoOut gives false.
        String cmd = buildSeparateCmd(uri, videoOut, aacOut, extractAudio);
        if (StringUtils.isBlank(cmd)) {
            return false;
        }
        return execute(cmd, new FFmpegListener() {
            @Override
            public void onStartProcess(Process process) {

            }

            @Override
            public void onComplete(boolean success, String content) {

            }

            @Override
            public void onStdOut(boolean err, String output) {
                LogUtil.d(output);
            }
        }) == 0;
    }


    /**
     * @param uri      源视频
     * @param videoOut 输出视频
     * @param aacOut   输出音频  视频中的音频
     * @return 是否成功
     */
    public boolean separateSimpleAudioVideo(Uri uri, File videoOut, File aacOut) {
        // Remuxes the source into one mp4; aacOut does not appear in the built command.
        String cmd = buildSimpleSeparateCmd(uri, videoOut, aacOut);
        if (StringUtils.isBlank(cmd)) {
            return false;
        }
        return execute(cmd, new FFmpegListener() {
            @Override
            public void onStartProcess(Process process) {

            }

            @Override
            public void onComplete(boolean success, String content) {

            }

            @Override
            public void onStdOut(boolean err, String output) {
                LogUtil.d(output);
            }
        }) == 0;
    }


    /**
     * @param videoOut 输入视频
     * @param aacOut   截取后的输出视频
     * @return 是否成功
     */
    public boolean simpleCutVideo(File videoOut, File aacOut, long startTime, long duration) {
        // Milliseconds become seconds with three decimals under Locale.ENGLISH so the separator is
        // always '.', e.g. 1500 → "1.500". -ss before -i seeks the input; with "-c copy" the cut
        // follows existing keyframes rather than exact times.
        String cmd = String.format("-y -ss %s -i %s -t %s -c copy %s", String.format(Locale.ENGLISH, "%.3f", startTime / 1000f), videoOut.getAbsolutePath(), String.format(Locale.ENGLISH, "%.3f", duration / 1000f), aacOut.getAbsolutePath());
        if (StringUtils.isBlank(cmd)) {
            return false;
        }
        return execute(cmd, new FFmpegListener() {
            @Override
            public void onStartProcess(Process process) {

            }

            @Override
            public void onComplete(boolean success, String content) {

            }

            @Override
            public void onStdOut(boolean err, String output) {
                LogUtil.d(output);
            }
        }) == 0;
    }

    /**
     * 提取视频中的音频和视频
     *
     * @param uri          资源地址
     * @param videoOutFile 生成的视频文件
     * @param aacOutFile   生成的音频文件
     * @param extractAudio 是否提取音频
     * @return 构建的命令
     */
    private String buildSeparateCmd(Uri uri, File videoOutFile, File aacOutFile, boolean extractAudio) {
        // An empty string is the failure signal that separateAudioVideo checks with
        // StringUtils.isBlank.
        StringBuilder sb = new StringBuilder();

        if (uri == null || videoOutFile == null) {
            return sb.toString();
        }
        sb.append("-y -i \"");
        // The URI is passed inside quotes behind the "stmedia:" prefix rather than as a file path.
        sb.append("stmedia:" + uri.toString());
        // First output: video copied unchanged, audio dropped by -an, and "-movflags faststart"
        // puts the index at the front of the mp4.
        sb.append("\" -threads 4 -vcodec copy -f mp4 -movflags faststart -strict -2 -an \"");
        sb.append(videoOutFile.getAbsolutePath());
        // A second output in the same run takes only the audio, encoded to AAC; aacOutFile must be
        // non-null whenever extractAudio is true.
        if (extractAudio) {
            sb.append("\" -acodec aac -vn \"");
            sb.append(aacOutFile.getAbsolutePath());
        }
        sb.append("\"");
        return sb.toString();
    }

    /**
     * 提取视频中的视频
     *
     * @param uri          资源地址
     * @param videoOutFile 生成的视频文件
     * @param aacOutFile   生成的音频文件
     * @return 构建的命令
     */
    private String buildSimpleSeparateCmd(Uri uri, File videoOutFile, File aacOutFile) {
        // Single output with no -an, so ffmpeg's default stream selection keeps both video and
        // audio in the mp4; aacOutFile is not used.
        StringBuilder sb = new StringBuilder();

        if (uri == null || videoOutFile == null) {
            return sb.toString();
        }
        sb.append("-y -i \"");
        sb.append("stmedia:" + uri.toString());
        sb.append("\" -threads 4 -vcodec copy -f mp4 -movflags faststart -strict -2 \"");
        sb.append(videoOutFile.getAbsolutePath());
        sb.append("\"");
        return sb.toString();
    }

    /**
     * 压缩视频
     *
     * @param uri          资源地址
     * @param videoOutFile 生成的视频文件
     * @param aacOutFile   生成的音频文件
     * @param bitrate      码率，单位 kb
     * @param width        压缩到指定宽度的视频
     * @param extractAudio 是否提取音频
     * @return 构建的命令
     */
    private String buildCompressCmd(Uri uri, File videoOutFile, File aacOutFile, int bitrate, int width, boolean extractAudio) {
        // Returns an empty string for a null uri or output file, which compressVideoFile treats as
        // failure.
        StringBuilder sb = new StringBuilder();

        if (uri == null || videoOutFile == null) {
            return sb.toString();
        }
        // if bitrate is low than default, set to default bitrate
        if (bitrate < 200) {
            bitrate = 200;
        }
        // Widths under 120 are dropped, so the source size is kept, e.g. width 100 → no scale
        // filter; bitrates under 200 become 200k, e.g. 150 → "-b:v 200k".
        if (width < 120) {
            width = -1;
        }
        sb.append("-y -i \"");
        sb.append("stmedia:" + uri.toString());
        sb.append("\" -threads 4 -b:v ");
        sb.append(bitrate);
        // Re-encodes with libopenh264; "-async 1 -vsync 1" let ffmpeg pad or drop samples and
        // frames to keep audio and video in step.
        sb.append("k -vcodec libopenh264 -async 1 -vsync 1 -f mp4 -movflags faststart ");
        // "scale=W:-1" sets the width and lets ffmpeg derive the height from the source aspect
        // ratio.
        if (width >= 120) {
            sb.append("-vf scale=").append(width).append(":-1 ");
        }
        sb.append("-strict -2 -an \"");
        sb.append(videoOutFile.getAbsolutePath());
        // As in buildSeparateCmd, a second AAC-only output is added to the same command when
        // extractAudio is set.
        if (extractAudio) {
            sb.append("\" -acodec aac -vn \"");
            sb.append(aacOutFile.getAbsolutePath());
        }
        sb.append("\"");

        return sb.toString();
    }

    /**
     * 压缩视频
     *
     * @param uri          资源地址
     * @param videoOutFile 生成的视频文件
     * @param aacOutFile   生成的音频文件
     * @param bitrate      码率，单位 kb
     * @param width        压缩到指定宽度的视频
     * @return 构建的命令
     */
    private String buildSimpleCompressCmd(Uri uri, File videoOutFile, File aacOutFile, int bitrate, int width) {
        // Same clamping and encoding as buildCompressCmd, but with one output and no -an, so audio
        // stays in the compressed mp4.
        StringBuilder sb = new StringBuilder();

        if (uri == null || videoOutFile == null) {
            return sb.toString();
        }
        // if bitrate is low than default, set to default bitrate
        if (bitrate < 200) {
            bitrate = 200;
        }
        if (width < 120) {
            width = -1;
        }
        sb.append("-y -i \"");
        sb.append("stmedia:" + uri.toString());
        sb.append("\" -threads 4 -b:v ");
        sb.append(bitrate);
        sb.append("k -vcodec libopenh264 -async 1 -vsync 1 -f mp4 -movflags faststart ");
        if (width >= 120) {
            sb.append("-vf scale=").append(width).append(":-1 ");
        }
        sb.append("-strict -2 \"");
        sb.append(videoOutFile.getAbsolutePath());
        sb.append("\"");

        return sb.toString();
    }

    /**
     * 生成带水印的分享视频
     *
     * @param userVideo       用户视频
     * @param backgroundVideo 背景视频
     * @param watermarkVideo  水印视频
     * @param output          输出视频
     * @return 是否成功
     */
    public boolean generateWatermarkVideo(VideoAssemblyParam userVideo, VideoAssemblyParam backgroundVideo, VideoAssemblyParam watermarkVideo, String output, boolean isNewVersion, FFmpegProgressListener listener) {
        // Selects the six-step V1 pipeline or the two-command V2 pipeline; only V1 reports
        // progress, so the listener is not used on the V2 path.
        if (!isNewVersion) {
            return generateWatermarkVideoV1(userVideo, backgroundVideo, watermarkVideo, output, listener);
        }
        return generateWatermarkVideoV2(userVideo, backgroundVideo, watermarkVideo, output);
    }


    /**
     * 生成带水印的分享视频
     *
     * @param userVideo       用户视频
     * @param backgroundVideo 背景视频
     * @param watermarkVideo  水印视频
     * @param output          输出视频
     * @return 是否成功
     */
    public boolean generateWatermarkVideoV1(VideoAssemblyParam userVideo, VideoAssemblyParam backgroundVideo, VideoAssemblyParam watermarkVideo, String output, FFmpegProgressListener listener) {
        // Six ffmpeg runs through a tmp directory beside the user video: the user video is
        // re-encoded, its audio extracted, the watermark optionally scaled, then overlaid on the
        // background, joined after the user video, and finally muxed with the user audio. Progress
        // is split 0–90, 90–92, 92–94, 94–96, 96–98 and 98–100.
        boolean result = false;
        try {
            File userVideoFile = new File(userVideo.path);
            File bgBackgroundFile = new File(backgroundVideo.path);
            File watermarkVideoFile = new File(watermarkVideo.path);
            // All three inputs must exist; a null path makes new File throw, which the catch also
            // turns into false.
            result = userVideoFile.exists() && bgBackgroundFile.exists() && watermarkVideoFile.exists();
            if (!result) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        long start = System.currentTimeMillis();
        // Single-level mkdir, so the user video's parent directory must already exist; every exit
        // after this point deletes the directory again.
        String tmpDir = new File(userVideo.path).getParent() + "/tmp";
        File tmpFile = new File(tmpDir);
        if (!tmpFile.exists()) {
            if (!tmpFile.mkdir()) {
                return false;
            }
        }
        // 第一步 提取用户视频中的 视频数据 到视频文件中
        String userVideoPath = tmpDir + "/user_single_video.mp4";
        // Each step's 0–100 progress is squeezed into its slice: here 0.9 × p, so p = 50 reports
        // 45. Results are chained with "&& result" so one failed step keeps the flag false.
        result = execute(getVideoCmd(userVideo.path, userVideoPath), new DefaultFFmpegListener((p) -> {
            if (listener != null) {
                listener.onProgress((long) (0.9f * p));
            }
        }, userVideo.duration / 1000)) == 0 && result;
        if (!result) {
            FileUtils.delete(tmpDir);
            return false;
        }
        // 第二步 提取用户视频中的 音频数据 到音频文件里面
        String userAudioPath = tmpDir + "/user_single_audio.aac";
        // Audio-copy step mapped to 90–92, e.g. p = 50 → 0.02 × 50 + 90 = 91.
        result = execute(getAudioCmd(userVideo.path, userAudioPath), new DefaultFFmpegListener((p) -> {
            if (listener != null) {
                listener.onProgress((long) (0.02f * p + 90));
            }
        }, userVideo.duration / 1000)) == 0 && result;
        if (!result) {
            FileUtils.delete(tmpDir);
            return false;
        }
        // 第三步 重新缩放水印视频的大小
        List<VideoAssemblyParam> watermarkVideos = new ArrayList<>();
        String scaleWaterMarkVideoPath = tmpDir + "/scale_watermark.mp4";
        // Scaling runs only when both target dimensions are positive; otherwise the watermark is
        // used at its own size.
        if (watermarkVideo.width > 0 && watermarkVideo.height > 0) {
            // 需要重新缩放大小
            result = execute(scaleVideo(watermarkVideo.path, scaleWaterMarkVideoPath, watermarkVideo.width, watermarkVideo.height), new DefaultFFmpegListener((p) -> {
                if (listener != null) {
                    listener.onProgress((long) (0.02f * p + 92));
                }
            }, watermarkVideo.duration / 1000)) == 0 && result;
            if (!result) {
                FileUtils.delete(tmpDir);
                return false;
            }
            // Rewrites the caller's watermarkVideo.path to the scaled file, so after return that
            // object points into the deleted tmp directory.
            watermarkVideo.path = scaleWaterMarkVideoPath;
        }
        // Exactly one watermark is passed, which the chaining in generateAssemblyVideoCmd needs in
        // order to build a complete filter graph.
        watermarkVideos.add(watermarkVideo);

        // 第四步 在背景视频上叠加水印视频
        String userWaterMarkVideoPath = tmpDir + "/user_watermark.mp4";
        // Progress totals use the watermark's duration, because this step's output runs for the
        // length of the watermark clip.
        result = execute(generateAssemblyVideoCmd(backgroundVideo, watermarkVideos, userWaterMarkVideoPath), new DefaultFFmpegListener((p) -> {
            if (listener != null) {
                listener.onProgress((long) (0.02f * p + 94));
            }
        }, watermarkVideo.duration / 1000)) == 0 && result;
        if (!result) {
            FileUtils.delete(tmpDir);
            return false;
        }

        // 第五步 合并视频数据
        ArrayList<String> inputVideoFiles = new ArrayList<>();
        // Order matters: the user clip plays first, then the watermarked background.
        inputVideoFiles.add(userVideoPath);
        inputVideoFiles.add(userWaterMarkVideoPath);
        // 生成 merge text 文件
        String mergeTextFilePath = createIntputFilesListFile(tmpDir, inputVideoFiles);
        // 视频数据存储的文件
        String prepareMergeVideoPath = tmpDir + "/prepareMergeVideo.mp4";
        // 合成视频数据
        result = concatFiles(prepareMergeVideoPath, mergeTextFilePath, new DefaultFFmpegListener((p) -> {
            if (listener != null) {
                listener.onProgress((long) (0.02f * p + 96));
            }
        }, (userVideo.duration + watermarkVideo.duration) / 1000)) && result;
        if (!result) {
            FileUtils.delete(tmpDir);
            return false;
        }

        // 第六步 融合音频和视频到文件中
        result = execute(mergeVideoAndAudioFile(prepareMergeVideoPath, userAudioPath, output), new DefaultFFmpegListener((p) -> {
            if (listener != null) {
                listener.onProgress((long) (0.02f * p + 98));
            }
        }, (userVideo.duration + watermarkVideo.duration) / 1000)) == 0 && result;
        if (!result) {
            FileUtils.delete(tmpDir);
            return false;
        } else {
            // The tmp directory is removed on both branches, and a final 100 is reported only on
            // success.
            FileUtils.delete(tmpDir);
            if (listener != null) {
                listener.onProgress(100);
            }
        }
        long end = System.currentTimeMillis();
        LogUtil.e("generateWatermarkVideo", "costTime: " + (end - start));
        return result;
    }

    /**
     * 生成带水印的分享视频
     *
     * @param userVideo       用户视频
     * @param backgroundVideo 背景视频
     * @param watermarkVideo  水印视频
     * @param output          输出视频
     * @return 是否成功
     */
    public boolean generateWatermarkVideoV2(VideoAssemblyParam userVideo, VideoAssemblyParam backgroundVideo, VideoAssemblyParam watermarkVideo, String output) {
        // Two ffmpeg runs: the user video is remuxed into tmp with timestamps reset, then one
        // filter-graph command builds the whole output. No progress is reported, and tmp is
        // deleted whether or not the second run succeeds.
        boolean result = false;
        try {
            File userVideoFile = new File(userVideo.path);
            File bgBackgroundFile = new File(backgroundVideo.path);
            File watermarkVideoFile = new File(watermarkVideo.path);
            result = userVideoFile.exists() && bgBackgroundFile.exists() && watermarkVideoFile.exists();
            if (!result) {
                return false;
            }
        } catch (Exception ex) {
            // result is still false here, so any exception while checking the files gives false.
            return result;
        }
        long start = System.currentTimeMillis();
        String tmpDir = new File(userVideo.path).getParent() + "/tmp";
        File tmpFile = new File(tmpDir);
        if (!tmpFile.exists()) {
            if (!tmpFile.mkdir()) {
                return false;
            }
        }

        // 第一步，转换mp4
        String userInputVideo = tmpDir + "/userInputVideo.mp4";
        String userVideoPath = userVideo.path;
        // userVideo.path is repointed to the remuxed copy before the run, so
        // generateUserAndWatermarkVideo reads the copy; the caller's object keeps this tmp path
        // after return.
        userVideo.path = userInputVideo;
        // "-copyts" with "-start_at_zero" keeps source timestamps but shifts them to begin at 0;
        // "-c copy" means nothing is re-encoded.
        result = (execute(" -y -start_at_zero  -copyts -ss 0 -i " + userVideoPath + " -c copy " + userInputVideo) == 0) && result;

        if (!result) {
            FileUtils.delete(tmpDir);
            return false;
        }

        // 第二步 合并视频数据
        result = (execute(generateUserAndWatermarkVideo(userVideo, backgroundVideo, watermarkVideo, output)) == 0) && result;
        FileUtils.delete(tmpDir);

        long end = System.currentTimeMillis();
        LogUtil.e("generateWatermarkVideo", "costTime: " + (end - start));
        return result;
    }

    /**
     * Builds one filter graph: the watermark (input 1) is scaled and overlaid on the background
     * (input 0) at x:y, then faded in over 0.5 s. The user clip is loaded through movie/amovie
     * sources and faded out at its end, and the two video segments are concatenated with the user
     * clip first. Only the user clip's audio is mapped, so the output's audio is that track alone.
     */
    private String generateUserAndWatermarkVideo(VideoAssemblyParam userVideo, VideoAssemblyParam backgroundVideo, VideoAssemblyParam watermarkVideo, String output) {
        // 配置用户视频信息
        VideoAssemblyParam userVideoParam = getVideoInfo(userVideo.path);
        // The fade-out starts 0.2 s before the end, e.g. a 10000 ms clip fades from 9.8 s for 0.2
        // s.
        float outTime = (userVideoParam.duration / 1000f) - 0.2f;
        StringBuilder cmd = new StringBuilder(" -y");
        cmd.append(" -i ").append(backgroundVideo.path);
        cmd.append(" -i ").append(watermarkVideo.path);
        cmd.append(" -filter_complex ");
        cmd.append("\"[1:v] scale=").append(watermarkVideo.width).append(":").append(watermarkVideo.height).append("[v1]; ").
                append("[0:v] [v1] overlay=").append(watermarkVideo.x).append(":").append(watermarkVideo.y).append("[v2]");
        cmd.append(";[v2] fade=in:s=0:d=0.5 [v3] ");
        cmd.append(";movie=").append(userVideo.path).append("[v4]").
                append(";amovie=").append(userVideo.path).append("[a4]");
        cmd.append(";[v4]fade=out:st=").append(outTime).append(":d=0.2").append(" [v5]; ");
        // concat with its default settings joins two video-only segments: [v5] (user clip) then
        // [v3] (overlaid background).
        cmd.append("[v5] [v3] concat [outv]\"");
        cmd.append(" -map \"[outv]\"").append(" -map \"[a4]\"");
        // Keeps the user clip's bitrate in kbps when known; otherwise the encoder picks its own
        // rate.
        if (userVideoParam.bitrate > 0) {
            cmd.append(" -b ").append(userVideoParam.bitrate).append("k");
        }
        cmd.append(" -vcodec libopenh264 ");
        cmd.append(output);
        return cmd.toString();
    }

    /**
     * 配置合成视频的命令：视频转场
     *
     * @param backgroundVideo 背景视频
     * @param watermarkVideos 叠加到背景上的水印视频
     * @param output          输出视频
     * @return 构建的命令
     */
    public static String generateAssemblyVideoCmd(VideoAssemblyParam backgroundVideo, List<VideoAssemblyParam> watermarkVideos, String output) {
        // Pads the background to its own size as [f0], then chains one overlay per watermark:
        // input i is laid over [f(i−1)] and labelled [fi], except the last, which gets a 1 s
        // fade-in. With one watermark:
        // "[0:v]pad=W:H[f0];[f0][1:v]overlay=x:y,fade=type=in:st=0:d=1".
        StringBuilder cmd = new StringBuilder("-i ");
        StringBuffer tran = new StringBuffer("\"[0:v]pad=");
        cmd.append(backgroundVideo.path).append(" ");
        tran.append(backgroundVideo.width).append(":");
        tran.append(backgroundVideo.height).append("[f0];");
        int i = 0;
        int trSize = watermarkVideos.size();
        for (VideoAssemblyParam watermarkVideo : watermarkVideos) {
            cmd.append("-i ").append(watermarkVideo.path).append(" ");
            tran.append("[f").append(i).append("][");
            i++;
            tran.append(i).append(":v]overlay=").append(watermarkVideo.x).append(":").append(watermarkVideo.y);
            // Only overlays before the last get a label and ';', so the fade filter attaches to
            // the final overlay's output.
            if (i < trSize) {
                tran.append("[f").append(i).append("];");
            }
        }
        tran.append(",fade=type=in:st=0:d=1");
        tran.append("\"");
        cmd.append(" -filter_complex ").append(tran).append(" -vcodec libopenh264 ").append(output).append(" -y");
        return cmd.toString();
    }

    /**
     * Reads width, height, duration (ms) and bitrate from a file path and returns them with the
     * bitrate in kbps. An invalid source or a non-numeric value throws to the caller after the
     * retriever is released.
     */
    public VideoAssemblyParam getVideoInfo(String video) {
        long startTime = System.currentTimeMillis();
        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        int sWidth, sHeight, sDuration, sVideoBitrate;
        try {
            mediaRetriever.setDataSource(video);
            String width = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String duration = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String bitrate = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

            sWidth = Integer.valueOf(TextUtils.isEmpty(width) ? "0" : width);
            sHeight = Integer.valueOf(TextUtils.isEmpty(height) ? "0" : height);
            sDuration = Integer.valueOf(TextUtils.isEmpty(duration) ? "0" : duration);
            sVideoBitrate = Integer.valueOf(TextUtils.isEmpty(bitrate) ? "0" : bitrate);
        } finally {
            try {
                // An IOException from release is ignored.
                mediaRetriever.release();
            } catch (IOException e) {
            }
        }
        long endTime = System.currentTimeMillis();
        LogUtil.e("getVideoInfo", "width-height: " + sWidth + "-" + sHeight + "; duration: " + sDuration + "; costTime: " + (endTime - startTime) + "; biteRate: " + sVideoBitrate);
        // Bitrate is stored in kbps, e.g. 2500000 bps → 2500, which getVideoCmd and
        // generateUserAndWatermarkVideo pass as "-b <n>k".
        return new VideoAssemblyParam().configPath(video).configSize(sWidth, sHeight).configDuration(sDuration).configBitrate(sVideoBitrate / 1000);
    }

    /**
     * 执行图片和音频合成视频命令
     *
     * @param image    图片
     * @param audio    音频文件
     * @param output   输出视频
     * @param duration 视频时长
     * @return true 代表成功，false 代表失败
     */
    public boolean mergeAudioVideo(String image, String audio, String output, float duration, FFmpegProgressListener listener) {
        // "-loop 1" repeats the still image, "-t" caps the length at duration seconds (two
        // decimals, '.' separator), "-shortest" stops at the shorter stream, audio is copied, and
        // the video is encoded at 25 fps. The progress total is rounded up, e.g. 12.3 → 13.
        int result = execute(String.format(Locale.ENGLISH, " -ss 0 -y -loop 1 -i %s  -i %s -c:a copy -c:v libopenh264 -r 25 -t %.2f  -shortest %s",
                image, audio, duration, output), new DefaultFFmpegListener(listener, (long) Math.ceil(duration)));
        return result == 0;
    }

    /**
     * 执行图片和音频合成视频命令
     *
     * @param image  图片
     * @param audio  音频文件
     * @param output 输出视频
     * @return true 代表成功，false 代表失败
     */
    public boolean mergeAudioVideo(String image, String audio, String output) {
        // Convenience overload that reports no progress.
        return mergeAudioVideo(image, audio, output, null);
    }

    /**
     * 执行图片和音频合成视频命令
     *
     * @param image    图片
     * @param audio    音频文件
     * @param output   输出视频
     * @param listener 进度回调
     * @return true 代表成功，false 代表失败
     */
    public boolean mergeAudioVideo(String image, String audio, String output, FFmpegProgressListener listener) {
        // The length comes from the audio file's metadata, e.g. 12300 ms → 12.3 s, so the video
        // matches the audio.
        float duration = getVideoInfo(audio).duration / 1000f;
        return mergeAudioVideo(image, audio, output, duration, listener);
    }

    /**
     * 执行媒体后面追加水印的合成
     *
     * @param media    媒体对象
     * @param waterMak 水印对象
     * @param output   输出视频
     * @param listener 进度回调
     * @return true 代表成功，false 代表失败
     */
    public boolean recordingAppendWasterMark(VideoAssemblyParam media, VideoAssemblyParam waterMak, String output, FFmpegProgressListener listener) {
        // Five ffmpeg runs through a tmp directory beside the media: its video is re-encoded, its
        // audio extracted, the watermark scaled to cover the media frame, the two videos joined,
        // and the media audio muxed back in. Progress uses five 20-point slices. The total
        // duration here is whole seconds, e.g. (12500 + 3000) / 1000 = 15.
        long duration = (media.duration + waterMak.duration) / 1000;
        boolean result = false;
        try {
            File media_file = new File(media.path);
            File watermark_file = new File(waterMak.path);
            result = media_file.exists() && watermark_file.exists();
            if (!result) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        String tmpDir = new File(media.path).getParent() + "/tmp";
        File tmpFile = new File(tmpDir);
        if (!tmpFile.exists()) {
            if (!tmpFile.mkdir()) {
                return false;
            }
        }

        // 第一步 提取用户视频中的 视频数据 到视频文件中
        String mediaVideo = tmpDir + "/input_v.mp4";
        // First slice: 0.2 × p, so p = 50 reports 10.
        result = execute(getVideoCmd(media.path, mediaVideo), new DefaultFFmpegListener((p) -> {
            if (listener != null) {
                listener.onProgress((long) (0.2f * p));
            }
        }, media.duration / 1000)) == 0 && result;
        if (!result) {
            FileUtils.delete(tmpDir);
            return false;
        }

        // 第二步 提取用户视频中的 音频数据 到音频文件里面
        String mediaAudio = tmpDir + "/input_a.aac";
        result = execute(getAudioCmd(media.path, mediaAudio), new DefaultFFmpegListener((p) -> {
            if (listener != null) {
                listener.onProgress((long) (0.2f * p + 20));
            }
        }, media.duration / 1000)) == 0 && result;
        if (!result) {
            FileUtils.delete(tmpDir);
            return false;
        }

        // 第三步 按用户视频尺寸缩放水印视频
        String waterVideo = tmpDir + "/water_v.mp4";
        // Scales and crops the watermark to the media's exact width and height so the two videos
        // can be joined; mapped to 40–60.
        result = execute(scaleWaterVideo(media, waterMak, waterVideo), new DefaultFFmpegListener((p) -> {
            if (listener != null) {
                listener.onProgress((long) (0.2f * p + 40));
            }
        }, waterMak.duration / 1000)) == 0 && result;
        if (!result) {
            FileUtils.delete(tmpDir);
            return false;
        }

        // 第四步 在用户视频的后面增加 水印视频
        ArrayList<String> inputs = new ArrayList<>();
        // The media video plays first, then the watermark clip.
        inputs.add(mediaVideo);
        inputs.add(waterVideo);
        // 生成 merge text 文件
        String listfile = createIntputFilesListFile(tmpDir, inputs);
        // 视频数据存储的文件
        String outputV = tmpDir + "/output_v.mp4";
        // 合成视频数据
        result = concatFiles(outputV, listfile, new DefaultFFmpegListener((p) -> {
            if (listener != null) {
                listener.onProgress((long) (0.2f * p + 60));
            }
        }, duration)) && result;
        if (!result) {
            FileUtils.delete(tmpDir);
            return false;
        }

        // 第五步 融合音频和视频到文件中
        result = execute(mergeVideoAndAudioFile(outputV, mediaAudio, output), new DefaultFFmpegListener((p) -> {
            // Last slice is 80–100; if the run's onComplete fires, 0.2 × 100 + 80 gives 100, so no
            // separate final report is made here.
            if (listener != null) {
                listener.onProgress((long) (0.2f * p + 80));
            }
        }, duration)) == 0 && result;
        if (!result) {
            FileUtils.delete(tmpDir);
            return false;
        } else {
            // The tmp directory is removed on success too, leaving only the caller's output file.
            FileUtils.delete(tmpDir);
        }
        return result;
    }

    /**
     * 生成缩放水印视频的命令
     *
     * @param video        媒体视频
     * @param watermark    水印对象
     * @param outputWaterV 目标视频水印
     * @return 构建的命令
     */
    private static String scaleWaterVideo(VideoAssemblyParam video, VideoAssemblyParam watermark, String outputWaterV) {
        // 水印资源路径
        String rcWatermarkVideo = watermark.path;
        // 分别计算高和宽的缩放比例
        float scaleWidth = (float) watermark.width * 1.0f / (video.width > 0 ? video.width : watermark.width);
        float scaleHeight = (float) watermark.height * 1.0f / (video.height > 0 ? video.height : watermark.height);

        int resetScaleW = 0;
        int resetScaleH = 0;
        // Bitrates below 500 kbps are raised to 500, e.g. 300 → "-b:v 500k".
        int videoBitrate = video.bitrate < 500 ? 500 : video.bitrate;
        // The axis with the smaller ratio is matched exactly, so the other axis comes out at least
        // as large as the video. Example: video 720×1280, watermark 1080×1080 gives ratios 1.5 and
        // 0.84375, so H = 1280 and W = 1080 / 0.84375 = 1280; ffmpeg's crop, centred by default,
        // then cuts 720×1280.
        if (scaleWidth < scaleHeight) {
            // 宽度对齐视频，高度按宽度缩放比例计算
            scaleWidth = scaleWidth != 0 ? scaleWidth : 1.0f;
            resetScaleW = video.width;
            resetScaleH = (int) (watermark.height / scaleWidth);
        } else {
            // 高度对齐视频，宽度按高度缩放比例计算
            scaleHeight = scaleHeight != 0 ? scaleHeight : 1.0f;
            resetScaleH = video.height;
            resetScaleW = (int) (watermark.width / scaleHeight);
        }

        // 缩放后裁剪到视频尺寸并淡入
        StringBuilder cmd = new StringBuilder(" -i ");
        cmd.append(rcWatermarkVideo).append(" -filter_complex ");
        cmd.append("\"scale=").append(resetScaleW).append(":").append(resetScaleH);
        cmd.append(",crop=").append(video.width).append(":").append(video.height);
        // The scaled result also gets a 1 s fade-in and a fixed 25 fps frame rate.
        cmd.append(",fade=type=in:st=0:d=1.0\"").append(" -r 25").append(" -b:v ").append(videoBitrate).append("k ");
        cmd.append("-vcodec libopenh264 ").append(outputWaterV).append(" -y ");
        return cmd.toString();
    }

    /**
     * Overload that scales to the given width and height without cropping, fades in over 1 s,
     * forces 25 fps and sets the video bitrate in kbps.
     */
    private String scaleWaterVideo(String rcVideo, String output_v, int width, int height, long bitrate) {
        StringBuilder cmd = new StringBuilder(" -i ");
        cmd.append(rcVideo).append(" -filter_complex ");
        cmd.append("\"scale=").append(width).append(":").append(height);
        cmd.append(",fade=type=in:st=0:d=1.0\"").append(" -r 25").append(" -b:v ").append(bitrate).append("k ");
        cmd.append("-vcodec libopenh264 ").append(output_v).append(" -y ");
        return cmd.toString();
    }

    /**
     * 生成缩放视频的命令
     *
     * @return 构建的命令
     */
    private String scaleVideo(String rcVideo, String output_filepath, int width, int height) {
        // Stretches to the exact width and height given, with no aspect ratio kept; no bitrate or
        // frame rate is set, so the encoder defaults apply.
        StringBuilder cmd = new StringBuilder(" -i ");
        cmd.append(rcVideo).append(" -filter_complex ");
        cmd.append("scale=").append(width).append(":").append(height).append(" ");
        cmd.append("-vcodec libopenh264 ").append(output_filepath).append(" -y ");
        return cmd.toString();
    }

    /**
     * 视频开头淡入
     *
     * @return 0 表示成功，-1 表示失败
     */
    private int fadeIn(String input, float time, String output) {
        // Runs the command immediately and returns execute's 0 / -1; the fade starts at 0 and
        // lasts the given number of seconds.
        StringBuilder cmd = new StringBuilder(" -i ");
        cmd.append(input).append(" -vf ");
        cmd.append("fade=type=in:").append("st=0").append(":d=").append(time).append(" ");
        cmd.append(" -vcodec libopenh264 ").append(output).append(" -y");
        return execute(cmd.toString());
    }

    /**
     * Probes the input first so the re-encode keeps its bitrate, e.g. 2500000 bps → "-b 2500k".
     * Audio is dropped and the frame rate is forced to 25 fps, so V1 and the append pipeline join
     * clips at one rate.
     */
    private String getVideoCmd(String inputVideo, String outputVideo) {
        VideoAssemblyParam video = getVideoInfo(inputVideo);
        StringBuilder cmd = new StringBuilder(" -y");
        cmd.append(" -i ").append(inputVideo).append(" -an");
        cmd.append(" -r 25 ");
        if (video.bitrate > 0) {
            cmd.append(" -b ").append(video.bitrate).append("k");
        }
        cmd.append(" -vcodec libopenh264 ").append(outputVideo);
        return cmd.toString();
    }

    /**
     * Copies the audio stream without re-encoding, so the container implied by outputAudio must
     * accept the source codec.
     */
    private String getAudioCmd(String inputAudio, String outputAudio) {
        StringBuilder cmd = new StringBuilder(" -y");
        cmd.append(" -i ").append(inputAudio).append(" -acodec copy -vn ").append(outputAudio);
        return cmd.toString();
    }

    /**
     * Both inputs are stream-copied; ffmpeg's default selection takes the video from the first,
     * video-only file and the audio from the second, audio-only file.
     */
    private String mergeVideoAndAudioFile(String inputV, String inputA, String output) {
        StringBuilder cmd = new StringBuilder(" -y");
        cmd.append(" -i ").append(inputV).append(" -i ").append(inputA).append(" -acodec copy -vcodec copy ").append(output);
        return cmd.toString();
    }

    /**
     * 视频结尾淡出
     *
     * @return 0 表示成功，-1 表示失败
     */
    private int fadeOut(String input, float time, String output) {
        // The duration is divided as whole milliseconds before becoming a float, e.g. 9800 ms →
        // 9.0, so with time 0.5 the fade starts at 8.5 s.
        VideoAssemblyParam video = getVideoInfo(input);
        StringBuilder cmd = new StringBuilder(" -i ");
        cmd.append(input).append(" -vf ");
        float videoDuration = video.duration / 1000;
        cmd.append("fade=type=out:st=").append((videoDuration - time)).append(":d=").append(time).append(" ");
        cmd.append(" -vcodec libopenh264 ").append(output).append(" -y");
        return execute(cmd.toString());
    }

    /**
     * Returns 0 when the total is not positive or no time can be parsed; the percentage is not
     * capped at 100.
     */
    private long parseProcess(String process, long maxDurationSecond) {
        long currentTime = 0;
        if (maxDurationSecond <= 0) {
            return 0;
        }
        // The lookbehind captures the digits, colons and dots that follow "time=" in an ffmpeg
        // status line.
        Pattern durationRegex = Pattern.compile("(?<=time=)[\\d:.]*");
        Matcher m = durationRegex.matcher(process);
        if (m.find()) {
            String time = m.group();
            // Parsed in GMT so the epoch milliseconds equal elapsed time, e.g. "00:00:05.00" →
            // 5000 ms.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.S");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                currentTime = format.parse(time).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Milliseconds become a percentage of the total seconds, e.g. 5000 × 100 / 1000 / 10 = 50.
        return (long) ((currentTime * 100f / 1000f) / maxDurationSecond);
    }

    /**
     * Receives overall progress as a percentage; the pipelines feed it values already rescaled
     * into their step slices.
     */
    public interface FFmpegProgressListener {
        void onProgress(long progress);
    }

    /**
     * Turns command callbacks into percent progress: 0 on start, 100 on completion, and
     * parseProcess's estimate for each output line with a time= field. The duration given at
     * construction is the total, in seconds.
     */
    private class DefaultFFmpegListener implements FFmpegListener {
        /**
         * Total length in whole seconds used as the divisor in parseProcess; 0 makes every
         * time-based report 0.
         */
        private long videoDuration;
        /**
         * May be null, in which case callbacks only log.
         */
        private FFmpegProgressListener mFFmpegListener;

        public DefaultFFmpegListener(FFmpegProgressListener listener, long duration) {
            this.mFFmpegListener = listener;
            this.videoDuration = duration;
        }

        @Override
        public void onStartProcess(Process process) {
            if (mFFmpegListener != null) {
                mFFmpegListener.onProgress(0);
            }
        }

        @Override
        public void onComplete(boolean success, String content) {
            if (mFFmpegListener != null) {
                mFFmpegListener.onProgress(100);
            }
        }

        @Override
        public void onStdOut(boolean err, String output) {
            if (mFFmpegListener != null && output.contains("time=")) {
                // Only lines with a time= field report progress.
                mFFmpegListener.onProgress(parseProcess(output, videoDuration));
            }
            // Every output line is logged at error level, with or without a time field.
            LogUtil.e(output);
        }
    }

    /**
     * Callback contract handed to the service connection with each command; DefaultFFmpegListener
     * and the anonymous logging listeners in this class implement it.
     */
    public interface FFmpegListener {

        /**
         * Receives the Process of the run; the implementations in this class ignore it or only
         * reset progress.
         */
        void onStartProcess(Process process);

        /**
         * Carries the run's success flag and a content string; DefaultFFmpegListener ignores both
         * and reports 100.
         */
        void onComplete(boolean success, String content);

        /**
         * Called with each output line and an error-stream flag; progress parsing looks only at
         * the line text.
         */
        void onStdOut(boolean err, String output);

    }
}
