/*
 * Drives a native detection pipeline as a state machine held in mCurStatus, where each status
 * value only moves forward during a normal cycle and any failure drops it back to STATUS_NOT_INIT.
 * configDetector reads and checks a JSON config, then asks the business side for resource paths,
 * and updateResource fills those paths into the chain nodes. Frames then arrive through the plugin
 * methods in a fixed order: detectorImageData, detectorFaceData, detectorPerform. The first usable
 * frame configures the native detector on a worker thread, and later frames are copied, given face
 * data and passed to nativeDetect. Native results come back through ManagerDetectorCallback, and
 * pause or restart act on the cycle boundaries.
 */
package com.lorrenia.detector;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.lorrenia.detector.util.LimitedBitmapQueue;
import com.lorrenia.stvideosdk.core.detector.IImageDetectorPlugin;
import com.lorrenia.stvideosdk.core.exception.STVideoException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 功能：检测器管理程序
 * {@link DetectorCoreHelper}   检测器核心so加载类
 * {@link ISafetyReviewDetectorCallback} 检测回调
 * {@link AudioDetectorConfig} 音频参数
 *
 * 1. 配置回调
 * 2. 根据检测器回调的需求提供资源路径  -- 资源配置项
 * 3. 设置音频参数
 * 4. 检测器首次配置时判断是否需要音频参数, 需要但超时未配置则报错中断检测
 * 5. 根据所需选项读取传入的资源, 进行后续的资源解析和使用
 */
public class STCommonDetectorManager implements IImageDetectorPlugin {

    private static final String TAG = STCommonDetectorManager.class.getSimpleName();

    /**
     * Compared numerically with the config's version field; configs declaring a higher version,
     * e.g. "1.1", are rejected, while "1.0" or "0.9" pass.
     */
    private final String version = "1.0";
    /**
     * 错误码
     */
    private final int ERROR_TYPE_CONFIG = 100;
    private final int ERROR_TYPE_DETECT = 101;
    /**
     * The error codes below run from this base upward, from 1000 to 1010, and are paired with one
     * of the two error types above.
     */
    private final int ERROR_CODE_BASE_CODE = 1000;
    /** 配置版本不支持 */
    private final int ERROR_CODE_VERSION_NOT_SUPPORT = ERROR_CODE_BASE_CODE;
    /** 配置或者调用没有callback*/
    private final int ERROR_CODE_NO_CALLBACK = ERROR_CODE_BASE_CODE + 1;
    /** 配置json解析失败*/
    private final int ERROR_CODE_CONFIG_JSON = ERROR_CODE_BASE_CODE + 2;
    /** 配置资源失败或无效路径*/
    private final int ERROR_CODE_CONFIG_RESOURCE_FAILED = ERROR_CODE_BASE_CODE + 3;
    /** 配置chain 为空*/
    private final int ERROR_CODE_CONFIG_NO_CHAIN = ERROR_CODE_BASE_CODE + 4;
    /** 设置native callback失败 */
    private final int ERROR_CODE_SET_CALLBACK = ERROR_CODE_BASE_CODE + 5;
    /** 未设置音频参数 */
    private final int ERROR_CODE_NOT_CONFIG_AUDIO_PARAM = ERROR_CODE_BASE_CODE + 6;

    /**
     * Reported by isNeedAudioParam when it is queried before configDetector has reached the
     * resource-prepare status.
     */
    private final int ERROR_CODE_BEFORE_RESOURCE_PREPARE = ERROR_CODE_BASE_CODE + 7;

    /** 配置检测器异常 */
    private final int ERROR_CODE_CONFIG_EXCEPTION = ERROR_CODE_BASE_CODE + 8;
    /** 配置检测器OOM*/
    private final int ERROR_CODE_CONFIG_OOM = ERROR_CODE_BASE_CODE + 9;
    /** 检测过程中buffer相关内存出现问题 */
    private final int ERROR_CODE_DETECT_BUFFER = ERROR_CODE_BASE_CODE + 10;

