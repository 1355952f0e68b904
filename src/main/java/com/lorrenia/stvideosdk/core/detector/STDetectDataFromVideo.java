/*
 * Decodes a material video frame by frame on an STGLScheduler and hands each frame's pixels to an
 * IDetectDataCallback for detection. The public start, stop and release methods only post
 * messages; handleRenderMsg in the scheduler callback dispatches them, so all decoder, texture and
 * reader work happens in the handlers. Init builds a texture and an STVideoDecodeServer, then each
 * frame message renders one frame, reads it back and posts the next, a loop that ends when the
 * position counter reaches the material's endTime or a stop message lands. curStatus moves from
 * NONE or FINISH to START, then STOP, then FINISH, where onDetectDataStop fires.
 */
package com.lorrenia.stvideosdk.core.detector;

import android.content.Context;

import com.lorrenia.stvideosdk.core.STGLScheduler;
import com.lorrenia.stvideosdk.core.STVideoDecodeServer;
import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.common.VideoTemplateInfo;
import com.lorrenia.stvideosdk.core.engine.IGLSchedulerCallback;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.GlUtil;
import com.lorrenia.stvideosdk.core.opengl.STGLImageReader;
import com.lorrenia.stvideosdk.core.opengl.TextureDrawer;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.nio.ByteBuffer;

/**
 * 从视频中解析检测数据
 */

public class STDetectDataFromVideo {
    /**
     * Passed unchanged as the image format argument of every onDetectData call.
     */
    private static final int DETECT_IMAGE_COLOR_FORMAT = 0x05;
    //视频解码消息
    private static final int MSG_VIDEO_DECODE_FRAME_INIT = 1001;
    private static final int MSG_VIDEO_DECODE_FRAME = 1003;
    private static final int MSG_VIDEO_DECODE_FRAME_FINISH = 1004;
    //视频解码用GL调度管理器
    private STGLScheduler mVideoDecoderGLScheduler;
    private STGLImageReader mVideoDecodeImageReader;//视频解码输出数据读取
    private TextureDrawer mVideoDecodeSurfaceDrawer;
    private STVideoDecodeServer videoDecodeServer;
    private int videoTextureId;
    private int videoWidth;
    private int videoHeight;

    private final int STATUS_NONE = 0;
    private final int STATUS_START = 1;
    private final int STATUS_STOP = 2;
    private final int STATUS_FINISH = 3;
    /**
     * Written both by the public methods and by the message handlers; volatile makes each write
     * visible to the other side if they run on different threads.
     */
    private volatile int curStatus = STATUS_NONE;

    private VideoTemplateInfo.MaterialInfo materialInfo;
    /**
     * Step added to the decode position after each frame; a positive startFrameTime replaces it,
     * and otherwise the value from an earlier run is kept.
     */
    private long videoDetectFrameTime = 30L;//默认30ms
    private long curVideoDetectFrameTime;
    /**
     * Overwritten with materialInfo.endTime on every init, so the frame loop compares against
     * endTime rather than this 30 s default.
     */
    private long maxFaceVerifyTime = 30 * 1000L;//默认30s

    private final int VIDEO_DECODE_STOP = 3001;
    private final int VIDEO_DECODE_RELEASE = 3002;
    private IDetectDataCallback detectDataCallback;

    public STDetectDataFromVideo(Context context, IDetectDataCallback detectDataCallback) {
        mVideoDecoderGLScheduler = new STGLScheduler(context);
        mVideoDecoderGLScheduler.setSchedulerCallback(videoDecoderSchedulerCallback);
        this.detectDataCallback = detectDataCallback;
    }

