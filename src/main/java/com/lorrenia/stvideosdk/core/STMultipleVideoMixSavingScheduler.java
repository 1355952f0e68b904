/*
 * Mixes several videos into one encoded video file by rendering each frame on a GL scheduler
 * thread into a video encoder's input surface. startProcess prepares the mix filter and processor
 * and queues message 1001. Handling 1001 builds the renderer and encoder and hands the encoder
 * surface to the scheduler. onSurfaceUpdate then starts recording and queues the first frame
 * message, 1005. Each 1005 renders one frame, and the post-render listener drains the encoder and
 * queues the next frame. Once a frame time passes the duration, message 1004 releases everything
 * and reports success, cancel or error to the listener.
 */
package com.lorrenia.stvideosdk.core;

import android.content.Context;
import android.opengl.GLES20;

import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.common.STMultipleVideoMixSavingInfo;
import com.lorrenia.stvideosdk.core.encoder.VideoRecordEncoder;
import com.lorrenia.stvideosdk.core.engine.IGLSchedulerCallback;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.filter.IFilterArgChangeListener;
import com.lorrenia.stvideosdk.core.filter.MultipleVideoMixFilter;
import com.lorrenia.stvideosdk.core.jni.STTextureCallback;
import com.lorrenia.stvideosdk.core.media.IMediaProcessListener;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.GlUtil;
import com.lorrenia.stvideosdk.core.opengl.SurfaceRender;
import com.lorrenia.stvideosdk.core.processor.MultipleVideoMixProcessor;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class STMultipleVideoMixSavingScheduler
{
    /**
     * Finish reasons sent as msgArg1 of a 1004 message; toHandleFinish uses them to choose between
     * onFinish(false), onFinish(true) and onError.
     */
    private static final int MSG_ARG_FINISH_SUCCESS = 0;
    private static final int MSG_ARG_FINISH_BECAUSE_OF_CANCEL = 1;
    private static final int MSG_ARG_FINISH_BECAUSE_OF_ERROR = 2;

    private Context mContext;
    private STGLScheduler mGLScheduler;
    /**
     * Set when a run finishes and read by startProcess, which then rebuilds the scheduler, filter
     * and processor; volatile so that read sees the value written at finish.
     */
    private volatile boolean mGLSchedulerReleased = false;
    private VideoRecordEncoder mVideoEncoder;
    private SurfaceRender mSurfaceRender;
    private MultipleVideoMixProcessor mMultipleVideoMixProcessor;
    private STTextureCallback mTextureCallback = new STTextureCallback();
    private MultipleVideoMixFilter mMultipleVideoMixFilter;
    private IMediaProcessListener mOutProcessListener;

    private STMultipleVideoMixSavingInfo mMultipleVideoMixSavingInfo;

    /**
     * Counts frames queued so far in the current run; startProcess resets it to 0 and updateFrame
     * advances it after each 1005 message.
     */
    private int mCurFrameIndex = 0;
    private int mIntervalTimePerFrameMs; // 两帧的时间间隔，根据设置的帧率而定

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Output length in milliseconds; frames whose time is at or below it are rendered, and it is
     * also the divisor for progress.
     */
    private long mDuration = 0L;

    public STMultipleVideoMixSavingScheduler(Context context)
    {
        mContext = context;
        createGLScheduler();
    }

    private void createGLScheduler()
    {
        mGLScheduler = new STGLScheduler(mContext);
        mGLScheduler.setSchedulerCallback(schedulerCallback);
        mGLScheduler.setPostRenderListener(postRenderListener);
    }

    /**
     * Dispatches render messages by msgWhat: 1001 initializes, 1005 draws one frame, 1004 finishes
     * the run; only 1001 returns true.
     */
    private IGLSchedulerCallback schedulerCallback = new IGLSchedulerCallback()
    {
        @Override
        public void onSurfaceUpdate(Object surface, int width, int height)
        {
            Logger.e("onSurfaceUpdate()--->w = " + width + ", h = " + height);
            GLES20.glViewport(0, 0, width, height);
            GlUtil.clearColor();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            mSurfaceRender.updateViewSize(width, height);

            try
            {
                mVideoEncoder.startRecord(mMultipleVideoMixSavingInfo.getOutputVideoPath());
            }
            catch (IOException e)
            {
                mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_BECAUSE_OF_ERROR,
                        new STVideoException("New MediaMuxer Error!", e)));
            }

            updateFrame();
            mMultipleVideoMixProcessor.setStatus(1);
        }

        @Override
        public void onSurfaceDestroyed()
        {
            Logger.e("onSurfaceDestroyed()--->");
        }

        @Override
        public boolean handleRenderMsg(STMessage message)
        {
            if (message.msgWhat == 1001)
            {
                try
                {
                    toHandleInit();
                }
                catch (STVideoException e)
                {
                    mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_BECAUSE_OF_ERROR, e));
                }
                return true;
            }
            else if (message.msgWhat == 1005)
            {
                toHandleRenderFrame(message);
            }
            else if (message.msgWhat == 1004)
            {
                toHandleFinish(message);
            }
            return false;
        }
    };

    /**
     * After a 1005 frame is handled, drains the encoder output without signalling end of stream
     * and queues the next frame, so rendering advances one frame per drain until updateFrame
     * queues the finish.
     */
    private STGLScheduler.IPostRenderListener postRenderListener = new STGLScheduler.IPostRenderListener()
    {
        @Override
        public void onHandlePostRenderMsg(STMessage message)
        {
            if (message.msgWhat == 1005)
            {
                mVideoEncoder.drainEncoder(false);

                updateFrame();
            }
        }
    };

    /**
     * Forwards filter enable and argument changes to the mix processor through a weak reference,
     * so it does not keep the processor alive; a change that arrives after the processor is
     * collected is dropped.
     */
    private static class MultipleVideoMixFilterArgChangeListener implements IFilterArgChangeListener
    {
        private WeakReference<MultipleVideoMixProcessor> weakMultipleVideoMixProcessor;

        private MultipleVideoMixFilterArgChangeListener(MultipleVideoMixProcessor multipleVideoMixProcessor)
        {
            this.weakMultipleVideoMixProcessor = new WeakReference<>(multipleVideoMixProcessor);
        }

        @Override
        public void onFilterEnable(int filterId, boolean isEnable)
        {
            MultipleVideoMixProcessor filterProcessor = weakMultipleVideoMixProcessor.get();
            if(filterProcessor != null)
            {
                filterProcessor.setFilterEnable(filterId, isEnable);
            }
        }

        @Override
        public void onFilterArgChange(int filterId, int argId, String value)
        {
            MultipleVideoMixProcessor filterProcessor = weakMultipleVideoMixProcessor.get();
            if(filterProcessor != null)
            {
                filterProcessor.setFilterArgs(filterId, argId, value);
            }
        }
    }

    public void setProcessListener(IMediaProcessListener processListener)
    {
        mOutProcessListener = processListener;
    }

    /**
     * Rejects a null info or a null template info with STVideoException before any state changes;
     * everything after that only prepares state and queues the init message, and the work itself
     * runs on the scheduler thread.
     */
    public void startProcess(STMultipleVideoMixSavingInfo multipleVideoMixSavingInfo) throws STVideoException
    {
        if(multipleVideoMixSavingInfo == null)
        {
            throw new STVideoException("The multipleVideoMixSavingInfo could not be null!");
        }

        if(multipleVideoMixSavingInfo.getVideoTemplateInfo() == null)
        {
            throw new STVideoException("The video template info could not be null!");
        }

        // The filter and processor are created on the first call and again after a finished run
        // has released the processor. Other calls reuse them and only swap the template info.
        if(mMultipleVideoMixFilter == null || mGLSchedulerReleased)
        {
            mMultipleVideoMixFilter = new MultipleVideoMixFilter();

            mMultipleVideoMixProcessor = new MultipleVideoMixProcessor();
            mMultipleVideoMixProcessor.setImageTextureCallback(mTextureCallback);

            mMultipleVideoMixFilter.setFilterArgChangeListener(new MultipleVideoMixFilterArgChangeListener(mMultipleVideoMixProcessor));
        }

        multipleVideoMixSavingInfo.getVideoTemplateInfo().isSaveMode = true;

        mMultipleVideoMixFilter.updateVideoTemplateInfo(multipleVideoMixSavingInfo.getVideoTemplateInfo());

        mMultipleVideoMixSavingInfo = multipleVideoMixSavingInfo;

        // With a target frame rate of 30 this gives 1000 / 30 = 33.3, truncated to 33 ms per
        // frame.
        mIntervalTimePerFrameMs = (int) (1000.0F / mMultipleVideoMixSavingInfo.getTargetFrameRate());

        mDuration = mMultipleVideoMixSavingInfo.getDurationMs();

        mCurFrameIndex = 0;

        // A finished run has released the old scheduler and cleared its callbacks, so a new one is
        // created before the init message is posted.
        if(mGLSchedulerReleased)
        {
            createGLScheduler();
            mGLSchedulerReleased = false;
        }

        mGLScheduler.postRenderMsg(new STMessage(1001));
    }

    /**
     * Queues a finish message with the cancel reason; cleanup and the onFinish(true) report happen
     * when the scheduler handles it.
     */
    public void cancelProcess()
    {
        mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_BECAUSE_OF_CANCEL));
    }

    /**
     * Computes the next frame time from the frame index. With a 33 ms interval and a 100 ms
     * duration, frames at 0, 33, 66 and 99 ms are queued, and the index step giving 132 ms queues
     * the successful finish instead.
     */
    private void updateFrame()
    {
        long pts = mCurFrameIndex * mIntervalTimePerFrameMs;
        // 小于等于视频长度才继续处理
        if(pts <= mDuration)
        {
            pts = pts * 1000000;

            STMessage renderMsg = new STMessage(1005, (int) (pts >> 32), (int) pts, null);
            mGLScheduler.postRenderMsg(renderMsg);

            mCurFrameIndex ++;
        }
        else
        {
            mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_SUCCESS));
        }
    }

    /**
     * Runs on the scheduler for message 1001. It creates the renderer, initializes the processor,
     * then builds the encoder from the template's width and height and the requested bitrate.
     */
    private void toHandleInit() throws STVideoException
    {
        mSurfaceRender = new SurfaceRender();
        mSurfaceRender.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);

        mMultipleVideoMixProcessor.initialize();

        mVideoWidth = mMultipleVideoMixSavingInfo.getVideoTemplateInfo().templateInfo.width;
        mVideoHeight = mMultipleVideoMixSavingInfo.getVideoTemplateInfo().templateInfo.height;
        int videoBitrate = mMultipleVideoMixSavingInfo.getBitrate();
        Logger.e("handleRenderMsg()--->MSG_RENDER_INIT--->>>w = " + mVideoWidth + ", h = " + mVideoHeight + ", bitrate = " + videoBitrate);
        mVideoEncoder = new VideoRecordEncoder(mVideoWidth, mVideoHeight, videoBitrate);
        try
        {
            mVideoEncoder.setup();

            // Handing the encoder input surface to the scheduler is what leads to onSurfaceUpdate,
            // where recording starts.
            mGLScheduler.updateSurface(mVideoEncoder.getInputSurface(), mVideoWidth, mVideoHeight);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new STVideoException("Video encoder setup error!", e);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new STVideoException("Video encoder setup error!", e);
        }
    }

    private void toHandleRenderFrame(STMessage message)
    {
        // The low word is masked so a negative int does not sign-extend: 3,000,000,000 ns arrives
        // as low -1,294,967,296, and masking restores 3,000,000,000.
        long timestampNs = (((long) message.msgArg1) << 32) | (((long) message.msgArg2) & 0xffffffffL);
        long timestampMs = timestampNs / 1000000;

        int fboTexId = mMultipleVideoMixProcessor.process(-1, mVideoWidth, mVideoHeight, timestampMs);

        mSurfaceRender.drawFrame(fboTexId);

        if(mOutProcessListener != null)
        {
            // 通知处理进度
            int progress = (int) (timestampMs * 100.0F / mDuration);
            mOutProcessListener.onProgress(progress);
        }
    }

    /**
     * Runs on the scheduler for message 1004, whatever the reason. It releases textures, renderer,
     * processor, scheduler and encoder, marks the scheduler released for the next startProcess,
     * then reports the outcome from msgArg1.
     */
    private void toHandleFinish(STMessage message)
    {
        Logger.e("handleRenderMsg()--->MSG_RENDER_FINISH");

        mTextureCallback.releaseAll();

        if(mSurfaceRender != null)
        {
            mSurfaceRender.release();
        }

        if(mMultipleVideoMixProcessor != null)
        {
            mMultipleVideoMixProcessor.setStatus(4);
            mMultipleVideoMixProcessor.release();
        }

        mGLScheduler.destroySurface();
        mGLScheduler.release();
        // Callbacks are cleared so the released scheduler no longer holds this object's listeners.
        mGLScheduler.setSchedulerCallback(null);
        mGLScheduler.setPostRenderListener(null);
        mGLSchedulerReleased = true;

        if(mVideoEncoder != null)
        {
            mVideoEncoder.stopRecord();
            mVideoEncoder.release();
        }

        if(mOutProcessListener != null)
        {
            if(message.msgArg1 == MSG_ARG_FINISH_SUCCESS)
            {
                mOutProcessListener.onProgress(100);
                mOutProcessListener.onFinish(false);
            }
            else if(message.msgArg1 == MSG_ARG_FINISH_BECAUSE_OF_CANCEL)
            {
                mOutProcessListener.onFinish(true);
            }
            else if(message.msgArg1 == MSG_ARG_FINISH_BECAUSE_OF_ERROR)
            {
                STVideoException stVideoException = (STVideoException) message.msgObj;
                mOutProcessListener.onError(stVideoException);
            }

        }
    }
}