    /**
     * 内部状态
     */
    /** 未配置*/
    private final int STATUS_NOT_INIT = 0;
    /** 正在解析配置文件 */
    private final int STATUS_CONFIG_PARSE = 1;
    /** 等待资源准备 */
    private final int STATUS_RESOURCE_PREPARE = 2;
    /** 资源准备完成 */
    private final int STATUS_RESOURCE_READY = 3;
    /** 检测器准备完成 -- 设置到此状态表示可以进行buffer的转换然后交给检测器*/
    private final int STATUS_DETECTOR_READY = 4;
    /** 图片数据(image buffer)准备完成 */
    private final int STATUS_DETECTOR_IMAGE_DATA_READY = 5;
    /** 人脸数据准备完成 */
    private final int STATUS_DETECTOR_FACE_DATA_READY = 6;
    /** 检测状态, 检测器正在运行 */
    private final int STATUS_DETECTOR_RUNNING = 7;
    /**
     * Methods test this with < and ==, so the numeric order of the STATUS constants is the order
     * of the pipeline, and each frame method acts only at its own status.
     */
    private int mCurStatus = STATUS_NOT_INIT;

    /**
     * Milliseconds, counted from the first frame that found audio parameters required but not yet
     * set.
     */
    private final long CONFIG_AUDIO_PARAM_TIMEOUT = 5000;

    private CommonDetectorConfig mDetectorConfig;
    /**
     * Reused for every frame; it holds the size, format and orientation later passed to
     * nativeDetect and saveImage.
     */
    private FaceImageDetectorConfig mFaceImageDetectorConfig = new FaceImageDetectorConfig();
    private ISafetyReviewDetectorCallback mDetectorCallback;
    /**
     * Created in the constructor, so configDetector can register it natively before any config is
     * read.
     */
    private ManagerDetectorCallback mNativeDetectorCallback;
    private AudioDetectorConfig mAudioDetectorConfig;

    /**
     * True while nativeAddDetector runs on a worker thread, so frames arriving meanwhile don't
     * start a second configuration.
     */
    private AtomicBoolean detectorIsConfigChanging = new AtomicBoolean(false);

    /** 检测器开始工作，然后调用pause为一组; 直到恢复工作前为一组*/
    private boolean isStartDetecting = false;
    /**
     * A request flag only: it is consumed by checkPauseLogic at the end of a detection cycle.
     */
    private boolean isPauseDetecting = false;

    /**
     * Direct copy of the current frame at detection size, read by nativeDetect and saveImage; it
     * is reallocated only when the needed capacity changes.
     */
    private ByteBuffer mImageBuffer;
    /**
     * Output of the resizer, handed back to it on the next frame so it can be reused.
     */
    private ByteBuffer mDetectResizeBuffer;

    /**
     * Flattened face data for nativeDetect: x,y pairs per face here, and left, top, right, bottom
     * per face in faceRectFloatArr.
     */
    private float[] facePointFloatArr;
    private float[] faceRectFloatArr;
    private int faceNum;
    private int facePointNum;
    private boolean hasDetectFace;

    private final int FACE_MAX_NUM = 3;

    /**
     * Fixed from the frame that triggered configNativeDetector; every later frame is resized to
     * this size.
     */
    private int mNativeDetectWidth;
    private int mNativeDetectHeight;

    /**
     * Lower bound in milliseconds for the config's detectTimeInterval.
     */
    private final int IMAGE_DEFAULT_INTERVAL = 500;
    private final int IMAGE_DEFAULT_QUEUE_SIZE = 5;

    /**
     * Start of the current detection interval, checked by isNeedDetectData.
     */
    private long mLastDetectTime = 0;
    private long mStartDetectTime = 0;
    private long mNativeInstance;
    /**
     * Created lazily on the first saved image, with the size taken from the config at that moment.
     */
    private LimitedBitmapQueue mImageQueue;

    private ExecutorService saveBitmapExecutor = null;

    private boolean isNeedAudioParam = false;
    private long checkAudioNeedStartTime = 0;

    /**
     * check is need audio param
     * @return 是否需要音频参数
     */
    public boolean isNeedAudioParam() {
        // Before configDetector has reached resource preparation, the flag has not been computed
        // yet, so an error is reported and the status is reset; the current flag is still
        // returned.
        if (mCurStatus < STATUS_RESOURCE_PREPARE) {
            if (mDetectorCallback != null) {
                mDetectorCallback.onErrorCallback(ERROR_TYPE_CONFIG, ERROR_CODE_BEFORE_RESOURCE_PREPARE);
            }
            mCurStatus = STATUS_NOT_INIT;
        }
        return isNeedAudioParam;
    }

