/*
 * Wraps one android.hardware.Camera for video preview. configCamera releases any camera already
 * held, opens the requested id and calls setUpCamera. That applies NV21, a preview size chosen by
 * CameraUtils.getBestMatchPreviewSize from the STSize values for mVideoRatio, an fps range near 30
 * where the device allows it, continuous video focus, torch off and the display orientation. It
 * then returns these settings as a CameraConfigInfo. setPreviewTexture, autoFocus, exposure and
 * the flashlight methods act on the camera that setup left open, and releaseCamera detaches
 * callbacks and frees it. Failures reach callers as STCameraException with code 1002, 1003 or
 * 1004.
 */
package com.lorrenia.stvideosdk.core.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import com.lorrenia.stvideosdk.core.common.STSize;
import com.lorrenia.stvideosdk.core.exception.STCameraException;
import com.lorrenia.stvideosdk.core.opengl.ClzPreviewTexture;
import com.lorrenia.stvideosdk.core.utils.DevicesUtils;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.lang.reflect.Field;
import java.util.List;

public class VideoCamera {

    private static final String TAG = "VideoCamera";

    /**
     * Display rotation in degrees from the last setup; at 90 or 270 the preview getters swap width
     * and height.
     */
    private int degree;

    /**
     * Preview size in sensor orientation, before rotation. After setParameters it is overwritten
     * with the size the camera reports back.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * Key given to STSize.getExpectCameraSize and getDefaultCameraSize to get the wanted sizes;
     * configCamera(int, int) replaces it before setup.
     */
    private int mVideoRatio;
    private Camera mCamera;
    /**
     * Set only after a torch or off setParameters call succeeds, and cleared when the camera is
     * released, so it is false whenever no camera is held.
     */
    private boolean mIsFlashlightOn = false;

    /**
     * Attached to each camera opened by setUpCamera, so it must be set before configCamera; a
     * camera that is already open does not receive a later value.
     */
    private Camera.ErrorCallback mCameraErrorCallbcak;

    private static final int DEFAULT_VIDEO_HEIGHT = 480;
    private static final int DEFAULT_VIDEO_WIDTH = 640;
    private static final int DEFAULT_FPS = 30;

    public VideoCamera() {
        this(203);
    }

    public VideoCamera(int videoRatio) {
        this.mVideoRatio = videoRatio;
    }

    public void setCameraErrorCallbcak(Camera.ErrorCallback cameraErrorCallbcak) {
        mCameraErrorCallbcak = cameraErrorCallbcak;
    }

    public CameraConfigInfo configCamera(int targetCameraId) throws STCameraException {
        return configCamera(targetCameraId, mVideoRatio);
    }

    /**
     * 切换镜头
     *
     * @param targetCameraId target camera
     * @return CameraConfigInfo
     */
    public CameraConfigInfo configCamera(int targetCameraId, int videoRatio)
            throws STCameraException {
        // Any camera still held is released first, so an id can be reopened without Camera.open
        // failing because the camera is in use.
        if (mCamera != null) {
            releaseCamera();
        }

        // An id at or beyond the camera count is replaced by the value of CAMERA_FACING_BACK (0),
        // used here as a camera id; for example, asking for id 1 on a one-camera device opens id
        // 0.
        targetCameraId =
                targetCameraId < getNumberOfCameras() ? targetCameraId : Camera.CameraInfo.CAMERA_FACING_BACK;

        CameraConfigInfo configInfo;

        mVideoRatio = videoRatio;

        configInfo = setUpCamera(targetCameraId);

        return configInfo;
    }

    /**
     * Must follow configCamera. With no camera open, the call fails inside the try and surfaces as
     * STCameraException 1004, as any failure of setPreviewTexture or startPreview does.
     */
    public void setPreviewTexture(ClzPreviewTexture previewTexture) throws STCameraException {
        try {
            mCamera.setPreviewTexture(previewTexture.getSurfaceTexture());
            mCamera.startPreview();
        } catch (Exception e) {
            throw new STCameraException(1004,
                    "mCamera setPreviewTexture failed", e);
        }
    }

    /**
     * Should be called when you receive a touch screen or other events
     * to enable auto focus
     */
    public void autoFocus() throws STCameraException {
        // A null callback means no completion notice; with no camera open the method does nothing.
        if (mCamera != null) {
            try {
                mCamera.autoFocus(null);
            } catch (Exception e) {
                throw new STCameraException(1004,
                        "Camera auto focus failed!", e);
            }
        }
    }

