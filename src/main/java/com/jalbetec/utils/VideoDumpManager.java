/*
 * Coordinates a one-shot dump of camera, beautify and encode stage output within one singleton
 * session. enableDumpVideo arms all three stage flags and clears per-session values, and
 * isStartDump reports whether frame and bitrate conditions allow dumping. Callers clear each stage
 * flag through its setter. updateDumpFinishStatus ends the session and notifies listeners with the
 * dump directory once all three flags are false. resetProcessNode aborts everything without
 * notifying and drops listeners, while static helpers resolve the dump directory, delete old or
 * dump files, and write a buffer to a file.
 */
package com.jalbetec.utils;

import android.content.Context;
import android.text.TextUtils;

import com.jalbetec.log.AMSLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * 用来dump 美颜&编码中间结果
 */
public class VideoDumpManager {

    private static final String TAG = "VideoDumpManager";
    //相机节点
    public static final String PROCESS_NODE_CAMERA = "camera";
    //美颜节点
    public static final String PROCESS_NODE_BEAUTIFY = "beautify";
    //编码节点
    public static final String PROCESS_NODE_ENCODE = "encode";

    public interface VideoFilesDumpFinishListener {
        void videoFilesDumpFinish(String filesPath);

    }

    public interface DumpVideoCallback {
        void dumpYuvFinish(String fileName);

        void needRequestEncodeKeyFrame();
    }

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile VideoDumpManager instance = null;
    /**
     * Set by init and used by getVideoDirPath, so init must run before the path is needed.
     */
    private static Context mAppContext;

    private boolean enableDump = false;    //是否在dump
    private boolean hasMasks = false;      //使用动态贴纸
    private int faceNum = 0;               //画面人脸数
    private boolean needDumpEncodeFile = false;    //dump 编码前file
    private boolean needDumpBeautifyFile = false;  //dump 美颜后file
    private boolean needDumpCameraFile = false;    //dump Camera后file

    /**
     * -1 means unknown, and isStartDump requires both bitrates to be positive.
     */
    private int targetVideoBitrateKbps = -1;     //视频设置编码码率
    private int currentVideoBitrateKbps = -1;    //当前视频实际编码码率
    private boolean enableForceTargetVideoBitrate = false;         //是否强制使用targetVideoBitrateKbps

    private int liveEncodeType = 0;

    private int encType = -1;    // -1表示未设置状态

    /**
     * Cached once non-empty; getVideoDirPath recomputes it only while it is empty.
     */
    private static String amsVideoDirPath = "";

    /**
     * -1 until a caller sets them. resetProcessNode puts them back to -1, but enableDumpVideo
     * leaves them alone.
     */
    public int encodeWidth = -1;
    public int encodeHeight = -1;

    /**
     * Insertion-ordered and duplicate-free, so a listener added twice is notified once, in
     * first-added order.
     */
    private final LinkedHashSet<VideoFilesDumpFinishListener> videoDumpFinishListenerSet = new LinkedHashSet<>();

    /**
     * 视频画面数据时间戳队列    key为时间戳，value为dump文件名称
     */
    public LinkedHashMap<Long, String> mapBeautyImageTimestamp = new LinkedHashMap<>();
    /**
     * Same key/value layout as mapBeautyImageTimestamp, for camera frames. Neither map is cleared
     * by enableDumpVideo or resetProcessNode.
     */
    public LinkedHashMap<Long, String> mapCameraImageTimestamp = new LinkedHashMap<>();
    /**
     * 0 means no encode frame is recorded; enableDumpVideo, updateDumpFinishStatus and
     * resetProcessNode all reset it.
     */
    public long encodeImageTimestamp = 0;
    public String encodeFileName;

    private VideoDumpManager() {
    }

    public static VideoDumpManager getInstance() {
        if (instance == null) {
            synchronized (VideoDumpManager.class) {
                if (instance == null) {
                    instance = new VideoDumpManager();
                }
            }
        }
        return instance;
    }