    /**
     * check and set audio params
     * @param audioDetectorConfig 音频参数
     */
    public void configAudioParam(AudioDetectorConfig audioDetectorConfig) {
        // Any zero field counts as not configured; on rejection, a previously stored config is
        // kept.
        if (audioDetectorConfig == null
                || audioDetectorConfig.channelCount == 0
                || audioDetectorConfig.sampleRate == 0
                || audioDetectorConfig.bufferSize == 0) {
            if (mDetectorCallback != null) {
                mDetectorCallback.onErrorCallback(ERROR_TYPE_CONFIG, ERROR_CODE_NOT_CONFIG_AUDIO_PARAM);
            }
            mCurStatus = STATUS_NOT_INIT;
            return;
        }
        // Read by the audio timeout check in detectorImageData and by configNativeDetector.
        mAudioDetectorConfig = audioDetectorConfig;
    }

    /**
     * Step1: 读配置文件
     * Step2: 逻辑检查
     * Step3: 回调出状态, 资源列表和对应的path
     * Step4: 业务资源准备完成后, updateResource
     */
    public void configDetector(String path, ISafetyReviewDetectorCallback callback) throws STVideoException {
        // no callback config;
        if (callback == null) {
            // Thrown rather than reported, because there is no callback to report through.
            throw new STVideoException(ERROR_CODE_NO_CALLBACK, "callback is null");
        }

        mCurStatus = STATUS_CONFIG_PARSE;

        // init native callback
        mNativeDetectorCallback.mCallback = callback;
        mDetectorCallback = callback;
        // The native side must accept the wrapper before parsing starts; a failure is reported
        // through the new callback.
        int nativeResult = nativeSetDetectorCallback(mNativeDetectorCallback);
        if (nativeResult != RET_CODE_NORMAL) {
            mDetectorCallback.onErrorCallback(ERROR_TYPE_CONFIG, ERROR_CODE_SET_CALLBACK);
            mCurStatus = STATUS_NOT_INIT;
            return;
        }

        // parse config json
        try {
            File config = new File(path);
            // Read failures give a null string here, Gson turns that into a null config, and the
            // chain check below then reports it.
            String jsonStr = getConfigJsonStr(config);

            mDetectorConfig = new Gson().fromJson(jsonStr, CommonDetectorConfig.class);
        } catch (Exception e) {
            mDetectorCallback.onErrorCallback(ERROR_TYPE_CONFIG, ERROR_CODE_CONFIG_JSON);
            mCurStatus = STATUS_NOT_INIT;
            return;
        }

        // chain and version check
        if (null == mDetectorConfig || null == mDetectorConfig.chains || mDetectorConfig.chains.size() == 0) {
            // An empty or missing chains list means there is nothing to detect, so configuration
            // stops here.
            mDetectorCallback.onErrorCallback(ERROR_TYPE_CONFIG, ERROR_CODE_CONFIG_NO_CHAIN);
            mCurStatus = STATUS_NOT_INIT;
            return;
        }
        try {
            // A missing or non-numeric version throws, and the catch below reports it as
            // unsupported.
            double currentVersionCode = Double.parseDouble(mDetectorConfig.version.trim());
            double nativeVersionCode = Double.parseDouble(version);
            if (currentVersionCode > nativeVersionCode) {
                mDetectorCallback.onErrorCallback(ERROR_TYPE_CONFIG, ERROR_CODE_VERSION_NOT_SUPPORT);
                mCurStatus = STATUS_NOT_INIT;
                return;
            }
        } catch (Exception e) {
            mDetectorCallback.onErrorCallback(ERROR_TYPE_CONFIG, ERROR_CODE_VERSION_NOT_SUPPORT);
            mCurStatus = STATUS_NOT_INIT;
            return;
        }

        // Raises short intervals to the minimum, e.g. 300 becomes 500, while 800 stays 800.
        mDetectorConfig.detectTimeInterval = mDetectorConfig.detectTimeInterval > IMAGE_DEFAULT_INTERVAL ?  mDetectorConfig.detectTimeInterval : IMAGE_DEFAULT_INTERVAL;

        List<Pair<Integer, String>> resourcePathList = new ArrayList<>();
        // Reset so a repeated configDetector doesn't keep the audio state of an earlier config.
        isNeedAudioParam = false;
        checkAudioNeedStartTime = 0;
        for (CommonDetectorConfig.NodeConfig item: mDetectorConfig.chains) {
            // Only nodes marked as needing a source are listed, each with its id and the path from
            // the config.
            if (item.needSource != 0) {
                resourcePathList.add(new Pair(item.id, item.sourcePath));
            }
            // id 2 为音频检测节点
            if (item.id == 2) {
                isNeedAudioParam = true;
            }
        }

        // The status is set before the callback, so a callback that calls updateResource
        // synchronously leaves the status at RESOURCE_READY rather than having it overwritten.
        mCurStatus = STATUS_RESOURCE_PREPARE;
        mDetectorCallback.onPrepareResource(resourcePathList);
    }

