/*
 * Runs face detection over three frame sources (a supplied bitmap, a camera preview with
 * recording, and a decoded video file) and passes the detector's results to the caller. The
 * constructor builds one detection manager and registers the scheduler as its action listener and
 * face-parameter listener. Every source delivers frames through the shared detectDataCallback.
 * Each public detect method sets up models stored by configModel and applies queued custom
 * parameters. It then steps through business detect types, and the current type decides which
 * model ids each frame runs. Results gather in detectMap, which is cleared at every step change
 * and given default values before being reported, while face state from onFaceParam decides
 * whether the bitmap stage may go on.
 */
package com.lorrenia.stvideosdk.core;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;

import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.callback.IBitmapCallback;
import com.lorrenia.stvideosdk.core.callback.IDetectorCallback;
import com.lorrenia.stvideosdk.core.callback.IDetectorErrorCallback;
import com.lorrenia.stvideosdk.core.common.IVideoEncodeCallback;
import com.lorrenia.stvideosdk.core.common.STSize;
import com.lorrenia.stvideosdk.core.common.VideoTemplateInfo;
import com.lorrenia.stvideosdk.core.detector.IDetectDataCallback;
import com.lorrenia.stvideosdk.core.detector.STCustomModuleParam;
import com.lorrenia.stvideosdk.core.detector.STDetectDataFromBitmap;
import com.lorrenia.stvideosdk.core.detector.STDetectDataFromCamera;
import com.lorrenia.stvideosdk.core.detector.STDetectDataFromVideo;
import com.lorrenia.stvideosdk.core.detector.STDetectManager;
import com.lorrenia.stvideosdk.core.detector.STDetectorParam;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.jni.IActionDetectCallback;
import com.lorrenia.stvideosdk.core.jni.IFaceParamCallback;
import com.lorrenia.stvideosdk.core.utils.Logger;
import com.lorrenia.stvideosdk.core.utils.MediaUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * describe：人脸检测的总调度器，分别有IMAGE(BITMAP)、CAMERA录制以及视频解码三种模式
 * detectorCallback：所有检测的结果返回接口回调
 * faceParamCallback：人脸信息回调接口
 * errorCallback：人脸角度等异常错误回调接口
 */
public class STDetectScheduler implements IActionDetectCallback, IFaceParamCallback {

    /**
     * Also handed to the camera source. Codes 1000 to 1003 come from checkFaceCorrect, and 4001
     * comes from the video metadata check.
     */
    private IDetectorErrorCallback errorCallback;
    private IDetectorCallback detectorCallback;
    private IFaceParamCallback faceParamCallback;
    private STDetectDataFromCamera detectDataFromCamera;
    private STDetectDataFromVideo detectDataFromVideo;
    private STDetectDataFromBitmap detectDataFromBitmap;
    private STDetectManager detectManager;
    /**
     * Taken from STSize.getFaceDetectSize for the constructor's sizeType. Used to init the manager
     * and passed to loadBitmap and startVideoDecode.
     */
    private STSize mDetectImgSize;
    /**
     * Last face state pushed by onFaceParam. checkFaceCorrect reads these fields, so they reflect
     * whichever frame was processed most recently.
     */
    private int curFaceNum = 0;
    private float curPitch = 0, curYaw = 0, curRoll = 0;
    private RectF mFaceRect = new RectF();
    /**
     * Compared with the width times the height of mFaceRect. A rectangle 0.2 wide and 0.2 tall
     * gives 0.04, which is below this default, so the face is rejected with 1003.
     */
    private float mMinFaceSizeFactor = 0.05f;   //人脸最小占屏比
    /**
     * Limits on absolute angles. A pitch of -35 exceeds the default of 30 and gives error 1002.
     */
    private float mMaxFacePitch = 30f, mMaxFaceYaw = 30f, mMaxFaceRoll = 180f;
    /**
     * Width, height and bit rate for startRecord during camera verification. 128 * 1024 is 131072.
     */
    private int defaultWidth = 240, defaultHeight = 240, defaultBitRate = 128 * 1024; //人脸mp4的编码参数
    /**
     * Read in the constructor to choose the extra frame source, and in release to decide whether
     * the bitmap source is released.
     */
    private int mModeType = ModeType.NORMAL;
    /**
     * Keyed by model type, so configuring the same type twice keeps only the later parameter. The
     * detect methods look up fixed type ids here.
     */
    private HashMap<Integer, STDetectorParam> modelMap = new HashMap<>();
    /**
     * Filled by setModuleParam and never cleared in this class. Every queued entry, duplicates
     * included, is reapplied in insertion order by each detect method.
     */
    private ArrayList<STCustomModuleParam> customModuleParams = new ArrayList<>();
    /**
     * Opened lazily by logWrite on the first write, and closed when a frame source reports
     * release.
     */
    private FileOutputStream logFileOutputStream;
    private boolean enableLog = false; //日志开关