    private IGLSchedulerCallback videoDecoderSchedulerCallback = new IGLSchedulerCallback() {
        @Override
        public void onSurfaceUpdate(Object surface_texture, int width, int height) {
        }

        @Override
        public void onSurfaceDestroyed() {
        }

        @Override
        public boolean handleRenderMsg(STMessage msg) {
            if (msg.msgWhat == MSG_VIDEO_DECODE_FRAME) {//视频解码一帧数据
                return onVideoDecodeFrameMsg(msg);
            } else if (msg.msgWhat == MSG_VIDEO_DECODE_FRAME_FINISH) {
                return onVideoDecodeFrameFinishMsg(msg);
            } else if (msg.msgWhat == MSG_VIDEO_DECODE_FRAME_INIT) {
                return onVideoDecodeFrameInitMsg(msg);
            } else if (msg.msgWhat == VIDEO_DECODE_STOP) {
                return onStopVideoDecodeMsg(msg);
            } else if (msg.msgWhat == VIDEO_DECODE_RELEASE) {
                return onVideoDecodeFrameRelease(msg);
            }
            // Unknown message codes are reported as handled without any action.
            return handleOtherMessage(msg);
        }

        protected boolean handleOtherMessage(STMessage msg) {
            return true;
        }
    };

    /**
     * 开始人脸检测
     */
    public void startVideoDecode(int videoWidth, int videoHeight, VideoTemplateInfo.MaterialInfo videoMaterialInfo, long startFrameTime) {
        // Ignored while a run is START or STOP, so a second start before the finish handler runs
        // does nothing.
        if (curStatus == STATUS_NONE || curStatus == STATUS_FINISH) {
            Logger.e("----->startVideoDecode");
            curStatus = STATUS_START;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            materialInfo = videoMaterialInfo;
            // Despite its name, startFrameTime sets the per-frame step: 40 places frames at 0, 40,
            // 80 and so on. A value of 0 or less keeps the current step.
            if (startFrameTime > 0) {
                videoDetectFrameTime = startFrameTime;
            }//使用默认值
            if (mVideoDecoderGLScheduler != null) {
                // Only the init message is posted here; its handler starts the frame loop once the
                // decoder exists.
                mVideoDecoderGLScheduler.postRenderMsg(new STMessage(MSG_VIDEO_DECODE_FRAME_INIT));
            }
        }
    }

    public boolean videoDecodeWorking() {
        return curStatus == STATUS_START || curStatus == STATUS_STOP;
    }

    /**
     * 停止视频解析
     */
    public void stopVideoDecode() {
        // Skipped when already STOP, since the frame loop posts its own finish message in that
        // state. Stop is posted before finish because the finish handler only acts when curStatus
        // is STOP.
        if (mVideoDecoderGLScheduler != null && curStatus != STATUS_STOP) {
            //停止视频解码
            mVideoDecoderGLScheduler.postRenderMsg(new STMessage(VIDEO_DECODE_STOP));
            //进入finish流程
            mVideoDecoderGLScheduler.postRenderMsg(new STMessage(MSG_VIDEO_DECODE_FRAME_FINISH));
        }
    }

    /**
     * 释放人脸检测资源
     */
    public void release() {
        if (mVideoDecoderGLScheduler != null) {
            // Posting stop first lets the finish handler release the decoder and send
            // onDetectDataStop before the release message tears everything down.
            stopVideoDecode();
            mVideoDecoderGLScheduler.postRenderMsg(new STMessage(VIDEO_DECODE_RELEASE));
        }
    }

