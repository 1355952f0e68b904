/*
 * Builds the encoder for a live video stream by choosing one of four implementations from two
 * integer switches: MediaCodec or software, each with surface or YUV input. Before choosing, it
 * passes the requested width and height to the scheduler as its YUV output size.
 */
package com.jalbetec.video.encoder;

import com.jalbetec.log.AMSLog;
import com.jalbetec.utils.AMS;
import com.lorrenia.stvideosdk.core.STVideoLiveScheduler;

public class VideoEncoderFactory {
    private static final String TAG = "VideoEncoderFactory";

    /**
     * Only 0 is tested for each switch, so any other encoderType takes the software branch and any
     * other videoInputType takes the YUV branch. For example, encoderType 2 with videoInputType 1
     * yields the software YUV encoder. supportBFrame and supportCbr reach only the MediaCodec
     * encoders, and enableAsync reaches only the software ones.
     */
    public static LiveVideoEncoder create(STVideoLiveScheduler scheduler,
                                          int videoInputType,
                                          int videoWidth,
                                          int videoHeight,
                                          int frameRate,
                                          int bitRate,
                                          int keyFrameInterval,
                                          boolean supportBFrame,
                                          boolean supportCbr,
                                          int encoderType,
                                          boolean enableAsync) {
        // A null scheduler skips the output-size setup but is still handed to whichever encoder is
        // built.
        if (scheduler != null) {
            scheduler.setYUVOutputSize(videoWidth, videoHeight);
        }
        // The tracker line records both switch values for each encoder created, before the branch
        // is taken.
        AMSLog.tracker(TAG, "party", "create_VideoEncoderFactory", "encoder:" + encoderType + " liveEncodeType:" + videoInputType);
        // encoderType 0 selects MediaCodec, videoInputType 0 selects surface input
        if (encoderType == 0) {
            if (videoInputType == 0) {
                return new MediaCodecVideoSurfaceEncoder(scheduler, videoWidth, videoHeight, frameRate, bitRate, keyFrameInterval, supportBFrame, supportCbr);
            } else {
                return new MediaCodecVideoYuvEncoder(scheduler, videoWidth, videoHeight, frameRate, bitRate, keyFrameInterval, supportBFrame, supportCbr);
            }
        } else {
            if (videoInputType == 0) {
                return AMS.CreateSoftwareVideoSurfaceEncoder(scheduler, videoWidth, videoHeight, frameRate, bitRate, keyFrameInterval, enableAsync);
            } else {
                return AMS.CreateSoftwareVideoYuvEncoder(scheduler, videoWidth, videoHeight, frameRate, bitRate, keyFrameInterval, enableAsync);
            }
        }
    }

}