    /**
     * 否为源文件还是asset文件 fromFile asset://
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PathType {
        /**
         * Values stored in each node's fileType by updateResource.
         */
        public static final int INFILE = 0;
        public static final int ASSET = 1;
    }

    /**
     * 当业务侧把资源列表准备完成后, 调用
     * @param resourcePathList 检测节点id与资源路径列表
     */
    public void updateResource(List<Pair<Integer, String>> resourcePathList) {
        // Any empty path aborts the whole update, although earlier items in the list have already
        // been written. An id that matches no node is ignored, and only the first node with a
        // matching id is updated.
        for (Pair<Integer, String> item: resourcePathList) {
            if (TextUtils.isEmpty(item.second)) {
                mDetectorCallback.onErrorCallback(ERROR_TYPE_CONFIG, ERROR_CODE_CONFIG_RESOURCE_FAILED);
                mCurStatus = STATUS_NOT_INIT;
                return;
            } else {
                for (CommonDetectorConfig.NodeConfig node : mDetectorConfig.chains) {
                    if (node.id == item.first) {
                        node.sourcePath = item.second;
                        node.fileType = node.sourcePath.startsWith("assets://") ? PathType.ASSET : PathType.INFILE;
                        break;
                    }
                }
            }
        }

        mCurStatus = STATUS_RESOURCE_READY;
    }

    /**
     * 启动检测器, config
     */
    public void startDetect() {
        // nativeStart runs only when not already started, so repeated calls only reset the
        // timestamps; after a pause has cleared the flag, it runs again.
        if (!isStartDetecting) {
            nativeStart();
        }

        isStartDetecting = true;
        // Resetting mLastDetectTime here delays the first detection by one full interval.
        mLastDetectTime = mStartDetectTime = System.currentTimeMillis();
    }

    @Override
    public boolean isNeedDetectData() {
        // With an interval of 500 and a last detection at 1000 ms, this is true from 1500 ms. It
        // is false until a config has been parsed.
        return isStartDetecting && mDetectorConfig != null && ((System.currentTimeMillis() - mLastDetectTime) >= mDetectorConfig.detectTimeInterval);
    }

    @Override
    public void detectorImageData(ByteBuffer imageBuffer, int width, int height, int format, int orientation) {
        if (!isStartDetecting) {
            return;
        }

        // Frames before updateResource has finished are dropped.
        if (mCurStatus < STATUS_RESOURCE_READY) {
            return;
        }

        if (mCurStatus == STATUS_RESOURCE_READY) {
            if (isNeedAudioParam && mAudioDetectorConfig == null) {
                // The timer starts on the first frame that finds audio missing; e.g. if it starts
                // at 10000 ms, a frame after 15000 ms reports the error. Until then each frame
                // just returns.
                if (checkAudioNeedStartTime == 0) {
                    checkAudioNeedStartTime = System.currentTimeMillis();
                }

                if ((System.currentTimeMillis() - checkAudioNeedStartTime) > CONFIG_AUDIO_PARAM_TIMEOUT) {
                    mDetectorCallback.onErrorCallback(ERROR_TYPE_CONFIG, ERROR_CODE_NOT_CONFIG_AUDIO_PARAM);
                    mCurStatus = STATUS_NOT_INIT;
                }
                return;
            }

            // A configuration is already running on its worker thread, so this frame is skipped.
            if (detectorIsConfigChanging.get()) return;
            // This frame's size becomes the fixed native detection size.
            configNativeDetector(width, height);

        } else if (mCurStatus == STATUS_DETECTOR_READY) {
            try {
                // The stored width and height below are the detection size, not the incoming frame
                // size.
                mDetectResizeBuffer = checkAndResizeBuffer(imageBuffer, width, height);

                if (mImageBuffer == null || mImageBuffer.capacity() != mDetectResizeBuffer.capacity()) {
                    mImageBuffer = ByteBuffer.allocateDirect(mDetectResizeBuffer.capacity());
                }

                mFaceImageDetectorConfig.width = mNativeDetectWidth;
                mFaceImageDetectorConfig.height = mNativeDetectHeight;
                mFaceImageDetectorConfig.format = format;
                mFaceImageDetectorConfig.orientation = orientation;

                // put advances the source buffer to its end, and rewind restores it so the resizer
                // can reuse it on the next frame.
                mImageBuffer.clear();
                mImageBuffer.put(mDetectResizeBuffer);
                mDetectResizeBuffer.rewind();

                // From here until detectorPerform finishes, further frames fall through both
                // branches and are dropped.
                mCurStatus = STATUS_DETECTOR_IMAGE_DATA_READY;
            } catch (Exception e) {
                e.printStackTrace();
                mDetectorCallback.onErrorCallback(ERROR_TYPE_DETECT, ERROR_CODE_DETECT_BUFFER);
                mCurStatus = STATUS_NOT_INIT;
            } catch (OutOfMemoryError e) {
                mDetectorCallback.onErrorCallback(ERROR_TYPE_DETECT, ERROR_CODE_DETECT_BUFFER);
                mCurStatus = STATUS_NOT_INIT;
            }
        }
    }

    /**
     * 源数据与检测所需数据宽高一致返回原有buffer
     * 不一致则返回创建缩放后的新的buffer
     */
    private ByteBuffer checkAndResizeBuffer(ByteBuffer imageBuffer, int width, int height) {
        // The previous resize buffer is passed in so the resizer can reuse it.
        DetectorImageBufferResizer.ResizeResult dataRet = DetectorImageBufferResizer.resizeRgbaBufferToTarget(imageBuffer, width, height, mNativeDetectWidth, mNativeDetectHeight, mDetectResizeBuffer);
        mDetectResizeBuffer = dataRet.buffer;
        return mDetectResizeBuffer;
    }

    @Override
    public void detectorFaceData(boolean hasDetectFace, int faceNum, Rect[] rects, List<float[]> faceReviewPointsData) {
        if (!isStartDetecting) {
            return;
        }
        // Face data is only taken after an image has been stored for the same cycle.
        if (mCurStatus < STATUS_DETECTOR_IMAGE_DATA_READY) {
            return;
        }

        if (mCurStatus == STATUS_DETECTOR_IMAGE_DATA_READY) {
            // Clamps the count, e.g. 5 faces becomes 3; the rect and point arrays are sized for at
            // most FACE_MAX_NUM.
            if (faceNum > FACE_MAX_NUM) faceNum = FACE_MAX_NUM;
            this.faceNum = faceNum;
            // The point count comes from the first face's array, e.g. 10 floats give 5 points, and
            // every face is assumed to have the same length.
            facePointNum= faceReviewPointsData == null || faceReviewPointsData.size() == 0 ? 0 : (faceReviewPointsData.get(0).length / 2);
            this.hasDetectFace = hasDetectFace;

            if (faceRectFloatArr == null) {
                faceRectFloatArr = new float[FACE_MAX_NUM * 4];
            }

            int floatNum = facePointNum * 2;
            // Grows only when needed, e.g. 5 points give floatNum 10 and an array of 30 floats.
            // Slots past faceNum keep old values, and nativeDetect receives faceNum to know how
            // many are valid.
            if (facePointFloatArr == null || facePointFloatArr.length < FACE_MAX_NUM * floatNum) {
                facePointFloatArr = new float[FACE_MAX_NUM * floatNum];
            }

            // rects and faceReviewPointsData must hold at least faceNum entries.
            for (int i = 0; i < faceNum; i++) {
                Rect rect = rects[i];
                faceRectFloatArr[i*4] = rect.left;
                faceRectFloatArr[i*4+1] = rect.top;
                faceRectFloatArr[i*4+2] = rect.right;
                faceRectFloatArr[i*4+3] = rect.bottom;

                float[] data = faceReviewPointsData.get(i);
                System.arraycopy(data, 0, facePointFloatArr, i * floatNum, floatNum);
            }

            mCurStatus = STATUS_DETECTOR_FACE_DATA_READY;
        }
    }

    @Override
    public void detectorPerform() {
        if (!isStartDetecting) {
            return;
        }
        if (mCurStatus < STATUS_DETECTOR_FACE_DATA_READY) {
            return;
        }

        if (mCurStatus == STATUS_DETECTOR_FACE_DATA_READY) {
            // Set before the native call, so frame and face calls during detection are ignored.
            mCurStatus = STATUS_DETECTOR_RUNNING;

            // facePointNum is passed as the native point offset and hasDetectFace as isFull.
            nativeDetect(mImageBuffer, mFaceImageDetectorConfig.width, mFaceImageDetectorConfig.height, mFaceImageDetectorConfig.format, mFaceImageDetectorConfig.orientation, faceNum, facePointNum, facePointFloatArr, faceRectFloatArr, hasDetectFace);

            // On the save path, the status stays RUNNING until saveImage finishes on the executor
            // and resets mLastDetectTime and the status itself; the early return skips the reset
            // below.
            if (mDetectorConfig.enableSaveImage != 0) {
                if (saveBitmapExecutor == null) {
                    saveBitmapExecutor = Executors.newSingleThreadExecutor();
                }
                if (!saveBitmapExecutor.isShutdown()) {
                    try {
                        // saveImage 完成后恢复到 STATUS_DETECTOR_READY
                        saveBitmapExecutor.submit(() -> {
                            saveImage(mImageBuffer, mFaceImageDetectorConfig.width, mFaceImageDetectorConfig.height);
                        });
                        // The pause is applied now, without waiting for the save to complete.
                        checkPauseLogic();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        System.gc();
                    }
                }
            }

            mLastDetectTime = System.currentTimeMillis();
            mCurStatus = STATUS_DETECTOR_READY;

            checkPauseLogic();
        }
    }

    /**
     * Applies a pending pause only at a cycle boundary. Clearing isStartDetecting means the next
     * startDetect calls nativeStart again. The native pause and reset are called only when
     * mNativeInstance is non-zero.
     */
    private void checkPauseLogic() {
        if (isPauseDetecting) {
            isStartDetecting = false;
            isPauseDetecting = false;
            if (mNativeInstance != 0) {
                nativePause();
                nativeResetDetectData();
            }
        }
    }

    /**
     * 暂停在当前一次检测完成后生效, 见 checkPauseLogic
     */
    public void pauseDetect() {
        isPauseDetecting = true;
    }

    /**
     * 复位
     */
    public void restartDetect() {
        // Resumes the native side, restarts timing, and moves any in-flight status back to READY,
        // e.g. 6 becomes 4; lower statuses such as 3 stay, so configuration still happens on the
        // next frame.
        if (mNativeInstance != 0) {
            nativeResume();
        }

        isStartDetecting = true;
        mLastDetectTime = mStartDetectTime = System.currentTimeMillis();
        mCurStatus = mCurStatus > STATUS_DETECTOR_READY ? STATUS_DETECTOR_READY : mCurStatus;
    }

    public long getAudioDataDetectorInstance() {
        return getNativeGetAudioDataDetectorInstance();
    }

    /**
     * 停止检测
     */
    public void stop() {
        if (mNativeInstance != 0) {
            nativeStop();
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Frame methods stop acting at once, before the delayed native release runs.
        isStartDetecting = false;

        if (saveBitmapExecutor != null) {
            // shutdown lets an already submitted save finish.
            saveBitmapExecutor.shutdown();
            saveBitmapExecutor = null;
        }
        ScheduledExecutorService releaseExecutor = Executors.newSingleThreadScheduledExecutor();
        // Native release runs one second later on a one-off scheduler; by default a
        // ScheduledThreadPoolExecutor still runs delayed tasks after shutdown, so the shutdown
        // below does not cancel it.
        releaseExecutor.schedule(() -> {
            if (mNativeInstance != 0) {
                nativeRelease();
            }
            if (mNativeDetectorCallback != null) {
                // Clearing the business callback stops late native callbacks from being forwarded.
                mNativeDetectorCallback.mCallback = null;
                mNativeDetectorCallback = null;
            }
        }, 1, TimeUnit.SECONDS);
        releaseExecutor.shutdown();
    }

    /**
     * 保存到图片队列
     */
    private void saveImage(ByteBuffer byteBuffer, int width, int height) {
        // The buffer is at its end after the copy in detectorImageData, and copyPixelsFromBuffer
        // reads from the current position.
        byteBuffer.rewind();

        try {
            // The buffer must hold width*height 4-byte pixels, or copyPixelsFromBuffer throws,
            // which is caught below.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(byteBuffer);

            if (mImageQueue == null) {
                // Uses the config size, but never fewer than 5.
                int queueSize = mDetectorConfig.imageQueueSize > IMAGE_DEFAULT_QUEUE_SIZE ? mDetectorConfig.imageQueueSize : IMAGE_DEFAULT_QUEUE_SIZE;
                mImageQueue = new LimitedBitmapQueue(queueSize);
            }
            mImageQueue.add(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e){
            e.printStackTrace();
            System.gc();
        }

        // The status is reset even if the save failed, so the next interval can start a new cycle.
        mLastDetectTime = System.currentTimeMillis();
        mCurStatus = STATUS_DETECTOR_READY;
    }

    /**
     * 回调消息包装
     */
    protected static class ManagerDetectorCallback implements ICommonDetectorCallback {

        /**
         * A weak reference, so the wrapper held by the native side doesn't keep the manager alive.
         */
        private WeakReference<STCommonDetectorManager> mDetectorManager;
        /**
         * Set by configDetector and cleared by release; each forwarding method checks it for null.
         */
        ISafetyReviewDetectorCallback mCallback;

        public ManagerDetectorCallback(STCommonDetectorManager managerInstance) {
            mDetectorManager = new WeakReference<STCommonDetectorManager>(managerInstance);
        }

        @Override
        public void onDetectCallback(int type, int result, long startTime, long endTime) {
            // Results are forwarded together with the current saved image queue, or null if no
            // image was saved yet.
            STCommonDetectorManager managerInstance = mDetectorManager.get();
            if (managerInstance != null) {
                LimitedBitmapQueue currentQueue = managerInstance.mImageQueue;
                if (mCallback != null) {
                    mCallback.onDetectCallback(type, result, currentQueue != null ? currentQueue.getQueue() : null, startTime, endTime);
                }
            }
        }

        @Override
        public void onDetectEmptyLiveTime(long startTime, long endTime) {
            // Forwarded even when the manager has been collected, unlike the result and error
            // callbacks.
            if (mCallback != null) {
                mCallback.onDetectEmptyLiveTime(startTime, endTime);
            }
        }

        @Override
        public void onErrorCallback(int errorType, int errorCode) {
            STCommonDetectorManager managerInstance = mDetectorManager.get();
            if (managerInstance != null) {
                // A native error resets the pipeline before forwarding, so frames are ignored
                // until configuration is done again.
                managerInstance.mCurStatus = managerInstance.STATUS_NOT_INIT;

                if (mCallback != null) {
                    mCallback.onErrorCallback(errorType, errorCode);
                }
            }
        }

        @Override
        public void onDetectTimeFinish(long totalTime) {
            if (mCallback != null) {
                mCallback.onDetectTimeFinish(totalTime);
            }
        }
    }

    private void configNativeDetector(int width, int height) {
        // Set here, on the frame thread, and cleared by the worker task after nativeAddDetector,
        // whatever its result.
        detectorIsConfigChanging.set(true);

        DetectorCoreHelper.loadContext();


        mNativeDetectWidth = width;
        mNativeDetectHeight = height;

        // Every node, not only the audio node, gets the frame size and, below, the audio
        // parameters.
        for (CommonDetectorConfig.NodeConfig nodeConfig : mDetectorConfig.chains) {
            nodeConfig.width = width;
            nodeConfig.height = height;
        }

        if (isNeedAudioParam) {
            for (CommonDetectorConfig.NodeConfig nodeConfig : mDetectorConfig.chains) {
                nodeConfig.audioParam = new CommonDetectorConfig.AudioParam();
                nodeConfig.audioParam.sampleRate = mAudioDetectorConfig.sampleRate;
                nodeConfig.audioParam.channel = mAudioDetectorConfig.channelCount;
                nodeConfig.audioParam.bufferSize = mAudioDetectorConfig.bufferSize;

                nodeConfig.isAudioConfig = true;
            }

            // Called only on the audio path, where detectorImageData has already ensured
            // mAudioDetectorConfig is set.
            nativeConfigAudioParam(mAudioDetectorConfig.bufferSize, mAudioDetectorConfig.channelCount);
        }

        // A single-use thread: shutdown after submit lets the task run, then the thread ends.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        try {
            executorService.submit(() -> {
                // The status becomes READY on this worker thread, so frames after that point enter
                // the copy branch.
                int nativeAddDetectorResult = nativeAddDetector(mDetectorConfig);
                if (nativeAddDetectorResult != CODE_ADD_DETECTOR_SUCCESS) {
                    // The native result itself is forwarded as the error code.
                    mDetectorCallback.onErrorCallback(ERROR_TYPE_CONFIG, nativeAddDetectorResult);
                    mCurStatus = STATUS_NOT_INIT;
                } else {
                    mCurStatus = STATUS_DETECTOR_READY;
                }
                detectorIsConfigChanging.set(false);
            });
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            mDetectorCallback.onErrorCallback(ERROR_TYPE_CONFIG, ERROR_CODE_CONFIG_EXCEPTION);
            mCurStatus = STATUS_NOT_INIT;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            mDetectorCallback.onErrorCallback(ERROR_TYPE_CONFIG, ERROR_CODE_CONFIG_OOM);
            mCurStatus = STATUS_NOT_INIT;
            System.gc();
        }

    }

    /**
     * Returns null when the file could not be opened; the bytes are decoded with the platform
     * default charset.
     */
    private String getConfigJsonStr(File file) {
        byte[] bytesFromFile = getBytesFromFile(file);
        if (bytesFromFile == null) {
            return null;
        }
        return new String(bytesFromFile);
    }

    /**
     * Uses available() as the file size and fills the array with a single read call; bytes stays
     * null if the stream cannot be opened.
     */
    private byte[] getBytesFromFile(File file) {
        FileInputStream stream = null;
        byte[] bytes = null;
        try {
            stream = new FileInputStream(file);
            // 实例化Byte数组
            bytes = new byte[stream.available()];
            stream.read(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    /**
     * Both success codes are zero, compared with the results of nativeSetDetectorCallback and
     * nativeAddDetector.
     */
    private final static int RET_CODE_NORMAL = 0;
    private final static int CODE_ADD_DETECTOR_SUCCESS = 0x0;
    private native long getNativeGetAudioDataDetectorInstance();
    private native long nativeGetCustomParam(int pipeIndex,int chainIndex);
    private native int nativeInstance();
    public native int nativeSetDetectorCallback(ICommonDetectorCallback detectorCallback);
    private native void nativeStart();
    private native void nativePause();
    private native void nativeResume();
    private native void nativeStop();
    private native void nativeResetDetectData();
    private native void nativeRelease();
    private native boolean nativeIsOnColdDuration();
    private native int nativeConfigAudioParam(int bufferSize, int channelCount);
    private native int nativeAddDetector(CommonDetectorConfig config);
    private native int nativeDetect(ByteBuffer buffer, int width, int height, int format, int orientation, int faceNum, int faceReviewPointOffset, float[] pointsData, float[] rectsData, boolean isFull);
    private native void nativeReset();

    /**
     * 加载检测器依赖库
     */
    static {
        // Runs at class load, before any constructor calls nativeInstance.
        System.loadLibrary("detector_core");
    }

    public STCommonDetectorManager() {
        // The wrapper is made before nativeInstance, so it exists when configDetector registers
        // it.
        mNativeDetectorCallback = new ManagerDetectorCallback(this);
        nativeInstance();
    }

}