    /**
     * 视频解码初始化
     */
    private boolean onVideoDecodeFrameInitMsg(STMessage msg) {
        Logger.e("----->onVideoDecodeFrameInitMsg");
        // Requires startVideoDecode to have set materialInfo.
        maxFaceVerifyTime = materialInfo.endTime;
        curVideoDetectFrameTime = 0L;
        // The reader and drawer are created once and reused across runs. The texture is recreated
        // on every init so it matches the current width and height.
        if (mVideoDecodeImageReader == null) {//第一次
            mVideoDecodeImageReader = new STGLImageReader();
            mVideoDecodeSurfaceDrawer = new TextureDrawer();
            mVideoDecodeSurfaceDrawer.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);
        } else {
            GlUtil.releaseTexture(videoTextureId);
        }
        videoTextureId = GlUtil.create2DTexture(videoWidth, videoHeight);
        //重新解码数据
        if (videoDecodeServer != null) {
            // A server left from an earlier run that never finished is released before it is
            // replaced.
            videoDecodeServer.release();
        }
        // Each init builds a new server on the new texture, so decoding restarts from time 0.
        videoDecodeServer = new STVideoDecodeServer();
        videoDecodeServer.init(videoTextureId, materialInfo);
        videoDecodeServer.start();
        // The first frame message starts the self-reposting loop in onVideoDecodeFrameMsg.
        mVideoDecoderGLScheduler.postRenderMsg(new STMessage(MSG_VIDEO_DECODE_FRAME));//开始解码
        return true;
    }

    /**
     * 视频解码一帧数据
     */
    private boolean onVideoDecodeFrameMsg(STMessage msg) {
        // A frame message handled after stop, finish or release returns without reposting, which
        // ends the loop.
        if (curStatus != STATUS_START || videoDecodeServer == null) {
            return true;
        }
        if (videoDecodeServer != null) {
            videoDecodeServer.updateFrame(curVideoDetectFrameTime);
        }
        // The position advances before the limit check, so the frame at the limit is read but not
        // delivered. With a step of 30 and endTime 90, frames at 0 and 30 reach the callback,
        // while the one at 60 raises the counter to 90 and switches to STOP.
        curVideoDetectFrameTime += videoDetectFrameTime;
        ByteBuffer buffer = mVideoDecodeImageReader.readData(mVideoDecodeSurfaceDrawer, videoTextureId, videoWidth, videoHeight, true);
        if (detectDataCallback != null) {
            // The limit is only checked when a callback is set.
            if (curVideoDetectFrameTime >= maxFaceVerifyTime) {//页面登记最大视频长度
                curStatus = STATUS_STOP;//更新状态为停止
            } else {
                detectDataCallback.onDetectData(buffer, videoWidth, videoHeight, DETECT_IMAGE_COLOR_FORMAT, 0);
            }
        }
        // STOP here can come from the limit above or from a stop message handled between frames;
        // either way the loop ends with one finish message.
        if (curStatus == STATUS_STOP) {//直接进入FINISH流程
            mVideoDecoderGLScheduler.postRenderMsg(new STMessage(MSG_VIDEO_DECODE_FRAME_FINISH));
        } else {
            mVideoDecoderGLScheduler.postRenderMsg(new STMessage(MSG_VIDEO_DECODE_FRAME));
        }
        return true;
    }

    private boolean onStopVideoDecodeMsg(STMessage msg) {
        curStatus = STATUS_STOP;
        return true;
    }

    /**
     * 视频解析结束
     */
    private boolean onVideoDecodeFrameFinishMsg(STMessage msg) {
        Logger.e("----->onVideoDecodeFrameFinishMsg start");
        // A duplicate finish message finds FINISH and does nothing. FINISH lets startVideoDecode
        // begin again, reusing the reader and drawer.
        if (curStatus == STATUS_STOP) {
            curStatus = STATUS_FINISH;
            if (videoDecodeServer != null) {
                videoDecodeServer.release();
                videoDecodeServer = null;
            }
            if (detectDataCallback != null) {
                detectDataCallback.onDetectDataStop();
            }
        }
        Logger.e("----->onVideoDecodeFrameFinishMsg end");
        return true;
    }

    private boolean onVideoDecodeFrameRelease(STMessage msg) {
        if (mVideoDecoderGLScheduler != null) {
            // Clearing the callback detaches these handlers from the scheduler before it is
            // released.
            mVideoDecoderGLScheduler.setSchedulerCallback(null);
            mVideoDecoderGLScheduler.release();
        }
        if (mVideoDecodeImageReader != null) {
            mVideoDecodeImageReader.release();
        }
        if (mVideoDecodeSurfaceDrawer != null) {
            mVideoDecodeSurfaceDrawer.release();
        }
        if (videoDecodeServer != null) {
            videoDecodeServer.release();
            videoDecodeServer = null;
        }
        GlUtil.releaseTexture(videoTextureId);
        if (detectDataCallback != null) {
            detectDataCallback.onDetectDataRelease();
        }
        return true;
    }
}