    public int getCurrentVideoBitrateKbps() {
        return currentVideoBitrateKbps;
    }

    public void setCurrentVideoBitrateKbps(int currentVideoBitrateKbps) {
        this.currentVideoBitrateKbps = currentVideoBitrateKbps;
    }

    public int getTargetVideoBitrateKbps() {
        return targetVideoBitrateKbps;
    }

    public void setTargetVideoBitrateKbps(int targetVideoBitrateKbps) {
        this.targetVideoBitrateKbps = targetVideoBitrateKbps;
    }

    public void enableForceTargetVideoBitrate(boolean enable) {
        this.enableForceTargetVideoBitrate = enable;
    }

    public boolean getEnableForceTargetVideoBitrate() {
        return this.enableForceTargetVideoBitrate;
    }


    public boolean isNeedDumpEncodeFile() {
        return needDumpEncodeFile;
    }

    public void setNeedDumpEncodeFile(boolean needDumpEncodeFile) {
        this.needDumpEncodeFile = needDumpEncodeFile;
    }

    public boolean isNeedDumpBeautifyFile() {
        return needDumpBeautifyFile;
    }

    public void setNeedDumpBeautifyFile(boolean needDumpBeautifyFile) {
        this.needDumpBeautifyFile = needDumpBeautifyFile;
    }

    public boolean isNeedDumpCameraFile() {
        return needDumpCameraFile;
    }

    public void setNeedDumpCameraFile(boolean needDumpCameraFile) {
        this.needDumpCameraFile = needDumpCameraFile;
    }

    public int getEncType() {
        return encType;
    }

    public void setEncType(int encType) {
        this.encType = encType;
    }

    public int getFaceNum() {
        return faceNum;
    }

    public void setFaceNum(int faceNum) { this.faceNum = faceNum;}
    public boolean isHasMasks() {
        return hasMasks;
    }

    public void setHasMasks(boolean hasMasks) {
        this.hasMasks = hasMasks;
    }

    /**
     * Every condition must hold, and the 92% threshold uses integer math. Example: target 1000
     * gives 1000*92/100 = 920, so current 919 returns false and 920 returns true; target 10 gives
     * 9.
     */
    public boolean isStartDump() {
        if (enableDump) {
            if (faceNum > 0
                    && !hasMasks
                    && enableForceTargetVideoBitrate
                    && targetVideoBitrateKbps > 0
                    && currentVideoBitrateKbps > 0
                    && currentVideoBitrateKbps >= targetVideoBitrateKbps * 92 / 100
            ) {
                return true;
            }
        }
        return false;
    }

    public boolean getEnableDump() {
        return enableDump;
    }

    /**
     * Returns false without touching state while a session is running, so a second request cannot
     * restart it midway. It does not set the force-bitrate flag, and it keeps listeners, timestamp
     * maps, faceNum and the target bitrate.
     */
    public boolean enableDumpVideo() {
        //当前正在进行dump，跳过
        if (enableDump) {
            return false;
        }
        enableDump = true;
        needDumpCameraFile = true;
        needDumpBeautifyFile = true;
        needDumpEncodeFile = true;
        encodeImageTimestamp = 0;
        encodeFileName = null;
        currentVideoBitrateKbps = -1;
        encType = -1;
        return true;
    }

    /**
     * Does nothing until all three stage flags are false. Then it ends the session and notifies
     * each listener on the calling thread with the directory, which may be empty when space is
     * low. Listeners stay registered.
     */
    public void updateDumpFinishStatus() {
        if (!needDumpCameraFile && !needDumpBeautifyFile && !needDumpEncodeFile) {
            enableDump = false;
            enableForceTargetVideoBitrate = false;
            encodeImageTimestamp = 0;
            for (VideoFilesDumpFinishListener l : videoDumpFinishListenerSet) {
                l.videoFilesDumpFinish(getVideoDirPath());
            }
        }
    }