    private String versionCode = "version -----> 2.0.22";
    private String logFileName = "detector_log.txt";

    /**
     * Set only through setBusinessDetectType. onDetectData uses it to pick model ids, and
     * processBusinessDetect uses it to pick default results.
     */
    private int mBusinessDetectType = BusinessDetectType.DETECT_TYPE_NONE; //设置当前检测类型
    /**
     * Maps detect type to action, as reported through onActionDetect. Entries build up across
     * frames until the next setBusinessDetectType clears them.
     */
    private HashMap<Integer, Integer> detectMap = new HashMap<>(); //检测的结果保存在detectMap

    public STDetectScheduler(Context context) {
        this(context, ModeType.NORMAL);
    }

    /**
     * Delegates with size type 103, which is resolved by STSize.getFaceDetectSize.
     */
    public STDetectScheduler(Context context, int modeType) {
        this(context, modeType, 103);
    }

    public STDetectScheduler(Context context, int modeType, int sizeType) {
        // Stores the application context rather than the caller's context. logWrite later reads it
        // to find the cache directory.
        APP.INSTANCE.setContext(context.getApplicationContext());
        mModeType = modeType;
        mDetectImgSize = STSize.getFaceDetectSize(sizeType);
        detectManager = new STDetectManager();
        // Initialises the manager with the detect frame size. Routing both listeners to this
        // scheduler lets onActionDetect fill detectMap and lets onFaceParam store the face state.
        detectManager.init(mDetectImgSize.width, mDetectImgSize.height);
        detectManager.setDetectActionCallback(this);
        detectManager.setFaceParamCallback(this);
        // Only CAMERA_AND_RECORD gets a camera source and only VIDEO_DECODE gets a video source.
        // The one not built stays null, which turns the camera or video calls below into early
        // returns. The bitmap source is built in every mode.
        if (modeType == ModeType.CAMERA_AND_RECORD) {
            detectDataFromCamera = new STDetectDataFromCamera(context, sizeType, detectDataCallback);
        } else if (modeType == ModeType.VIDEO_DECODE) {
            detectDataFromVideo = new STDetectDataFromVideo(APP.INSTANCE.getContext(), detectDataCallback);
        }
        detectDataFromBitmap = new STDetectDataFromBitmap(detectDataCallback);
    }

    public void setDetectorCallback(IDetectorCallback detectorCallback) {
        this.detectorCallback = detectorCallback;
    }

    public void setFaceParamCallback(IFaceParamCallback faceParamCallback) {
        this.faceParamCallback = faceParamCallback;
    }

    public void setDetectErrorCallback(IDetectorErrorCallback errorCallback) {
        // The camera source gets the same error callback, so its errors reach the caller alongside
        // the codes raised here.
        if (detectDataFromCamera != null) {
            detectDataFromCamera.setDetectErrorCallback(errorCallback);
        }
        this.errorCallback = errorCallback;
    }

    public void setRecordEncodeCallback(IVideoEncodeCallback videoEncodeCallback) {
        // Without a camera source, which is every mode except CAMERA_AND_RECORD, the callback is
        // dropped.
        if (detectDataFromCamera != null) {
            detectDataFromCamera.setRecordEncodeCallback(videoEncodeCallback);
        }
    }

