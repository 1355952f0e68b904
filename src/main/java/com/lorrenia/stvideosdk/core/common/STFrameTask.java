/*
 * One reusable slot for a camera frame as it moves through the FrameStatus stages. Each slot owns
 * its OpenGL frame buffer, its timestamps and the face-detection results for up to three faces.
 * Face data arrives as flat float arrays through setFaceRectArr, setFacePoints and setFaceAngle,
 * which copy the values into objects allocated in the constructor, so the same objects are reused
 * from frame to frame. getFaceData and getDetectImage return shared holders that are refilled in
 * place rather than copied. After rendering, returnRenderedFrameTask gives the slot back to its
 * controller, and release frees the frame buffer.
 */
package com.lorrenia.stvideosdk.core.common;

import android.graphics.Rect;

import com.lorrenia.stvideosdk.core.controller.STFrameTaskController;
import com.lorrenia.stvideosdk.core.face_detect.STDetectImage;
import com.lorrenia.stvideosdk.core.face_detect.STFaceData;
import com.lorrenia.stvideosdk.core.opengl.STFrameBuffer;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Description : 帧数据
 */
public class STFrameTask {

    /**
     * 帧数据状态
     */
    public enum FrameStatus {
        /**
         * 空闲，表示可以用来接收摄像头的帧数据
         */
        FREE,

        /**
         * 待人脸检测，表示已经接收到摄像头数据，接下来进行人脸检测
         */
        PENDING_DETECT,

        /**
         * 待渲染，表示已经完成了人脸检测，接下来等待渲染
         */
        PENDING_RENDER,

        /**
         * 渲染中，表示正在渲染
         */
        RENDING,

    }

    /**
     * 默认缓冲Frame数据队列大小
     */
    public static final int DEFAULT_FRAME_QUEUE_SIZE = 3;

    public static final int FRAME_QUEUE_SIZE_ONE = 1;

    /**
     * Sets the size of every face array. All three slots exist and are written on each valid
     * update, whatever value faceNum holds.
     */
    private final int MAX_FACE_NUM = 3;
    /**
     * Each face stores its key points as two floats per point, which makes 212 floats per face.
     */
    private final int MAX_FACE_POINTS_NUM = 106;

    /**
     * These holders are returned by getFaceData and getDetectImage and are refilled in place, so a
     * caller keeps seeing later updates made to this task.
     */
    private STFaceData mSTFaceData = new STFaceData();
    private STDetectImage mSTDetectImage = new STDetectImage();

    /**
     * A weak reference lets the controller be garbage collected while tasks still exist. Once it
     * is collected, returnRenderedFrameTask does nothing.
     */
    public final WeakReference<STFrameTaskController> frameTaskControllerWeakReference;

    public STFrameTask(STFrameTaskController stFrameTaskController) {
        frameTaskControllerWeakReference = new WeakReference<>(stFrameTaskController);

        //用来存放每一帧的帧数据的后端OpenGL缓存
        stFrameBuffer = new STFrameBuffer();

        // The arrays already exist here because field initializers run before the constructor
        // body. Filling every slot is required, since setFaceRect, setFaceAngle and
        // System.arraycopy write into these existing objects and would fail on null slots.
        for (int i = 0; i < MAX_FACE_NUM; i++) {
            faceRectArray[i] = new Rect();
            mSDKfacePointList.add(new float[MAX_FACE_POINTS_NUM * 2]);
            faceAngleArray[i] = new STFaceAngle();
        }
    }

    /**
     * 当前帧数据的状态，表示当前帧数据是free状态，还是接下来是检测人脸状态，还是准备配置件状态，还是正在渲染状态
     */
    public FrameStatus frameStatus;
    /****************************** 每一帧专属数据所需要写到源OES 和最终被渲染用的后端OpenGL缓存 ******************************/
    /**
     * 每一帧专属数据所需要写到源OES 和最终被渲染用的后端OpenGL缓存
     */
    public STFrameBuffer stFrameBuffer;

    /****************************** 每一帧的时间戳信息 ******************************/
    /**
     * 当前帧编码的时间戳
     */
    public long timestampMsOfEncode;

    /**
     * 当前帧渲染的时间戳
     */
    public long timestampMsOfPlay;

    /****************************** ST SDK人脸检测结果 ******************************/
    public int faceNum;
    public Rect[] faceRectArray = new Rect[MAX_FACE_NUM];
    public STFaceAngle[] faceAngleArray = new STFaceAngle[MAX_FACE_NUM];
    /**
     * Holds three float arrays of 212 floats each; the list index is the face index.
     */
    public List<float[]> mSDKfacePointList = new ArrayList<>();
    public int faceKeyPointsId;
    public List<float[]> detectFacePointList = null;

    /**
     * 渲染尺寸是否改变
     */
    public boolean isRenderSizeChanged;

    /****************************** 处理每一帧数据时的一些附加状态数据 ******************************/
    /**
     * 是否在录制
     */
    public boolean isRecording;