    /**
     * Sends no notification and removes every listener, so they must be registered again before
     * the next session. targetVideoBitrateKbps, faceNum, hasMasks and liveEncodeType keep their
     * values.
     */
    public void resetProcessNode() {
        enableDump = false;
        needDumpCameraFile = false;
        needDumpBeautifyFile = false;
        needDumpEncodeFile = false;
        enableForceTargetVideoBitrate = false;
        encodeFileName = null;
        encodeImageTimestamp = 0;
        currentVideoBitrateKbps = -1;
        encType = -1;
        encodeWidth = -1;
        encodeHeight = -1;
        videoDumpFinishListenerSet.clear();
    }

    /**
     * Stores the application context, then deletes files in the dump directory that were last
     * modified over an hour ago.
     */
    public static void init(Context context) {
        mAppContext = context.getApplicationContext();
        deleteExpiredFile(getVideoDirPath());
    }

    private static void deleteExpiredFile(String filePath) {
        // 1000*60*60 = 3,600,000 ms, one hour. Age is measured from the last-modified time, and
        // only plain files directly inside the directory are checked.
        long lastAccessDuration = 1000 * 60 * 60;
        File rootFile = new File(filePath);
        File[] subFileList = rootFile.listFiles();
        if (subFileList != null) {
            for (File subFile : subFileList) {
                if (subFile.isFile()) {
                    long lastAccessTime = subFile.lastModified();
                    if (System.currentTimeMillis() - lastAccessTime > lastAccessDuration) {
                        subFile.delete();
                    }
                }
            }
        }
    }

    public static void deleteVideoFile(){
        String filePath = getVideoDirPath();
        File rootFile = new File(filePath);
        File[] subFileList = rootFile.listFiles();
        if (subFileList != null) {
            for (File subFile : subFileList) {
                if (subFile.isFile()) {
                    String fileName = subFile.getName();
                    String hzName = fileName.substring(fileName.lastIndexOf("."));
                    // Only files whose text after the last dot is yuv or h264 are removed;
                    // everything else in the directory is kept.
                    if (hzName.equals(".yuv") || hzName.equals(".h264")) {
                        subFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Resolves the directory only while the cache is empty and the SDK log path is known.
     * 1024*1024*250 = 262,144,000 bytes. At or below that free space, the result stays empty and
     * the check repeats next call. A failed mkdirs is only logged, and the path is still cached.
     */
    public static String getVideoDirPath() {
        SystemUtils.SDKLogInfo sdkLogInfo = SystemUtils.getSDKLogInfo(mAppContext);
        if (!TextUtils.isEmpty(sdkLogInfo.appLogDirPath)
                && TextUtils.isEmpty(amsVideoDirPath)) {
            long lowBytesSize = 1024 * 1024 * 250;
            if (sdkLogInfo.freeSpaceByte > lowBytesSize) {
                amsVideoDirPath = sdkLogInfo.appLogDirPath + "/ams/video";
                File watermarkDir = new File(amsVideoDirPath);
                if (!watermarkDir.exists() && !watermarkDir.mkdirs()) {
                    AMSLog.tracker(TAG, "peer", "getVideoDirPathErr", "dir=" + amsVideoDirPath);
                }
            } else {
                amsVideoDirPath = "";
            }
        }

        return amsVideoDirPath;
    }


    /**
     * Writes limit bytes of the backing array starting at arrayOffset, ignoring position, so the
     * buffer must be array-backed or array() throws. The file is overwritten, errors are only
     * printed, and the stream is always closed in finally.
     */
    public static void writeDataToFile(ByteBuffer buffer, String fileName) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            fos.write(buffer.array(), buffer.arrayOffset(), buffer.limit());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setVideoFilesDumpFinishListener(VideoFilesDumpFinishListener listener) {
        // The listener stays in the set and is notified at each completed session until
        // resetProcessNode clears it.
        videoDumpFinishListenerSet.add(listener);
    }

    public void setLiveEncodeType(int encodeType) {
        this.liveEncodeType = encodeType;
    }

    public int getLiveEncodeType() {
        return liveEncodeType;
    }

}