    private void setupModel(STDetectorParam param) throws STVideoException {
        detectManager.setupModel(param);
    }

    public STDetectScheduler configModel(STDetectorParam param) {
        // Only stores the parameter. The model is loaded later by setupModel inside a detect
        // method. Returning this lets calls be chained.
        modelMap.put(param.getModelType(), param);
        return this;
    }

    public void setModuleParam(int modelType, int param, double[] args) throws STVideoException {
        // Formats each argument to two decimals, so args {0.5, 1} are logged as "{0.50, 1.00, }".
        if (enableLog) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("{");
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    buffer.append(String.format("%.2f, ", args[i]));
                }
            }
            buffer.append("}");
            logWrite(String.format("setModuleParam modelType: %d, paramType: %d, params: %s", modelType, param, buffer));
        }
        // Validation runs before queueing, so a rejected entry is never added. checkModelParam
        // itself throws for null or empty args.
        if (!checkModelParam(modelType, param, args)) {
            throw new STVideoException(-1, "Module Param length is not correct");
        }
        customModuleParams.add(new STCustomModuleParam(modelType, param, args));
    }

    /**
     * 人脸角度过滤
     *
     * @param maxPitch 默认：±30°，上下
     * @param maxYaw   默认：±30°，左右
     * @param maxRoll  默认：±180°，翻滚
     */
    public void setFaceMaxValidDegree(float maxPitch, float maxYaw, float maxRoll) {
        // Compared with absolute angles, so a limit of 30 accepts anything from -30 to 30.
        mMaxFacePitch = maxPitch;
        mMaxFaceYaw = maxYaw;
        mMaxFaceRoll = maxRoll;
    }

    public void setMinFaceSizeFactor(float minFaceSizeFactor) {
        mMinFaceSizeFactor = minFaceSizeFactor;
    }

    /**
     * Only two combinations pass: model 1001 with param 100101 and exactly two args, or model 1003
     * with param 100301 and exactly five. Model 1003 with three args, or any other model type,
     * returns false, so the caller throws.
     */
    private boolean checkModelParam(int modelType, int param, double[] args) throws STVideoException {
        if (args == null || args.length == 0) {
            throw new STVideoException(-1, "Module Param is not be empty");
        }
        switch (modelType) {
            case 1001: {
                return param == 100101 && args.length == 2;
            }
            case 1003: {
                return param == 100301 && args.length == 5;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * 检测结果人脸过滤
     *
     * @return false：人脸异常无法正常检测
     */
    private boolean checkFaceCorrect() {
        // Checks run in a fixed order: no face, more than one face, angle, then size. Only the
        // first failure is reported, and without an error callback the method still returns false.
        if (curFaceNum == 0) {
            if (errorCallback != null) errorCallback.onError(1000);
            return false;
        }
        if (curFaceNum > 1) {
            if (errorCallback != null)
                errorCallback.onError(1001);
            return false;
        }
        if (Math.abs(curPitch) > mMaxFacePitch || Math.abs(curYaw) > mMaxFaceYaw
                || Math.abs(curRoll) > mMaxFaceRoll) {
            if (errorCallback != null)
                errorCallback.onError(1002);
            return false;
        }
        // Area of the rectangle last set by onFaceParam, compared with the minimum size factor.
        float factor = mFaceRect.width() * mFaceRect.height();
        Logger.e("checkFaceCorrect ----->factor: " + factor);
        if (factor < mMinFaceSizeFactor) {
            if (errorCallback != null)
                errorCallback.onError(1003);
            return false;
        }
        return true;
    }

    /**
     * 1.将bitmap拷贝到RGBA ByteBuffer
     * 2.检测人脸和性别
     *
     * @param callback 获取bitmap
     */
    public void detectGender(IBitmapCallback callback) throws STVideoException {
        // Sets up rectangle model 1005 and model 1002 from modelMap, then runs two passes over the
        // same loaded bitmap.
        logWrite("detectGender");
        STDetectorParam detectRectParam = modelMap.get(1005);
        STDetectorParam detectGenderParam = modelMap.get(1002);
        setupModel(detectRectParam);
        setupModel(detectGenderParam);
        if (!detectDataFromBitmap.loadBitmap(callback, mDetectImgSize.width, mDetectImgSize.height)) {
            throw new STVideoException(-1, "Call detectImage bitmap is null or isRecycled!");
        }
        // Custom params are applied after the models are set up and before any frame is processed.
        for (STCustomModuleParam customModuleParam : customModuleParams) {
            detectManager.setCustomParams(customModuleParam.modelType, customModuleParam.paramType, customModuleParam.params);
        }
        // The first pass runs model 1005 alone through onDetectData. The face state it leaves
        // behind is checked right after.
        setBusinessDetectType(BusinessDetectType.DETECT_TYPE_FACE_POINT_BY_IMAGE);
        detectDataFromBitmap.loadDetectData(false);
        // A failed face check ends the method before the second pass, and the error callback has
        // already received the reason.
        if (!checkFaceCorrect()) return;
        // Switching type clears detectMap, so the second pass reports only its own results.
        setBusinessDetectType(BusinessDetectType.DETECT_TYPE_FACE_GENDER);
        detectDataFromBitmap.loadDetectData(true);
        detectDataFromBitmap.resetDetectData();
    }

    /**
     * 1.将bitmap拷贝到RGBA ByteBuffer，获取人脸点位
     * 2.验证人脸，保存mp4
     *
     * @param callback 获取bitmap
     */
    public void detectFaceVerification(IBitmapCallback callback, String path) throws STVideoException {
        logWrite(String.format("detectFaceVerification videoPath: %s", path));
        STDetectorParam detectRectParam = modelMap.get(1005);
        STDetectorParam detectGenderParam = modelMap.get(1002);
        STDetectorParam detectFaceExtraParam = modelMap.get(1001);
        STDetectorParam detectFaceMaskParam = modelMap.get(1003);
        // All four models are set up before the path check, so an empty path throws only after
        // loading them.
        setupModel(detectRectParam);
        setupModel(detectGenderParam);
        setupModel(detectFaceExtraParam);
        setupModel(detectFaceMaskParam);
        if (TextUtils.isEmpty(path)) {
            throw new STVideoException(-1, "Output Video path is null!");
        }
        if (!detectDataFromBitmap.loadBitmap(callback, mDetectImgSize.width, mDetectImgSize.height)) {
            throw new STVideoException(-1, "Call detectImage bitmap is null or isRecycled!");
        }
        for (STCustomModuleParam customModuleParam : customModuleParams) {
            detectManager.setCustomParams(customModuleParam.modelType, customModuleParam.paramType, customModuleParam.params);
        }
        // Both bitmap passes come first: face points with 1005, then a base pass with 1005 and
        // 1003.
        setBusinessDetectType(BusinessDetectType.DETECT_TYPE_FACE_POINT_BY_IMAGE);
        detectDataFromBitmap.loadDetectData(false);
        if (!checkFaceCorrect()) return;
        setBusinessDetectType(BusinessDetectType.DETECT_TYPE_FACE_VERIFY_BASE_IMAGE);
        detectDataFromBitmap.loadDetectData(false);
        // Without a camera source the method ends after the bitmap passes, and nothing is
        // recorded.
        if (detectDataFromCamera == null) return;
        // A camera source whose detection data has finished is refused with an exception.
        if (detectDataFromCamera.isDetectDataFinished()) {
            throw new STVideoException(-1, "Camera detect data is finished!");
        }
        // From here on, each camera frame runs models 1001, 1002 and 1003 while the recorder
        // writes a 240 by 240 file to the path.
        setBusinessDetectType(BusinessDetectType.DETECT_TYPE_FACE_VERIFY);
        detectDataFromCamera.startRecord(defaultWidth, defaultHeight, defaultBitRate, path);
        detectDataFromCamera.startDataDetect();
    }

    /**
     * 1.将bitmap拷贝到RGBA ByteBuffer，获取人脸点位
     * 2.解码视频进行人脸动作识别
     *
     * @param callback 获取bitmap
     * @param path     本地视频地址
     */
    public void detectFaceVerificationFromVideo(IBitmapCallback callback, String path) throws STVideoException {
        logWrite(String.format("detectFaceVerificationFromVideo videoPath: %s", path));
        STDetectorParam detectRectParam = modelMap.get(1005);
        STDetectorParam detectFaceExtraParam = modelMap.get(1003);
        // Only models 1005 and 1003 are set up for this path.
        setupModel(detectRectParam);
        setupModel(detectFaceExtraParam);
        if (TextUtils.isEmpty(path)) {
            throw new STVideoException(-1, "Output Video path is null!");
        }
        // Video metadata is read before the bitmap is loaded. A file with no duration or size ends
        // with error 4001 rather than an exception.
        MediaUtils.VideoDescription videoInfo = MediaUtils.getVideoInfo(path);
        if (videoInfo.duration <= 0 || videoInfo.width <= 0 || videoInfo.height <= 0) {
            if (errorCallback != null) errorCallback.onError(4001);
            return;
        }
        // If a decode is already in progress, the call returns without doing anything.
        if (detectDataFromVideo != null && detectDataFromVideo.videoDecodeWorking()) return;
        VideoTemplateInfo.MaterialInfo materialInfo = new VideoTemplateInfo.MaterialInfo();
        materialInfo.path = path;
        // Decodes the file up to its full reported duration.
        materialInfo.endTime = videoInfo.duration;
        materialInfo.saveModel = true;
        if (!detectDataFromBitmap.loadBitmap(callback, mDetectImgSize.width, mDetectImgSize.height)) {
            throw new STVideoException(-1, "Call detectImage bitmap is null or isRecycled!");
        }
        for (STCustomModuleParam customModuleParam : customModuleParams) {
            detectManager.setCustomParams(customModuleParam.modelType, customModuleParam.paramType, customModuleParam.params);
        }
        setBusinessDetectType(BusinessDetectType.DETECT_TYPE_FACE_POINT_BY_IMAGE);
        detectDataFromBitmap.loadDetectData(false);
        if (!checkFaceCorrect()) return;
        setBusinessDetectType(BusinessDetectType.DETECT_TYPE_FACE_VERIFY_BASE_IMAGE);
        detectDataFromBitmap.loadDetectData(false);
        if (detectDataFromVideo == null) return;
        // Decoded frames run models 1005 and 1003 under this type.
        setBusinessDetectType(BusinessDetectType.DETECT_TYPE_FACE_VERIFY_BY_IMAGE);
        // Integer average time per frame: a duration of 3000 over 90 frames gives 33. With no
        // frame count the interval is 0, which avoids dividing by zero.
        long interval = videoInfo.videoFrameCount > 0 ? videoInfo.duration / videoInfo.videoFrameCount : 0;
        detectDataFromVideo.startVideoDecode(mDetectImgSize.width, mDetectImgSize.height, materialInfo, interval);
    }

    /**
     * Releases only the sources that exist, and the bitmap source only in NORMAL mode. The manager
     * and the log are released separately, from onDetectDataRelease.
     */
    public void release() {
        if (detectDataFromCamera != null) {
            detectDataFromCamera.release();
        }
        if (detectDataFromVideo != null) {
            detectDataFromVideo.release();
        }
        if (mModeType == ModeType.NORMAL) {
            detectDataFromBitmap.release();
        }
    }

    private void setBusinessDetectType(@BusinessDetectType int businessDetectType) {
        logWrite("setBusinessDetectType ---> " + businessDetectType);
        // Clearing here keeps one step's actions out of the next step's reports.
        detectMap.clear();
        mBusinessDetectType = businessDetectType;
    }

    @Override
    public void onActionDetect(int detectType, int action) {
        // A repeated detect type overwrites the earlier action for that type.
        detectMap.put(detectType, action);
    }

    @Override
    public void onFaceParam(int curFaceNum, float left, float top, float right, float bottom, float pitch,
                            float yaw, float roll) {
        // Stored for checkFaceCorrect, then forwarded unchanged to the caller's listener if one is
        // set.
        this.curFaceNum = curFaceNum;
        curPitch = pitch;
        curYaw = yaw;
        curRoll = roll;
        mFaceRect.set(left, top, right, bottom);
        if (faceParamCallback != null) {
            faceParamCallback.onFaceParam(curFaceNum, left, top, right, bottom, pitch, yaw, roll);
        }
    }

    /**
     * camera和录制方法
     */
    public void startCameraPreview() {
        // Like the other camera methods below, this does nothing unless the scheduler was built in
        // CAMERA_AND_RECORD mode.
        if (detectDataFromCamera == null) return;
        detectDataFromCamera.startCameraPreview();
    }

    public void stopCameraPreview() {
        if (detectDataFromCamera == null) return;
        detectDataFromCamera.stopCameraPreview();
    }

    public void updateSurface(Object surface, int cameraID, int imageRotation) {
        if (detectDataFromCamera == null) return;
        detectDataFromCamera.updateSurface(surface, cameraID, imageRotation);
    }

    public void destroySurface() {
        if (detectDataFromCamera == null) return;
        detectDataFromCamera.destroySurface();
    }

    public void stopDetectRecorder() {
        if (detectDataFromCamera == null) return;
        detectDataFromCamera.stopDetectRecorder();
    }

    /**
     * The same instance is given to every frame source in the constructor.
     */
    private IDetectDataCallback detectDataCallback = new IDetectDataCallback() {

        @Override
        public void onDetectData(ByteBuffer detectBuffer, int imgWidth, int imgHeight, int imgStride, int imgRotation) {

            // Each business type maps to a set of model ids plus a trailing integer, both passed
            // to the manager. Types with no branch here, such as NONE or SAME_FACE_FROM_IMAGE, run
            // no detection but still report detectMap.
            if (mBusinessDetectType == BusinessDetectType.DETECT_TYPE_FACE_POINT_BY_IMAGE) {
                detectManager.processImageToDetect(detectBuffer, imgWidth, imgHeight,
                        imgStride, imgRotation, new int[]{1005}, 1);

            } else if (mBusinessDetectType == BusinessDetectType.DETECT_TYPE_FACE_GENDER) {
                detectManager.processImageToDetect(detectBuffer, imgWidth, imgHeight,
                        imgStride, imgRotation, new int[]{1002}, 1);

            } else if (mBusinessDetectType == BusinessDetectType.DETECT_TYPE_FACE_VERIFY_BASE_IMAGE) {
                detectManager.processImageToDetect(detectBuffer, imgWidth, imgHeight,
                        imgStride, imgRotation, new int[]{1005, 1003}, 2);

            } else if (mBusinessDetectType == BusinessDetectType.DETECT_TYPE_FACE_VERIFY) {
                detectManager.processImageToDetect(detectBuffer, imgWidth, imgHeight,
                        imgStride, imgRotation, new int[]{1001, 1002, 1003}, 4);

            } else if (mBusinessDetectType == BusinessDetectType.DETECT_TYPE_FACE_VERIFY_BY_IMAGE) {
                detectManager.processImageToDetect(detectBuffer, imgWidth, imgHeight,
                        imgStride, imgRotation, new int[]{1005, 1003}, 3);
            }
            // Reports after every frame. Because entries persist, the caller receives each stored
            // entry again on each frame.
            processDetectCallback();
        }

        @Override
        public void onDetectDataStop() {
            // Without a detector callback the map is neither completed nor reported.
            if (detectorCallback == null) return;
            processDetectMapBeforeStop();
            detectorCallback.onActionDetectFinish(detectMap);
        }

        @Override
        public void onDetectDataRelease() {
            // Releases the manager and closes the log when a source signals release.
            if (detectManager != null) detectManager.release();
            logWrite("onDetectDataRelease");
            closeLog();
        }
    };

    private void processDetectCallback() {
        // Defaults are filled before reporting. Under DETECT_TYPE_FACE_VERIFY, keys 2 and 3 are
        // therefore always present, and under DETECT_TYPE_FACE_VERIFY_BY_IMAGE, key 3 is.
        if (detectorCallback == null) return;
        processBusinessDetect();
        for (int detectType : detectMap.keySet()) {
            logWrite(String.format("onActionDetect ---> detectType = %d, action = %d", detectType, detectMap.get(detectType)));
            detectorCallback.onActionDetect(detectType, detectMap.get(detectType));
        }
    }

    private void processDetectMapBeforeStop() {
        processBusinessDetect();
        // A map that is still empty gets the entry -1 to -1, so onActionDetectFinish never
        // receives an empty map.
        if (detectMap.size() == 0) {
            detectMap.put(-1, -1);
        }
        if (enableLog) {
            for (int detectType : detectMap.keySet()) {
                logWrite(String.format("onActionDetectFinish ---> detectType = %d, action = %d", detectType, detectMap.get(detectType)));
            }
        }
    }

    /**
     * 补全未检测到的结果的默认值
     */
    private void processBusinessDetect() {
        // Only missing keys get defaults, so detected actions are kept. Under
        // DETECT_TYPE_FACE_VERIFY, a map holding only {3: 1} becomes {3: 1, 2: 2}. Other types are
        // left untouched.
        switch (mBusinessDetectType) {
            case BusinessDetectType.DETECT_TYPE_FACE_VERIFY: {
                if (!detectMap.containsKey(2)) {
                    detectMap.put(2, 2);
                }
                if (!detectMap.containsKey(3)) {
                    detectMap.put(3, 3004);
                }
                break;
            }
            case BusinessDetectType.DETECT_TYPE_FACE_VERIFY_BY_IMAGE: {
                if (!detectMap.containsKey(3)) {
                    detectMap.put(3, 3004);
                }
                break;
            }
        }
    }

    /**
     * Turning logging on makes the next logWrite open the file.
     */
    public void enableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public void detectLogWrite(String content) {
        logWrite(content);
    }

    /**
     * Each line is the current date, a tab and the content.
     */
    private void logWrite(String content) {
        if (!enableLog) return;
        // The first write creates detector_log.txt in the cache directory and writes the version
        // line first. FileOutputStream without append truncates any earlier file.
        if (logFileOutputStream == null) {
            try {
                String logFilePath = String.format("%s/%s", APP.INSTANCE.getContext().getCacheDir(), logFileName);
                logFileOutputStream = new FileOutputStream(logFilePath);
                String log = String.format("%s\t%s\n", new Date(System.currentTimeMillis()), versionCode);
                logFileOutputStream.write(log.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure to open or write turns logging off, so later calls return at once
                // instead of retrying.
                enableLog = false;
                return;
            }
        }
        try {
            String log = String.format("%s\t%s\n", new Date(System.currentTimeMillis()), content);
            logFileOutputStream.write(log.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            enableLog = false;
        }
    }

    private void closeLog() {
        // With no stream opened, there is nothing to close.
        if (logFileOutputStream == null) return;
        try {
            logFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置模式
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ModeType {
        /**
         * Read only in the constructor and in release. SOURCE retention keeps these annotations
         * out of the compiled class.
         */
        int NORMAL = 0;
        int CAMERA_AND_RECORD = 1;
        int VIDEO_DECODE = 2;
    }

    /**
     * 设置检测
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BusinessDetectType {
        /**
         * Values 1 to 5 have branches in onDetectData, and 0 is the state before any detect method
         * runs.
         */
        int DETECT_TYPE_NONE = 0;
        int DETECT_TYPE_FACE_POINT_BY_IMAGE = 1;
        int DETECT_TYPE_FACE_GENDER = 2;
        int DETECT_TYPE_FACE_VERIFY_BASE_IMAGE = 3;
        int DETECT_TYPE_FACE_VERIFY = 4;
        int DETECT_TYPE_FACE_VERIFY_BY_IMAGE = 5;
        int DETECT_TYPE_SAME_FACE_FROM_IMAGE = 6;
    }
}