    /**
     * Switch the flash on when the closed
     * Closed when the switch opened
     *
     * @throws STCameraException camera config error
     */
    public void toggleFlashlight() throws STCameraException {
        // The flip follows mIsFlashlightOn, not the camera's actual flash mode. With no camera
        // open, the back camera is opened and configured through setUpCamera directly, without the
        // release and id checks of configCamera.
        if (mCamera == null) {
            //相机未配置时先配置后置相机
            setUpCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        if (mIsFlashlightOn) {
            closeFlashlight();
        } else {
            openFlashlight();
        }
    }

    /**
     * 开启关闭闪光灯
     *
     * @param isOn 期望闪光灯状态
     */
    public void toggleFlashlight(boolean isOn) throws STCameraException {
        // Unlike the no-argument version, this sets the requested state directly, so calling it
        // twice with true keeps the torch on.
        if (mCamera == null) {
            //相机未配置时先配置后置相机
            setUpCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        if (isOn) {
            openFlashlight();
        } else {
            closeFlashlight();
        }
    }

    /**
     * Open the flash lamp
     */
    public void openFlashlight() throws STCameraException {
        // With no camera open, the null dereference is caught here and rethrown as
        // STCameraException 1004, and mIsFlashlightOn keeps its old value.
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);

            mIsFlashlightOn = true;
        } catch (Exception e) {
            throw new STCameraException(1004,
                    "Open flash light failed!", e);
        }
    }

    /**
     * Off the flash light
     */
    public void closeFlashlight() throws STCameraException {
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);