    /**
     * The input holds left, top, right and bottom for each face, four floats per face, so indexes
     * 4 to 7 fill face 1. A null input or one shorter than 12 floats is ignored, and the previous
     * rects stay in place.
     */
    public void setFaceRectArr(float[] faceRectArr) {
        if (faceRectArr != null && faceRectArr.length >= 4 * 3) {
            for (int i = 0; i < MAX_FACE_NUM; i++) {
                setFaceRect(
                        faceRectArray[i],
                        faceRectArr[i * 4],
                        faceRectArr[i * 4 + 1],
                        faceRectArr[i * 4 + 2],
                        faceRectArr[i * 4 + 3]);
            }
        }
    }

    public void setFacePoints(float[] facePointsArr) {
        // The input needs at least 636 floats (106 points × 2 × 3 faces). A shorter or null input
        // is ignored, and the previous points are kept.
        if (facePointsArr != null && facePointsArr.length >= MAX_FACE_POINTS_NUM * 2 * 3) {
            for (int i = 0; i < MAX_FACE_NUM; i++) {
                // Face i's block starts at i × 212, so face 2 copies floats 424 to 635 of the
                // input.
                System.arraycopy(facePointsArr, i * MAX_FACE_POINTS_NUM * 2, mSDKfacePointList.get(i), 0, MAX_FACE_POINTS_NUM * 2);
            }
        }
    }

    public void setFaceRect(Rect faceRect, float left, float top, float right, float bottom) {
        // The frame size is read from stFrameBuffer, so the buffer must have its final width and
        // height before the face rects are set.
        final int bitmapWidth = getWidth();
        final int bitmapHeight = getHeight();

        // 归一化坐标换算为像素坐标，并限制在画面范围内
        final int faceLeft = Math.round(left * bitmapWidth);
        final int faceRight = Math.round(right * bitmapWidth);
        final int faceTop = Math.round(top * bitmapHeight);
        final int faceBottom = Math.round(bottom * bitmapHeight);

        // Only left and top are clamped at 0, and only right and bottom at the frame size. For
        // example, on a 720×1280 frame a left of -0.05 gives -36 and becomes 0, and a right of 1.1
        // gives 792 and becomes 720.
        faceRect.set(faceLeft < 0 ? 0 : faceLeft,
                faceTop < 0 ? 0 : faceTop,
                faceRight > bitmapWidth ? bitmapWidth : faceRight,
                faceBottom > bitmapHeight ? bitmapHeight : faceBottom);
    }

    /**
     * Takes three floats per face in pitch, yaw, roll order and needs at least 9 values; with
     * fewer, or with null, the angles are left unchanged.
     */
    public void setFaceAngle(float[] faceAngleArr) {
        if (faceAngleArr != null && faceAngleArr.length >= MAX_FACE_NUM * 3) {
            for (int i = 0; i < MAX_FACE_NUM; i++) {
                faceAngleArray[i].pitch = faceAngleArr[i * 3];
                faceAngleArray[i].yaw = faceAngleArr[i * 3 + 1];
                faceAngleArray[i].roll = faceAngleArr[i * 3 + 2];
            }
        }
    }

    public void updateDetectImage(ByteBuffer imageData, int faceImageWidth, int faceImageHeight) {
        // Stores the caller's buffer reference without copying it, so later changes to that buffer
        // show through getDetectImage.
        mSTDetectImage.data = imageData;
        mSTDetectImage.width = faceImageWidth;
        mSTDetectImage.height = faceImageHeight;
    }

    /**
     * Copies faceNum into the shared holder and points it at this task's own arrays, so the
     * returned object reflects every later face update to this slot.
     */
    public STFaceData getFaceData() {

        mSTFaceData.faceNum = faceNum;
        mSTFaceData.faceRectArray = faceRectArray;
        mSTFaceData.faceAngleArray = faceAngleArray;
        mSTFaceData.facePoints = mSDKfacePointList;

        return mSTFaceData;
    }

    public STDetectImage getDetectImage() {
        return mSTDetectImage;
    }

    public void release() {

        // -1 marks that no key-points id is held. The face arrays and holders stay allocated, and
        // only the OpenGL buffer is freed.
        faceKeyPointsId = -1;

        //释放依附于当前帧task的属于该STFrameTask的后端OpenGL缓存
        stFrameBuffer.releaseFrameBuffer(true);
    }

    public int getOutputTextureId() {
        return stFrameBuffer.mOutputTextureId;
    }

    /**
     * The width and height come from the frame buffer, and setFaceRect uses them to turn face
     * boxes into pixel coordinates.
     */
    public int getWidth() {
        return stFrameBuffer.mWidth;
    }

    public int getHeight() {
        return stFrameBuffer.mHeight;
    }

    /**
     * Gives this task back to its controller through returnRenderTask, provided the controller has
     * not been collected.
     */
    public void returnRenderedFrameTask() {
        if (frameTaskControllerWeakReference != null) {
            STFrameTaskController stFrameTaskController = frameTaskControllerWeakReference.get();
            if (stFrameTaskController != null)
                stFrameTaskController.returnRenderTask(STFrameTask.this);
        }
    }

}
