/*
 * Drives a live-camera video pipeline built around one STVideoLiveScheduler. The constructor
 * prepares SDK resources, creates the scheduler and wires the camera, error and YUV-dump
 * listeners. The preview view's surface callbacks then attach the surface, open the camera and,
 * when requested, create the first encoder. startEncoding builds a LiveVideoEncoder through
 * VideoEncoderFactory and caches its arguments in mEncodeParam, which onError replays to rebuild a
 * hardware encoder after a failure. An optional safety-review detector manager is plugged into the
 * scheduler and forwards its results to a replaceable callback. Teardown needs both stop() and
 * destroySurface(): whichever runs second releases and nulls the scheduler, after which the
 * null-checked calls do nothing.
 */
package com.jalbetec.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.VideoParameter;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.StreamContext;
import com.jalbetec.utils.VideoDumpManager;
import com.jalbetec.video.encoder.IMediaEncoder;
import com.jalbetec.video.encoder.IVideoEncoderListener;
import com.jalbetec.video.encoder.LiveVideoEncoder;
import com.jalbetec.video.encoder.OnVideoYuvFrameListener;
import com.jalbetec.video.encoder.VideoEncoderFactory;
import com.jalbetec.video.preview.CameraPreviewView;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.detector.AudioDetectorConfig;
import com.lorrenia.detector.CommonDetectorConfig;
import com.lorrenia.detector.ISafetyReviewDetectorCallback;
import com.lorrenia.detector.STCommonDetectorManager;
import com.lorrenia.stvideosdk.core.STVideoLiveScheduler;
import com.lorrenia.stvideosdk.core.STVideoSDKEngine;
import com.lorrenia.stvideosdk.core.camera.ICameraCallback;
import com.lorrenia.stvideosdk.core.common.IVideoErrorCallback;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import com.lorrenia.stvideosdk.core.common.OnFaceDetectListener;
import com.lorrenia.stvideosdk.core.common.OnYUVFrameAvailableListener;
import com.lorrenia.stvideosdk.core.common.STSchedulerFinishResult;
import com.lorrenia.stvideosdk.core.common.VideoYUVFrame;
import com.lorrenia.stvideosdk.core.detector.IImageDetectorPlugin;
import com.lorrenia.stvideosdk.core.encoder.EncoderConfig;
import com.lorrenia.stvideosdk.core.encoder.IVideoYUVEncoder;
import com.lorrenia.stvideosdk.core.exception.STCameraException;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.filter.FilterConfig;
import com.lorrenia.stvideosdk.core.filter.FilterParam;
import com.lorrenia.stvideosdk.core.filter.OnSwitchPropsCompleteListener;
import com.lorrenia.stvideosdk.core.processor.IVideoEffectProcessor;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;

/**
 * The controller registers itself as the preview view's surface callback, as the scheduler's
 * camera and error callback, and as the listener of each encoder it creates, so the overridden
 * methods below are driven by those objects rather than by the owner.
 */