            mIsFlashlightOn = false;
        } catch (Exception e) {
            throw new STCameraException(1004,
                    "Close flash light failed!", e);
        }
    }

    public boolean isFlashlightOn() {
        return mIsFlashlightOn;
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Callbacks are cleared and the camera is released in separate try blocks, so a failure while
     * detaching callbacks still lets release run. mCamera is nulled only after release returns
     * normally.
     */
    public void releaseCamera() {
        try {
            if (mCamera != null) {
                mCamera.setErrorCallback(null);
                mCamera.setPreviewCallback(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
                mIsFlashlightOn = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取旋转后的图片宽度
     *
     * @return int
     */
    public int getPreviewWidth() {
        // Width and height swap at 90 and 270 degrees so callers get the displayed size: a 640x480
        // preview on a 90-degree camera reports 480 wide and 640 high.
        if (degree == 90 || degree == 270) {
            return previewHeight;
        } else {
            return previewWidth;
        }
    }

    /**
     * 获取旋转后的图片高度
     *
     * @return int
     */
    public int getPreviewHeight() {
        if (degree == 90 || degree == 270) {
            return previewWidth;
        } else {
            return previewHeight;
        }
    }

    /**
     * setUpCamera
     *
     * @param targetCameraId Target camera id, The CameraInfo.CAMERA_FACING_BACK or
     *                       CameraInfo.CAMERA_FACING_FRONT
     */
    private CameraConfigInfo setUpCamera(int targetCameraId) throws STCameraException {
        // Opening and the permission check come first. Format and preview size then go out in one
        // setParameters call whose failure aborts setup. Fps, focus and flash each have their own
        // try, so a device that rejects one of them only logs it.
        try {
            try {
                mCamera = getCameraInstance(targetCameraId);
                //相机状态检测回调
                if (mCamera != null && mCameraErrorCallbcak != null) {
                    mCamera.setErrorCallback(mCameraErrorCallbcak);
                }
                Log.i(TAG, "getCameraInstance success...id = " + targetCameraId);
            } catch (STCameraException e) {
                throw e;
            }
            // Permission is checked only after opening, because hasPermission reads it from the
            // opened Camera object.
            if (!hasPermission()) {
                throw new STCameraException(1002,
                        "There is not camera permission!");
            }
            Camera.Parameters params = mCamera.getParameters();

            List<Integer> previewFormats = params.getSupportedPreviewFormats();
            if (previewFormats.contains(ImageFormat.NV21)) {
                //设置预览视频格式
                params.setPreviewFormat(ImageFormat.NV21);
            } else {
                throw new STCameraException(1004,
                        "Set ImageFormat error!");
            }

            // The expected size bounds the preview area, while the default size fixes the aspect
            // ratio and minimum area in getBestMatchPreviewSize. Null comes back only for a
            // non-positive expected size or a missing size list, and then 640x480 is used.
            STSize sourceSize = STSize.getExpectCameraSize(mVideoRatio);
            STSize defaultSize = STSize.getDefaultCameraSize(mVideoRatio);
            CameraUtils.Size suitableSize =
                    CameraUtils.getBestMatchPreviewSize(params, sourceSize.width, sourceSize.height,
                            defaultSize.width, defaultSize.height);

            if (suitableSize != null) {
                previewWidth = suitableSize.width;
                previewHeight = suitableSize.height;
            } else {
                previewWidth = DEFAULT_VIDEO_WIDTH;
                previewHeight = DEFAULT_VIDEO_HEIGHT;
            }

            params.setPreviewSize(previewWidth, previewHeight);

            try {
                mCamera.setParameters(params);
            } catch (Exception e) {
                throw new STCameraException(1004,
                        "Set camera parameters error!");
            }

            // Reading the parameters back keeps previewWidth and previewHeight equal to what the
            // camera applied, which may differ from what was requested. If reading fails, the
            // requested values stay.
            try {
                //读取实际生效的预览尺寸
                Camera.Parameters realParams = mCamera.getParameters();
                Camera.Size realPreviewSize = realParams.getPreviewSize();
                if (realPreviewSize != null) {
                    Logger.e("AlanTest:: realPreviewSize()--->>>size.width = "
                            + realPreviewSize.width + "--->>>size.height = " + realPreviewSize.height);
                    previewWidth = realPreviewSize.width;
                    previewHeight = realPreviewSize.height;
                }
            } catch (Exception e) {
                Logger.e(e);
            }

            // Skipped on devices for which DevicesUtils.isDisableSetPreviewFpsRange returns true.
            // The range is written into the same params object that already holds format and
            // preview size, so those values are sent again with it.
            if (!DevicesUtils.isDisableSetPreviewFpsRange()) {
                try {
                    int[] range = CameraUtils.getSuitablePreviewFps(DEFAULT_FPS,
                            params.getSupportedPreviewFpsRange());
                    if (range != null) {
                        Logger.d("AlanTest:: setUpCamera()--->> range[0] ="
                                + range[0]
                                + ", range[1] = "
                                + range[1]);
                        params.setPreviewFpsRange(range[0], range[1]);
                        mCamera.setParameters(params);
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
            }

            // Parameters are re-read from the camera here, so focus and flash start from its
            // current state rather than from the fps step's object.
            try {
                params = mCamera.getParameters();
                if (params.getSupportedFocusModes()
                        .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                mCamera.setParameters(params);
            } catch (Exception e) {
                Logger.e(e);
            }

            // Turning the flash off matches mIsFlashlightOn, which is false whenever setup runs
            // with no camera previously held.
            try {
                //close flash
                params = mCamera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(params);
            } catch (Exception e) {
                Logger.e(e);
            }

            // The orientation is computed from the sensor angle alone and applied with
            // setDisplayOrientation; the returned facing is 1 for front and 0 otherwise.
            degree = getCameraDisplayOrientation(targetCameraId);

            mCamera.setDisplayOrientation(degree);
            int facing = getCameraFacing(targetCameraId);
            return new CameraConfigInfo(degree, previewWidth, previewHeight, facing);
        } catch (Exception e) {
            // An STCameraException passes through unchanged; any other exception is wrapped with
            // code 1004 and kept as the cause.
            if (e instanceof STCameraException) {
                throw (STCameraException) e;
            }
            throw new STCameraException(1004,
                    "Config camera parameters error!", e);
        }
    }

    /**
     * With no camera open this does nothing; a failing getParameters propagates, while a rejected
     * setParameters is only printed.
     */
    public void setCameraExposure(int exposure) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setExposureCompensation(exposure);
            try {
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * It may happen that dangerous requests for permission are not approved
     */
    private boolean hasPermission() {
        boolean bHasPermission = true;
        if (mCamera == null) {
            return false;
        }
        try {
            // Reads the camera object's private mHasPermission field by reflection. If the field
            // is missing or cannot be read, permission is assumed. False comes back only when no
            // camera is open or the field itself says false.
            Field field = mCamera.getClass().getDeclaredField("mHasPermission");
            if (null != field) {
                field.setAccessible(true);
                bHasPermission = ((Boolean) field.get(mCamera)).booleanValue();
            }
        } catch (Exception e) {
            bHasPermission = true;
        }
        return bHasPermission;
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    private Camera getCameraInstance(int id) throws STCameraException {
        Camera c = null;

        Log.i("problem", "getCameraInstance id is" + id);

        try {
            // Any failure of Camera.open becomes STCameraException 1003. The message names the
            // front camera when the id equals CAMERA_FACING_FRONT (1) and the back camera for
            // every other id.
            c = Camera.open(id); // attempt to get a Camera instance
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder("Open the ");
            sb.append(id == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front camera "
                    : "back camera ");
            sb.append("failed!");
            throw new STCameraException(1003, sb.toString(), e);
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    private static int getCameraFacing(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 1 : 0);
    }

    private static int getCameraDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result = 0;
        // Front cameras are mirrored, so their sensor angle is inverted: a front sensor at 270
        // gives 90, while a back sensor at 90 stays 90. Adding 360 first keeps the modulus
        // non-negative.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + 360) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation + 360) % 360;
        }
        return result;
    }
}