public class VideoRecordingController implements CameraPreviewView.ViewCallback,
        ICameraCallback, IVideoErrorCallback, IVideoEncoderListener {
    private final static String TAG = "VideoRecordingController";

    private Context context;

    /**
     * Set to true by createSurface and to false at the end of destroySurface. stop() releases the
     * scheduler itself only while this is false; otherwise it leaves the release to
     * destroySurface.
     */
    private boolean isSurfaceExsist = false;

    // 帧速率15
    private static final int VIDEO_FRAME_RATE = 15;
    // 码率600kbps
    private static final int VIDEO_BIT_RATE = 600;

    /**
     * When true, resetRenderSize creates and starts the first encoder as soon as a valid surface
     * exists. When false, encoding starts only through an explicit startEncoding call.
     */
    private boolean isStartEncoderInOrder = false;

    private int mTextureWidth = 0;
    private int mTextureHeight = 0;
    /**
     * Held in kbps. startEncoding receives bits per second and stores videoBitRate / 1000, and
     * resetRenderSize multiplies it back, e.g. 600 kbps -> 600000 -> 600. The integer division
     * drops any remainder below 1000 bps.
     */
    private int mBitRate = 0;
    private int mFramerate;
    private int mKeyFrameInterval;
    /**
     * Encoder type code set by getVideoEncoderTypeBeforeCreate or onCodecChanged. When an encoder
     * is rebuilt from these fields, the test "type == 0" is what gets passed on as
     * useHardWareEncoding.
     */
    private int mVideoEncoderType = 0;
    private boolean forceGenKeyFrame;
    private boolean mHwEncodingBitrateModeVbr = true;
    /**
     * Only ever compared against 1. Strategy 1 makes resetRenderSize ask
     * getVideoEncoderTypeBeforeCreate for a soft encoder and clear forceGenKeyFrame.
     */
    private int mEncStrategy = 1;
    public int mEncBitrateMode = 0;
    public int mEncMode = 0;
    public int mSupportedControlBitrate = ConfigManagerQueryEntry.INVALID_VALUE;

    private CameraPreviewView mPreviewView;

    private IMediaEncoder.VideoFrameEncodeCallback mEncodeCallback;

    private LiveVideoEncoder mEncoder;

    private boolean mFlashLight = false;

    private boolean mIsFrontCamera = true;

    /**
     * Set once by stop(). destroySurface checks it to choose between a full release and only
     * detaching the surface.
     */
    private boolean mStopped = false;

    /**
     * Remembers whether the camera should run. resetRenderSize reopens the camera on a new surface
     * only when this is true.
     */
    private boolean enableCamera = true;

    /**
     * Reported by getCameraStatus. It is 1 after a surface is attached or the camera is enabled, 0
     * when disabled, and 2 after a failed open or switch.
     */
    private int cameraState = 0;

    public static final int OUTPUT_TEXTURE_WIDTH = 720;
    public static final int OUTPUT_TEXTURE_HEIGHT = 1280;
    /**
     * Last ratio code from getCameraPreviewSize that was applied to the camera.
     * switchCameraPreviewSize and updateCameraHotConfig compare against it to skip reconfiguring
     * to the same ratio.
     */
    private int lastSizeRatio;

    /**
     * Handed to each new encoder and checked in getVideoEncoderTypeBeforeCreate, where the value 2
     * selects the ten264IsAuthorized branch. It stays -1 until the constructor or
     * setVideoEncoderManufacturer sets it.
     */
    private int videoEncoderManufacturer = -1;

    /**
     * Gates both configDetector() and startDetect(). Because it is a public field, it must be set
     * before configDetector() is called, or no detector manager is created.
     */
    public boolean safeReviewEnable = false;
    public String safeReviewJsonFilePath; // 安全审核配置文件路径
    public String safeReviewModelFilePath; // 安全审核模型文件路径
    public int safeReviewDetectModelType;

    // 编码器启动后出错时，是否用缓存的编码参数重建编码器
    private boolean isRollbackHardwareEncoder = true;
    /**
     * A single reusable holder that every startEncoding call overwrites, so onError always
     * rebuilds with the arguments of the most recent start.
     */
    private final EncodeParam mEncodeParam = new EncodeParam();

    private CommonDetectorConfig detectorConfig;
    /**
     * Created only by configDetector() when safeReviewEnable is true. Every other detector method
     * checks it for null, and clearDetectorManager releases and nulls it.
     */
    private STCommonDetectorManager detectorManager;

    /**
     * Receives the camera events forwarded by the ICameraCallback methods. stop() nulls it, so
     * camera events arriving after stop are only logged.
     */
    private ICameraPreviewCallback cameraPreviewCallback;


    /**
     * The one pipeline object behind preview, camera, filters, encoding and detection. It is set
     * to null when stop() or destroySurface() releases it.
     */
    private STVideoLiveScheduler mSTVideoScheduler;
    /**
     * 视频编码类型
     */
    private int liveEncodeType; //定义为直播编码类型
    /**
     * Read inside the processed-frame lambda on every frame, so setting it to null stops the
     * forwarding even though the scheduler keeps the lambda.
     */
    private LiveOnTextureFrameAvailableListener liveOnTextureFrameAvailableListener;

    /**
     * Target of the forwarding callback built in configDetector(). It is read at callback time, so
     * it may be set before or after configuration.
     */
    private ISafetyReviewDetectorCallback safetyReviewDetectorCallback;

    /**
     * Face count from the most recent processed-frame callback. getFaceNum falls back to it when
     * no encoder exists.
     */
    private int faceNum;

    /**
     * Same as the full constructor, with the front camera selected.
     */
    public VideoRecordingController(Context context, CameraPreviewView previewView,
                                    boolean isStartEncoderInOrder, VideoParameter videoParameter,
                                    ICameraPreviewCallback callback, int liveEncodeScheduler, IVideoEffectProcessor processor) {
        this(context, previewView, true, isStartEncoderInOrder, videoParameter,
                callback, liveEncodeScheduler, processor);
    }

    public VideoRecordingController(Context context, CameraPreviewView previewView, boolean isFrontCamera,
                                    boolean isStartEncoderInOrder, VideoParameter videoParameter,
                                    ICameraPreviewCallback callback, int liveEncodeScheduler, IVideoEffectProcessor processor) {
        this.context = context;
        this.isStartEncoderInOrder = isStartEncoderInOrder;
        this.mTextureWidth = videoParameter.width;
        this.mTextureHeight = videoParameter.height;
        this.mBitRate = videoParameter.bitrateKbps;
        this.mEncStrategy = videoParameter.encStrategy;
        this.mEncBitrateMode = videoParameter.encBitrateMode;
        this.mSupportedControlBitrate = videoParameter.supportedControlBitrate;
        this.mEncMode = videoParameter.encMode;
        this.forceGenKeyFrame = videoParameter.forceGenKeyFrame;
        this.videoEncoderManufacturer = videoParameter.videoEncoderManufacturer;

        this.mPreviewView = previewView;
        this.mIsFrontCamera = isFrontCamera;
        // The view may be null. Then no surface callbacks arrive and resetRenderSize never creates
        // an encoder on its own.
        if (mPreviewView != null) {
            mPreviewView.setCallback(this);
        }

        this.cameraPreviewCallback = callback;
        // A resource-preparation failure is only logged. onResourcePrepareComplete fires only on
        // success, and the scheduler below is created either way.
        try {
            STVideoSDKEngine.getInstance().prepareResource(this.context);
            if (cameraPreviewCallback != null) {
                cameraPreviewCallback.onResourcePrepareComplete();
            }
        } catch (STVideoException videoException) {
            AMSLog.tracker(TAG, 5, "publish", "prepareResource_VideoRecordingController", new HashMap<String, Object>() {{
                put("msg", videoException.toString());
                put("error", videoException.getErrCode());
            }});
        }

        mSTVideoScheduler = new STVideoLiveScheduler(this.context, liveEncodeScheduler, processor);
        // Installs a starting filter with no completion listener before any camera configuration.
        mSTVideoScheduler.changeFilter(FilterConfig.getOriginalFilterParam(20001), null);
        mSTVideoScheduler.setCameraCallback(this);

        // 设置Camera分辨率
        lastSizeRatio = getCameraPreviewSize(this.mTextureWidth, this.mTextureHeight);
        AMSLog.tracker(TAG, "publish", "VideoRecordingController", "sizeRatio:" + lastSizeRatio);
        // The initially requested texture size picks the camera ratio code, e.g. 720x1280 maps to
        // 303 and 540x960 maps to 302. lastSizeRatio keeps that code for later comparisons.
        mSTVideoScheduler.setCameraDefaultConfig(mIsFrontCamera, lastSizeRatio);
        mSTVideoScheduler.setCameraMaxFrameRate(videoParameter.cameraMaxFrameRate);
        mSTVideoScheduler.setIVideoErrorCallback(this);


        // Camera-stage frames feed dumpYuvImage with the camera timestamp map and the camera dump
        // flag. Each listener keeps its own list of finished dump paths, so a later reset deletes
        // exactly that stage's files.
        mSTVideoScheduler.setOnCameraYUVFrameAvailableListener(new OnYUVFrameAvailableListener() {
            private final Vector<String> yuvFilePaths = new Vector<>();

            @Override
            public void onYUVFrameAvailable(VideoYUVFrame yuvFrame) {
                dumpYuvImage(yuvFrame, VideoDumpManager.getInstance().mapCameraImageTimestamp, "camera",
                        VideoDumpManager.getInstance().isNeedDumpCameraFile(),
                        new VideoDumpManager.DumpVideoCallback() {
                            @Override
                            public void dumpYuvFinish(String path) {
                                // The matched frame's file is kept and its path remembered.
                                // Clearing the camera flag stops further camera dumps and lets the
                                // dump manager update its finish state.
                                yuvFilePaths.add(path);
                                VideoDumpManager.getInstance().setNeedDumpCameraFile(false);
                                VideoDumpManager.getInstance().updateDumpFinishStatus();
                            }

                            @Override
                            public void needRequestEncodeKeyFrame() {
                                // Called once 16 or more unmatched frames have piled up. It
                                // discards the encoded-frame file and every finished camera dump,
                                // then clears the encode name and timestamp and asks for a new
                                // encoded frame to be dumped, so matching starts over.
                                if (VideoDumpManager.getInstance().encodeFileName != null) {
                                    new File(VideoDumpManager.getInstance().encodeFileName).delete();
                                }
                                // Iterator.remove keeps the Vector in step with the files deleted
                                // during the walk.
                                for (Iterator<String> iterator = yuvFilePaths.iterator(); iterator.hasNext(); ) {
                                    String path = iterator.next();
                                    new File(path).delete();
                                    iterator.remove();

                                }
                                // Resetting the name and timestamp means no raw frame pairs up
                                // until a new encoded frame is recorded.
                                VideoDumpManager.getInstance().encodeFileName = null;
                                VideoDumpManager.getInstance().encodeImageTimestamp = 0;
                                VideoDumpManager.getInstance().setNeedDumpEncodeFile(true);
                            }
                        });

            }
        });

        // Mirror of the camera listener for frames after filtering. It uses the beautify timestamp
        // map, the beautify flag and the beautify file suffix.
        mSTVideoScheduler.setOnFilterYUVFrameAvailableListener(new OnYUVFrameAvailableListener() {
            private final Vector<String> yuvFilePaths = new Vector<>();

            @Override
            public void onYUVFrameAvailable(VideoYUVFrame yuvFrame) {
                dumpYuvImage(yuvFrame, VideoDumpManager.getInstance().mapBeautyImageTimestamp, "beautify",
                        VideoDumpManager.getInstance().isNeedDumpBeautifyFile(),
                        new VideoDumpManager.DumpVideoCallback() {
                            @Override
                            public void dumpYuvFinish(String path) {
                                yuvFilePaths.add(path);
                                VideoDumpManager.getInstance().setNeedDumpBeautifyFile(false);
                                VideoDumpManager.getInstance().updateDumpFinishStatus();
                            }

                            @Override
                            public void needRequestEncodeKeyFrame() {
                                if (VideoDumpManager.getInstance().encodeFileName != null) {
                                    new File(VideoDumpManager.getInstance().encodeFileName).delete();
                                }
                                for (Iterator<String> iterator = yuvFilePaths.iterator(); iterator.hasNext(); ) {
                                    String path = iterator.next();
                                    new File(path).delete();
                                    iterator.remove();
                                }
                                VideoDumpManager.getInstance().encodeFileName = null;
                                VideoDumpManager.getInstance().encodeImageTimestamp = 0;
                                VideoDumpManager.getInstance().setNeedDumpEncodeFile(true);
                            }
                        });

            }
        });
        mSTVideoScheduler.updateCameraYUVFormatType(1, 1);

        mSTVideoScheduler.updateFilterYUVFormatType(1, 1);

    }


    //#####################################################################################
    //##########################   Detect start   #########################################
    //#####################################################################################
    public void configDetector() {
        // Without safe review enabled, no manager is created and the scheduler gets no detector
        // plugin.
        if (!safeReviewEnable) {
            return;
        }
        // Each call builds a fresh manager. clearDetectorManager is the path that releases and
        // nulls the current one.
        detectorManager = new STCommonDetectorManager();
        try {
            // Every detector event is logged and then forwarded to safetyReviewDetectorCallback if
            // one is set at that moment. Events arriving while no callback is set are only logged.
            detectorManager.configDetector(safeReviewJsonFilePath, new ISafetyReviewDetectorCallback() {
                @Override
                public void onPrepareResource(List<Pair<Integer, String>> resPathInfoList) {
                    AMSLog.i(TAG, "onPrepareResource objIsEmpty=" + (safetyReviewDetectorCallback == null));
                    if (safetyReviewDetectorCallback != null) {
                        safetyReviewDetectorCallback.onPrepareResource(resPathInfoList);
                    }
                }

                @Override
                public void onDetectCallback(int type, int what, Queue<Bitmap> bitmapQueue, long startTimestampMs, long cossTimesTampMs) {
                    AMSLog.i(TAG, "onDetectCallback type:" + type + " code:" + what + " startTime:" + startTimestampMs + " endTime:" + cossTimesTampMs);
                    if (safetyReviewDetectorCallback != null) {
                        safetyReviewDetectorCallback.onDetectCallback(type, what, bitmapQueue, startTimestampMs, cossTimesTampMs);
                    }
                }

                @Override
                public void onDetectEmptyLiveTime(long startTimestampMs, long endTimestampMs) {
                    AMSLog.i(TAG, "onDetectEmptyLiveTime startTime:" + startTimestampMs + " endTime:" + endTimestampMs);
                    if (safetyReviewDetectorCallback != null) {
                        safetyReviewDetectorCallback.onDetectEmptyLiveTime(startTimestampMs, endTimestampMs);
                    }
                }

                @Override
                public void onDetectTimeFinish(long costTimeMs) {
                    AMSLog.i(TAG, "onDetectTimeFinish emptyLiveDuration:" + costTimeMs);
                    if (safetyReviewDetectorCallback != null) {
                        safetyReviewDetectorCallback.onDetectTimeFinish(costTimeMs);
                    }
                }

                @Override
                public void onErrorCallback(int type, int code) {
                    AMSLog.tracker(TAG, "mainstreamer", "onErrorCallbackDetector_VideoRecordingController", "type=" + type + ", code=" + code);

                    if (safetyReviewDetectorCallback != null) {
                        safetyReviewDetectorCallback.onErrorCallback(type, code);
                    }
                }

            });
        } catch (STVideoException videoException) {
            // A configuration failure is rethrown unchecked, so the plugin is not installed, while
            // detectorManager still holds the unconfigured manager.
            throw new RuntimeException(videoException);
        }

        // Only after configuration succeeds is the manager handed to the scheduler as its image
        // detector plugin.
        mSTVideoScheduler.setImageDetectorPlugin(detectorManager);
    }

    public STCommonDetectorManager getDetectorManager() {
        return detectorManager;
    }

    /**
     * Release and null happen together, so a repeated call is a no-op and later detector calls do
     * nothing.
     */
    public void clearDetectorManager() {
        if (detectorManager != null) {
            detectorManager.release();
            detectorManager = null;
        }
    }

    /**
     * Stops detection but keeps the manager, unlike clearDetectorManager.
     */
    public void stopDetectorManager() {
        if (detectorManager != null) {
            detectorManager.stop();
        }
    }

    public void setOnFaceDetectListener(OnFaceDetectListener listener) {
        AMSLog.i(TAG, "setOnFaceDetectListener mSTVideoScheduler=" + AMS.HashCode(mSTVideoScheduler));

        if (mSTVideoScheduler != null) {
            mSTVideoScheduler.setOnFaceDetectListener(listener);
        }
    }
    // #####################################################################################
    //##########################   Detect end   #########################################
    // #####################################################################################

    private void dumpYuvImage(VideoYUVFrame yuvFrame, LinkedHashMap<Long, String> mapTimestamp, String dumpFilePrefixName,
                              boolean isNeedDumpFile, VideoDumpManager.DumpVideoCallback dumpVideoCallback) {
        // Frames whose size differs from the encoder size recorded in the dump manager are ignored
        // entirely, so raw and encoded images are paired only at equal dimensions.
        int encodeImageWidth = VideoDumpManager.getInstance().encodeWidth;
        int encodeImageHeight = VideoDumpManager.getInstance().encodeHeight;
        if (encodeImageWidth != yuvFrame.getWidth() || encodeImageHeight != yuvFrame.getHeight()) {
            return;
        }
        // The face count is published for every size-matching frame, even when no dump is running.
        VideoDumpManager.getInstance().setFaceNum(yuvFrame.getFaceNum());
        if (!VideoDumpManager.getInstance().isStartDump()) {
            return;
        }
        // Dumping happens only for live encode type 1.
        if (liveEncodeType != 1) {
            return;
        }
        // The file name follows width_height_timestamp_prefix.yuv, e.g. 720_1280_5000_camera.yuv
        // for a 720x1280 camera frame stamped 5000 ms.
        if (isNeedDumpFile) {
            String fileName = VideoDumpManager.getVideoDirPath() + "/" + yuvFrame.getWidth() +
                    "_" + yuvFrame.getHeight() + "_" + yuvFrame.getTimestampMs() + "_" + dumpFilePrefixName + ".yuv";

            VideoDumpManager.writeDataToFile(yuvFrame.getYUVDataBuffer(), fileName);

            // The map is keyed by frame timestamp and keeps insertion order. A repeated timestamp
            // overwrites the earlier path.
            mapTimestamp.put(yuvFrame.getTimestampMs(), fileName);
            long encodeImageTimestamp = VideoDumpManager.getInstance().encodeImageTimestamp;
            for (Iterator<Map.Entry<Long, String>> iterator = mapTimestamp.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Long, String> next = iterator.next();
                long timestamp = next.getKey();
                String filePath = next.getValue();
                // A raw frame whose timestamp matches the encoded frame is the wanted pair. Its
                // entry leaves the map and its path goes to dumpYuvFinish. Every other pending
                // file is then deleted, and only entries whose deletion succeeded are dropped.
                if (timestamp == encodeImageTimestamp) {
                    iterator.remove();
                    if (dumpVideoCallback != null) {
                        dumpVideoCallback.dumpYuvFinish(filePath);
                    }
                    for (Iterator<Map.Entry<Long, String>> iterator1 = mapTimestamp.entrySet().iterator(); iterator1.hasNext(); ) {
                        Map.Entry<Long, String> entry = iterator1.next();
                        String yuvFilePath = entry.getValue();
                        if (new File(yuvFilePath).delete()) {
                            iterator1.remove();
                        }
                    }
                    // The outer iterator is stale once the inner loop has changed the map, so the
                    // scan must stop here.
                    break;
                }
            }

            // 无法找到和编码图片时间戳匹配的原始图片，防止这种情况导致mapTimeStamp的数据量无限增大
            if (mapTimestamp.size() >= 16) {
                // Sixteen or more unmatched entries means the encoded frame was not found. The
                // callback resets the encoded side to request a fresh frame.
                if (dumpVideoCallback != null) {
                    dumpVideoCallback.needRequestEncodeKeyFrame();
                }

                // Deletes the oldest files first until fewer than 12 entries remain, e.g. from 16
                // entries it removes five and leaves 11. An entry whose file fails to delete stays
                // in the map and the scan moves on, so fewer entries may be removed.
                for (Iterator<Map.Entry<Long, String>> iterator1 = mapTimestamp.entrySet().iterator(); iterator1.hasNext() && mapTimestamp.size() >= 12; ) {
                    String yuvFilePath = iterator1.next().getValue();
                    if (new File(yuvFilePath).delete()) {
                        iterator1.remove();
                    }
                }
            }
        }

    }

    /**
     * Sets scheduler YUV conversion to the requested value now, and registers a dump-finish
     * listener that switches conversion off once the dump manager reports all files written.
     * Nothing happens without a scheduler.
     */
    public void setEnableYUVFrameConvert(boolean enableYUVFrameConvert) {
        if (mSTVideoScheduler != null) {
            // 文件导出完成后关闭YUV帧转换
            VideoDumpManager.getInstance().setVideoFilesDumpFinishListener(new VideoDumpManager.VideoFilesDumpFinishListener() {
                @Override
                public void videoFilesDumpFinish(String clientID) {
                    mSTVideoScheduler.setEnableYUVFrameConvert(false);
                }
            });
            mSTVideoScheduler.setEnableYUVFrameConvert(enableYUVFrameConvert);
        }
    }

    /**
     * Maps the soft/hard choice to a type code. A hard request gives 0. A soft request gives 3,
     * unless videoEncoderManufacturer is 2, in which case it gives 2 when ten264IsAuthorized is
     * set and 0 otherwise. resetRenderSize and changeVideoDimension pass "type 0" on as
     * useHardWareEncoding, so in those paths an unauthorized soft request is built as hardware.
     */
    private int getVideoEncoderTypeBeforeCreate(boolean useSoftEncoder) {
        AMSLog.tracker(TAG, "publish", "getVideoEncoderTypeBeforeCreate_VideoRecordingController", "isSoftEncode=" + useSoftEncoder +
                ", videoEncoderManufacturer=" + videoEncoderManufacturer + ", ten264IsAuthorized=" +
                StreamContext.getInstance().ten264IsAuthorized + ", wz264IsAuthorized=" + StreamContext.getInstance().wz264IsAuthorized);
        if (useSoftEncoder) {
            if (videoEncoderManufacturer == 2) {
                return StreamContext.getInstance().ten264IsAuthorized ? 2 : 0;
            } else {
                return 3;
            }
        } else {
            return 0;
        }
    }

    /**
     * 滤镜资源是否准备完毕。
     *
     * @return 资源是否准备完毕
     */
    public boolean isFilterReady() {
        // Queries the engine singleton whose prepareResource the constructor called.
        return  STVideoSDKEngine.getInstance().isResourcesReady();
    }

    public void setVideoEffects(final FilterParam filterParam, OnSwitchPropsCompleteListener completeListener) {
        if (mSTVideoScheduler != null) {
            mSTVideoScheduler.changeFilter(filterParam, completeListener);
        }
    }

    public void setVideoEventCallback(IVideoEventCallback callback) {
        if (mSTVideoScheduler != null) {
            mSTVideoScheduler.setVideoEventCallback(callback);
        }
    }

    @Override
    public void createSurface(Surface surface, int width, int height) {
        AMSLog.i(TAG, "createSurface");
        // Only records that a surface exists. The scheduler receives the surface later, in
        // resetRenderSize, once its size is known.
        isSurfaceExsist = true;
    }

    @Override
    public void resetRenderSize(int width, int height) {
        AMSLog.i(TAG, "resetRenderSize width:" + width + " height:" + height + " enableCamera:" + enableCamera);

        // Acts only when the preview holder yields a valid surface and the scheduler is still
        // alive; otherwise the call is ignored.
        if (mPreviewView != null) {
            SurfaceHolder holder = mPreviewView.getHolder();
            if (holder != null) {
                Surface surface = holder.getSurface();
                if (surface != null && surface.isValid()) {
                    if (mSTVideoScheduler != null) {
                        mSTVideoScheduler.updateSurface(surface, width, height);
                        // The state becomes 1 whether or not the camera is opened next.
                        cameraState = 1;
                        if (enableCamera) {
                            mSTVideoScheduler.openCamera();
                        }
                        // The encoder is created here only while mEncoder is null. A later size
                        // reset with an encoder already running only rebinds the surface.
                        if (null == mEncoder) {
                            //第一次创建编码器且启动编码器
                            if (isStartEncoderInOrder) {
                                // Auto-start uses 15 fps and a key-frame interval of 1. Strategy 1
                                // also disables forced key frames, and bitrate mode 0 selects VBR.
                                mFramerate = VIDEO_FRAME_RATE;
                                mKeyFrameInterval = 1;
                                if (mEncStrategy == 1) {
                                    forceGenKeyFrame = false;
                                }
                                mHwEncodingBitrateModeVbr = mEncBitrateMode == 0;
                                //获取最终的编码器类型
                                mVideoEncoderType = getVideoEncoderTypeBeforeCreate(mEncStrategy == 1);
                                AMSLog.i(TAG, "resetRenderSize VideoEncoderFactory.create width:" + mTextureWidth + " height:" + mTextureHeight +
                                        " mBitRate:" + mBitRate + " mFramerate:" + mFramerate + " mKeyFrameInterval:" + mKeyFrameInterval +
                                        " forceGenKeyFrame:" + forceGenKeyFrame + " mHwEncdingBitrateModeVbr:" + mHwEncodingBitrateModeVbr +
                                        " mVideoEncoderType:" + mVideoEncoderType + " mEncStrategy:" + mEncStrategy + " mEncMode:" + mEncMode);

                                // mBitRate is in kbps, so it is converted to bps here, and "type
                                // 0" becomes the hardware flag. mEncodeCallback must already be
                                // set through setVideoFrameEncodeCallback, since the encoder
                                // receives whatever value it holds now.
                                startEncoding(mTextureWidth, mTextureHeight, mBitRate * 1000, mFramerate, mKeyFrameInterval,
                                        forceGenKeyFrame, mVideoEncoderType == 0, mHwEncodingBitrateModeVbr, mEncMode, mSupportedControlBitrate,
                                        mEncodeCallback);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void destroySurface() {
        AMSLog.i(TAG, "destroySurface");
        // After stop(), losing the surface is the final step: the encoder, the processed-frame
        // listener, the camera, the surface and the scheduler are all torn down. Without a prior
        // stop(), only the surface is detached, so a later resetRenderSize can reattach.
        if (mStopped) {
            stopEncoding();
            if (mSTVideoScheduler != null) {
                releaseTextureEncoder();
                mSTVideoScheduler.closeCamera();
                mSTVideoScheduler.destroySurface();
                mSTVideoScheduler.release();
                mSTVideoScheduler = null;
                AMSLog.i(TAG, "STVideoScheduler == null -> destroySurface");
            }
        } else {
            if (mSTVideoScheduler != null) {
                mSTVideoScheduler.destroySurface();
            }
        }
        isSurfaceExsist = false;

    }

    public void stop() {
        AMSLog.i(TAG, "stop");
        // mStopped is set first, so that a later destroySurface performs the full release if a
        // surface still exists now.
        mStopped = true;
        stopEncoding();
        // With no surface attached, the release happens here without a scheduler destroySurface.
        // With a surface attached, the release is deferred to destroySurface, which sees mStopped.
        if (!isSurfaceExsist && mSTVideoScheduler != null) {
            releaseTextureEncoder();
            mSTVideoScheduler.closeCamera();
            mSTVideoScheduler.release();
            mSTVideoScheduler = null;
            AMSLog.i(TAG, "STVideoScheduler == null -> stop");
        }
        cameraPreviewCallback = null;
    }

    public void stopPreview() {
        AMSLog.i(TAG, "stopPreview");
        // Dereferences the scheduler directly, so it must be called before stop or destroySurface
        // releases it.
        mSTVideoScheduler.closeCamera();
    }

    public void switchCameraPreviewSize(int width, int height) {
        // Reconfigures only when the ratio code changes. For example, 540x960 after 720x1280 moves
        // the code from 303 to 302 and triggers a close, reconfigure and reopen, while 720x1280
        // again does nothing.
        int inputSizeRatio = getCameraPreviewSize(width, height);
        AMSLog.i(TAG, "switchCameraPreviewSize width:" + width + " height:" + height +
                " inputSizeRatio:" + inputSizeRatio + " lastSizeRatio:" + lastSizeRatio);
        if (mSTVideoScheduler != null && inputSizeRatio != lastSizeRatio) {
            lastSizeRatio = inputSizeRatio;
            mSTVideoScheduler.closeCamera();
            mSTVideoScheduler.setCameraDefaultConfig(mIsFrontCamera, getCameraPreviewSize(width, height));
            mSTVideoScheduler.openCamera();
        }
    }

    public void updateCameraHotConfig(int width, int height) {
        int inputSizeRatio = getCameraPreviewSize(width, height);
        AMSLog.i(TAG, "updateCameraHotConfig width:" + width + " height:" + height +
                " inputSizeRatio:" + inputSizeRatio + " lastSizeRatio:" + lastSizeRatio);
        // Uses the same ratio check as switchCameraPreviewSize, but hands the new ratio to the
        // scheduler's hot-config call instead of closing and reopening the camera here.
        if (mSTVideoScheduler != null && inputSizeRatio != lastSizeRatio) {
            lastSizeRatio = inputSizeRatio;
            mSTVideoScheduler.updateCameraHotConfig(inputSizeRatio);
        }
    }

    public void changeVideoDimension(int videoWidth, int videoHeight, int videoBitRate) {
        // 1: 宽度或者高度有变化，停止当前编码器
        boolean shouldRestartEncoder = false;
        // A size change restarts the encoder only if one is running; otherwise the new values are
        // just stored for the next startEncoding.
        if (videoWidth != mTextureWidth || videoHeight != mTextureHeight) {
            if (mEncoder != null) {
                mEncoder.stop();
                mEncoder = null;
                shouldRestartEncoder = true;
            }
        }
        // 2: 根据情况重新创建编码器
        mTextureWidth = videoWidth;
        mTextureHeight = videoHeight;
        // videoBitRate arrives in bps and is stored in kbps. Without a size change, a running
        // encoder keeps its old bitrate.
        mBitRate = videoBitRate / 1000;
        if (shouldRestartEncoder) {
            // The restart reuses the stored frame rate, key interval and modes, and "type 0" again
            // decides the hardware flag.
            startEncoding(mTextureWidth, mTextureHeight, videoBitRate, mFramerate, mKeyFrameInterval, forceGenKeyFrame,
                    mVideoEncoderType == 0, mHwEncodingBitrateModeVbr, mEncMode, mSupportedControlBitrate, mEncodeCallback);
        }
    }

    public void startEncoding(int videoWidth, int videoHeight, int videoBitRate, int frameRate,
                              int iframe, boolean forceKeyFrame, boolean useHardWareEncoding, boolean hwEncodingBitrateModeVbr,
                              int videoEncMode, int supportedControlBitrate, IMediaEncoder.VideoFrameEncodeCallback videoFrameEncodeCallback) {
        AMSLog.i(TAG, "startEncoding: " + videoWidth + "x" + videoHeight + ", videoBitRate:" + videoBitRate + ", frameRate:" + frameRate +
                ", iframe:" + iframe + ", forceKeyFrame:" + forceKeyFrame + ", vbr:" + hwEncodingBitrateModeVbr + ", hardware:" + useHardWareEncoding + ", videoEncMode:" + videoEncMode);

        // Every argument is cached first, so onError can rebuild the encoder with exactly these
        // values.
        mEncodeParam.init(videoWidth, videoHeight, videoBitRate, frameRate, iframe, forceKeyFrame, useHardWareEncoding, hwEncodingBitrateModeVbr,
                videoEncMode, supportedControlBitrate, videoFrameEncodeCallback);
        mEncodeCallback = videoFrameEncodeCallback;
        mTextureWidth = videoWidth;
        mTextureHeight = videoHeight;
        mBitRate = videoBitRate / 1000;
        mHwEncodingBitrateModeVbr = hwEncodingBitrateModeVbr;
        mFramerate = frameRate;
        mKeyFrameInterval = iframe;
        this.forceGenKeyFrame = forceKeyFrame;

        // Any running encoder is stopped before a new one is created, so only one encoder is held
        // at a time.
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder = null;
        }
        // The type is recomputed from the hardware flag, overwriting any value that onCodecChanged
        // set.
        mVideoEncoderType = getVideoEncoderTypeBeforeCreate(!useHardWareEncoding);
        // The encoder is bound to the current scheduler and live encode type, so setLiveEncodeType
        // has to run before this. videoEncMode 1 is passed on as a boolean flag.
        mEncoder = VideoEncoderFactory.create(mSTVideoScheduler, liveEncodeType,
                mTextureWidth, mTextureHeight, videoBitRate, frameRate, iframe, forceKeyFrame, mHwEncodingBitrateModeVbr, mVideoEncoderType, videoEncMode == 1);
        mEncoder.setControlBitrate(supportedControlBitrate);
        mEncoder.setVideoEncoderManufacturer(videoEncoderManufacturer);
        mEncoder.setVideoFrameEncodeCallback(videoFrameEncodeCallback);
        // Registering this controller routes encoder errors and codec changes to onError and
        // onCodecChanged.
        mEncoder.setEncoderListener(this);
        mEncoder.start();
    }

    public void stopEncoding() {
        AMSLog.i(TAG,"stopEncoding videoSDK LiveEncodeType: " + liveEncodeType);
        // Nulling the field makes getFaceNum, getEncodeDataSource, getEncodeManufacturer and
        // getVideoEncoderType fall back to their no-encoder values.
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder = null;
        }
    }

    /**
     * Texture回调编码时，移除处理后帧的回调。
     */
    public void releaseTextureEncoder() {
        AMSLog.i(TAG, "TEXTURE_CALLBACK release");
        // Only live encode type 2 removes the processed-frame listener here.
        if (liveEncodeType == 2) {
            if (mSTVideoScheduler != null) {
                mSTVideoScheduler.setOnProcessedFrameAvailableListener(null);
            }
        }
    }

    public boolean switchCameraFacing() {
        // Flips the stored facing first and returns the new value. switchCameraPreviewSize reuses
        // the same flag when it reopens the camera.
        mIsFrontCamera = !mIsFrontCamera;
        mSTVideoScheduler.switchCamera(mIsFrontCamera);
        return mIsFrontCamera;
    }

    public void forceGenKeyFrame() {
        AMSLog.i(TAG, "forceGenKeyFrame");
        if (mEncoder != null) {
            mEncoder.forceKeyFrame();
        }
    }

    public void hotConfig(int bitrate, int fps, int rate, int iframe) {
        AMSLog.i(TAG, "hotConfig, bitrate:" + bitrate + ", fps:" + fps + ", iframe:" + iframe);
        // Does nothing without a running encoder. The settings are not stored, so a rebuilt
        // encoder starts from the cached startEncoding values.
        if (mEncoder != null) {
            mEncoder.hotConfig(bitrate, fps, iframe);
        }
    }

    public void switchMirrorMode() {
        mSTVideoScheduler.switchFrontCameraMirror();
    }

    public void enableCamera(boolean enable) {
        // Without a scheduler, even the stored camera-enable flag is left unchanged.
        if (mSTVideoScheduler == null) {
            return;
        }
        enableCamera = enable;
        cameraState = enable ? 1 : 0;
        if (enable) {
            mSTVideoScheduler.openCamera();
        } else {
            mSTVideoScheduler.closeCamera();
        }
    }

    public int getCameraStatus() {
        return cameraState;
    }

    public void switchCameraLamp() {
        mFlashLight = !mFlashLight;
        mSTVideoScheduler.toggleFlashlight(mFlashLight);
    }

    public float getCameraFPS() {
        // Returns 0 once the scheduler has been released.
        float fps = 0.0f;
        if (mSTVideoScheduler != null) {
            fps = mSTVideoScheduler.getCameraFPS();
        }
        return fps;
    }

    public float getRenderFPS() {
        float fps = 0.0f;
        if (mSTVideoScheduler != null) {
            fps = mSTVideoScheduler.getRenderFPS();
        }
        return fps;
    }

    public CameraPreviewView getPreviewView() {
        return mPreviewView;
    }

    public void setVideoFrameEncodeCallback(IMediaEncoder.VideoFrameEncodeCallback videoFrameEncodeCallback) {
        // Only stored. It takes effect on the next startEncoding, including the auto-start in
        // resetRenderSize, and not on a running encoder.
        this.mEncodeCallback = videoFrameEncodeCallback;
    }

    public void checkEngineStatus() {
        if (mSTVideoScheduler != null) {
            // Logs camera, render and encode rates and statuses in one tracker event; no state
            // changes.
            AMSLog.tracker(TAG, "mainstreamer", "checkEngineStatus_VideoRecordingController", "cameraFps=" + mSTVideoScheduler.getCameraFPS()
                    + ", cameraStatus=" + mSTVideoScheduler.getCameraStatus() + ", renderFps=" + mSTVideoScheduler.getRenderFPS()
                    + ", renderStatus=" + mSTVideoScheduler.getRenderStatus() + ", encodeFps=" + mSTVideoScheduler.getEncodeFPS()
                    + ", encodeStatus=" + mSTVideoScheduler.getEncodeStatus());
        }
    }

    public STSchedulerFinishResult getSchedulerFinishResult() {
        // Returns null once the scheduler has been released.
        if (mSTVideoScheduler != null) {
            return mSTVideoScheduler.getSchedulerFinishResult();
        }
        return null;
    }


    @Override
    public void onCameraStatusChanged(int status) {
        AMSLog.i(TAG, "onCameraStatusChanged:" + status);
        if (cameraPreviewCallback != null) {
            cameraPreviewCallback.onCameraStatusChanged(status);
        }
    }

    @Override
    public void onOpenCameraFailed(STCameraException e) {
        AMSLog.tracker(TAG, 5, "publish", "onOpenCameraFailed_VideoRecordingController", new HashMap<String, Object>() {{
            put("msg", e.toString());
            put("error", e.getErrCode());
        }});
        // A failed open or switch sets the state to 2 for getCameraStatus, until enableCamera or
        // the next surface reset sets it again.
        cameraState = 2;
        if (cameraPreviewCallback != null) {
            cameraPreviewCallback.onOpenCameraFailed(e);
        }
    }

    @Override
    public void onSwitchCameraFailed(STCameraException e) {
        AMSLog.tracker(TAG, 5, "publish", "onSwitchCameraFailed_VideoRecordingController", new HashMap<String, Object>() {{
            put("msg", e.toString());
            put("error", e.getErrCode());
        }});
        cameraState = 2;
        if (cameraPreviewCallback != null) {
            cameraPreviewCallback.onSwitchCameraFailed(e);
        }
    }

    @Override
    public void onSetPreviewTextureCallback(STCameraException e) {
        AMSLog.i(TAG, "onSetPreviewTextureCallback" + e);
        if (cameraPreviewCallback != null) {
            cameraPreviewCallback.onSetPreviewTextureCallback(e);
        }
    }

    @Override
    public void onToggleFlashlightFailed(STCameraException e) {
        AMSLog.i(TAG, "onToggleFlashlightFailed" + e);
        if (cameraPreviewCallback != null) {
            cameraPreviewCallback.onToggleFlashlightFailed(e);
        }
    }

    @Override
    public void onVideoError(int errorCode, STVideoException videoException) {
        // Video errors are only logged here, unlike encoder errors, which onError may rebuild
        // from.
        AMSLog.tracker(TAG, 5, "publish", "onVideoError_VideoRecordingController", new HashMap<String, Object>() {{
            put("msg", videoException.toString());
            put("error", errorCode);
        }});
    }

    /**
     * Owner-facing form of the processed-frame callback, carrying only the texture id and size.
     */
    public interface LiveOnTextureFrameAvailableListener {
        void onFrameAvailable(int textureId, int width, int height);
    }

    public void setOnProcessedFrameAvailableListener(LiveOnTextureFrameAvailableListener listener) {
        liveOnTextureFrameAvailableListener = listener;
        // A null listener is stored, but the scheduler callback is not replaced. The lambda checks
        // the field on each frame, so forwarding simply stops.
        if (liveOnTextureFrameAvailableListener != null) {
            mSTVideoScheduler.setOnProcessedFrameAvailableListener(
                    (textureID, width, height, _faceNum, predictResult, timestampMs) -> {
                        // The face count is captured on every frame, before the listener check,
                        // for use by getFaceNum.
                        faceNum = _faceNum;
                        if (liveOnTextureFrameAvailableListener != null) {
                            liveOnTextureFrameAvailableListener.onFrameAvailable(textureID, width, height);
                        }
                    });
        }
    }

    public void setOnVideoYuvFrameListener(OnVideoYuvFrameListener onVideoYuvFrameListener) {
        // Adapts the scheduler's YUV encoder hook to a plain frame listener. Configuration,
        // key-frame and release calls are ignored, and each frame is unpacked into size, buffer,
        // face count and timestamp.
        mSTVideoScheduler.setVideoYUVEncoder(new IVideoYUVEncoder() {
            @Override
            public void setupEncoder(EncoderConfig config) {
            }

            @Override
            public void hotConfigEncoder(EncoderConfig config) {
            }

            @Override
            public void forceGenKeyFrame() {
            }

            @Override
            public void onFrameAvailable(VideoYUVFrame videoYUVFrame) {
                if (onVideoYuvFrameListener != null) {
                    onVideoYuvFrameListener.onFrameAvailable(videoYUVFrame.getWidth(), videoYUVFrame.getHeight(),
                            videoYUVFrame.getYUVDataBuffer(), videoYUVFrame.getFaceNum(), videoYUVFrame.getTimestampMs());
                }
            }

            @Override
            public void release() {
            }
        }, 1, 1);

    }

    public void setupLiveEncoder(EncoderConfig config) {
        if (mSTVideoScheduler != null) {
            mSTVideoScheduler.setupLiveEncoder(config);
        }
    }

    public void startLive() {
        AMSLog.tracker(TAG, "publish", "startLive_VideoRecordingController", "objIsEmpty=" + (mEncoder == null) + " videoSDKEncodeType=" + liveEncodeType);
        // The log notes whether a LiveVideoEncoder exists, but starting live on the scheduler does
        // not depend on it.
        if (mSTVideoScheduler != null) {
            mSTVideoScheduler.startLive();
        }
    }

    public void setLiveEncodeType(int videoSDKEncodeType) {
        AMSLog.tracker(TAG, "publish", "setLiveEncodeType_VideoRecordingController", "lastVideoSDKEncodeType:" + liveEncodeType + " videoSDKEncodeType:" + videoSDKEncodeType);

        // The type is stored before being forwarded: dumpYuvImage dumps only for type 1,
        // releaseTextureEncoder acts only for type 2, and startEncoding passes the type to the
        // factory.
        liveEncodeType = videoSDKEncodeType;
        if (mSTVideoScheduler != null) {
            mSTVideoScheduler.setLiveEncodeType(videoSDKEncodeType);
        }
        VideoDumpManager.getInstance().setLiveEncodeType(liveEncodeType);
    }

    ///////////////////////////////////////////////////////////////////////////
    // STCommonDetectorManager
    ///////////////////////////////////////////////////////////////////////////
    public void setImageDetectorPlugin(IImageDetectorPlugin imageDetectorPlugin) {
        mSTVideoScheduler.setImageDetectorPlugin(imageDetectorPlugin);
    }

    ///////////////////////////////////////////////////////////////////////////
    // SharedEGLContext
    ///////////////////////////////////////////////////////////////////////////
    public EGLContext getSharedEGLContext() {
        return mSTVideoScheduler.getSharedEGLContext();
    }

    public int getFaceNum() {
        // A running encoder's count takes precedence over the count from processed frames.
        if (mEncoder != null) {
            return mEncoder.getFaceNum();
        }
        // 无编码器时，返回处理后帧回调中记录的人脸数
        return faceNum;
    }

    public int getEncodeDataSource() {
        if (mEncoder != null) {
            return mEncoder.getEncodeDataSource();
        }
        return -1;
    }

    public void setVideoEncoderManufacturer(int videoEncoderManufacturer) {
        // Affects only encoders created afterwards and the next decision in
        // getVideoEncoderTypeBeforeCreate.
        this.videoEncoderManufacturer = videoEncoderManufacturer;
    }

    public int getEncodeManufacturer() {
        if (mEncoder != null) {
            return mEncoder.getEncoderManufacturer();
        }
        return -1;
    }

    @Override
    public void onError(int status, boolean isEncoderStart, String errorMsg) {
        // Rebuilds only when rollback is enabled, the status is 2 and the encoder had already
        // started; other errors are ignored here.
        if (isRollbackHardwareEncoder && status == 2 && isEncoderStart) {
            // 编码器启动后出错时，关闭编码器并用缓存的参数以硬编重新开启
            if (mEncodeParam != null)
            {
                // The cached arguments are replayed with the hardware flag forced true, so
                // getVideoEncoderTypeBeforeCreate yields type 0. Because startEncoding re-caches
                // the arguments, later rollbacks stay on hardware too.
                stopEncoding();
                startEncoding(mEncodeParam.width, mEncodeParam.height, mEncodeParam.videoBitRate, mEncodeParam.frameRate,
                        mEncodeParam.iframe, mEncodeParam.forceKeyFrame, true, mEncodeParam.hwEncodingBitrateModeVbr,
                        mEncodeParam.videoEncMode, mEncodeParam.supportedControlBitrate, mEncodeParam.cb);
            }
        }
    }




    @Override
    public void onCodecChanged(int oldCodec, int newCodec) {
        AMSLog.i(TAG, "onCodecChanged oldManufacturer=" + oldCodec + " newManufacturer=" + newCodec);
        // Only codes 2 and 3 update the stored type; any other new codec leaves the previous value
        // in place.
        if (newCodec == 2) {
            mVideoEncoderType = 2;
        } else if (newCodec == 3) {
            mVideoEncoderType = 3;
        }
    }

    /**
     * Maps a requested width and height to a camera ratio code using the first bound that matches.
     * Square sizes give 101, 102 or 103 by width (up to 480, up to 540, larger). Other sizes are
     * checked in order, e.g. 360x640 gives 301, 480x640 gives 201, 540x720 gives 202, 540x960
     * gives 302, 720x960 gives 203 and 720x1280 gives 303. The order matters: 480x640 also fits
     * later bounds but stops at 201.
     */
    private int getCameraPreviewSize(int inputWidth, int inputHeight) {
        int sizeRatio;
        if (inputWidth == inputHeight) {
            if (inputWidth <= 480) {
                sizeRatio = 101;
            } else if (inputWidth <= 540) {
                sizeRatio = 102;
            } else {
                sizeRatio = 103;
            }
        } else {
            // Unlike the square branch, both bounds must hold here, so a landscape size such as
            // 1280x720 fails every width bound and falls through to 303.
            if (inputWidth <= 360 && inputHeight <= 640) {
                sizeRatio = 301;
            } else if (inputWidth <= 480 && inputHeight <= 640) {
                sizeRatio = 201;
            } else if (inputWidth <= 540 && inputHeight <= 720) {
                sizeRatio = 202;
            } else if (inputWidth <= 540 && inputHeight <= 960) {
                sizeRatio = 302;
            } else if (inputWidth <= 720 && inputHeight <= 960) {
                sizeRatio = 203;
            } else {
                sizeRatio = 303;
            }
        }
        return sizeRatio;
    }

    // #####################################################################################
    //##########################   SafetyReview Detect callback   #########################################
    // #####################################################################################
    public void setSafetyReviewDetectorCallback(ISafetyReviewDetectorCallback callback) {
        AMSLog.i(TAG, "setSafetyReviewDetectorCallback objIsEmpty=" + (callback == null));
        this.safetyReviewDetectorCallback = callback;
    }

    public void configDetector(String configFilePath, ISafetyReviewDetectorCallback callback) {
        AMSLog.i(TAG, "configDetector objIsEmpty=" + (detectorManager == null));
        // Unlike configDetector(), this reconfigures an existing manager with the caller's
        // callback directly, bypassing the safetyReviewDetectorCallback forwarding. It does
        // nothing before a manager exists, and errors are rethrown unchecked.
        if (detectorManager != null) {
            try {
                detectorManager.configDetector(configFilePath, callback);
            } catch (STVideoException videoException) {
                throw new RuntimeException(videoException);
            }
        }
    }

    public void updateResourceDetector(List<Pair<Integer, String>> resPathInfoList) {
        if (detectorManager != null) {
            detectorManager.updateResource(resPathInfoList);
        }
    }

    public void configAudioParamDetector(AudioDetectorConfig audioDetectorConfig) {
        if (detectorManager != null) {
            detectorManager.configAudioParam(audioDetectorConfig);
        }
    }

    public void startDetect() {
        AMSLog.tracker(TAG, "mainstreamer", "startDetect_VideoRecordingController", "objIsEmpty=" + (detectorManager == null) + ", safeReviewEnable=" + safeReviewEnable);
        // Both a manager and the enable flag are required, so turning safeReviewEnable off later
        // blocks new starts without removing the manager.
        if (detectorManager != null && safeReviewEnable) {
            detectorManager.startDetect();
        }
    }

    public void pauseDetect() {
        AMSLog.i(TAG, "pauseDetect objIsEmpty=" + (detectorManager == null));
        if (detectorManager != null) {
            detectorManager.pauseDetect();
        }
    }

    public void resumeDetect() {
        AMSLog.i(TAG, "resumeDetect objIsEmpty=" + (detectorManager == null));
        if (detectorManager != null) {
            // Resuming maps to the manager's restartDetect.
            detectorManager.restartDetect();
        }
    }

    /**
     * 编码器启动后出错时是否重建编码器
     */
    public void setRollbackHardwareEncoder(boolean rollbackHardwareEncoder) {
        AMSLog.i(TAG, "setRollbackHardwareEncoder rollbackHardwareEncoder=" + rollbackHardwareEncoder);
        // onError reads this flag at each failure, so a change applies from the next error on.
        isRollbackHardwareEncoder = rollbackHardwareEncoder;
    }

    // # 获取当前使用的视频编码器实际类型
    public int getVideoEncoderType() {
        if (mEncoder != null) {
            // The type is reported only while an encoder exists; otherwise -1.
            return mVideoEncoderType;
        }
        return -1;
    }

    /**
     * 缓存编码参数，便于编码出错时重建编码器
     */
    static class EncodeParam {
        /**
         * Plain mutable holder. Both the constructor and init overwrite every field, and init
         * returns the same instance, so the controller keeps a single object.
         */
        public int width;
        public int height;
        public int videoBitRate;
        public int frameRate;
        public int iframe;
        public boolean forceKeyFrame;
        public boolean useHardWareEncoding;
        public boolean hwEncodingBitrateModeVbr;
        public int videoEncMode;
        public int supportedControlBitrate;
        public IMediaEncoder.VideoFrameEncodeCallback cb;

        /**
         * Used for the controller's single instance; all fields stay at their defaults until the
         * first init.
         */
        public EncodeParam() {
        }

        public EncodeParam(int width, int height, int videoBitRate, int frameRate, int iframe, boolean forceKeyFrame, boolean useHardWareEncoding,
                           boolean hwEncodingBitrateModeVbr, int videoEncMode, int supportedControlBitrate, IMediaEncoder.VideoFrameEncodeCallback videoFrameEncodeCallback) {
            this.width = width;
            this.height = height;
            this.videoBitRate = videoBitRate;
            this.frameRate = frameRate;
            this.iframe = iframe;
            this.forceKeyFrame = forceKeyFrame;
            this.useHardWareEncoding = useHardWareEncoding;
            this.hwEncodingBitrateModeVbr = hwEncodingBitrateModeVbr;
            this.videoEncMode = videoEncMode;
            this.supportedControlBitrate = supportedControlBitrate;
            this.cb = videoFrameEncodeCallback;
        }

        public EncodeParam init(int width, int height, int videoBitRate, int frameRate, int iframe, boolean forceKeyFrame, boolean useHardWareEncoding,
                                boolean hwEncodingBitrateModeVbr, int videoEncMode, int supportedControlBitrate, IMediaEncoder.VideoFrameEncodeCallback videoFrameEncodeCallback) {
            this.width = width;
            this.height = height;
            this.videoBitRate = videoBitRate;
            this.frameRate = frameRate;
            this.iframe = iframe;
            this.forceKeyFrame = forceKeyFrame;
            this.useHardWareEncoding = useHardWareEncoding;
            this.hwEncodingBitrateModeVbr = hwEncodingBitrateModeVbr;
            this.videoEncMode = videoEncMode;
            this.supportedControlBitrate = supportedControlBitrate;
            this.cb = videoFrameEncodeCallback;
            return this;
        }
    }
}
