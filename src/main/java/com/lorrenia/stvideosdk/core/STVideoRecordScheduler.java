/*
 * Configures the capture scheduler for recording: before the base render setup it sets
 * mVideoPositionType, mVideoScaleType and mCameraScaleType and zeroes mFirstPartRatio. On each
 * render-frame message it asks an optional listener for a left rate and passes any change to
 * updateCombineFilterArgs before the base handling.
 */
package com.lorrenia.stvideosdk.core;

import android.content.Context;

import com.lorrenia.stvideosdk.core.common.STMessage;

public class STVideoRecordScheduler extends STVideoCaptureScheduler {

    private CollabLeftRateChangeListener collabLeftRateChangeListener;

    public STVideoRecordScheduler(Context context) {
        this(context, 0);
    }

    public STVideoRecordScheduler(Context context, int type) {
        super(context, type);
    }

    @Override
    protected void initRenderEnv() {
        mVideoPositionType = 0;
        mVideoScaleType = 1;
        mCameraScaleType = 1;
        mFirstPartRatio = 0.0f;
        super.initRenderEnv();
    }

    public void setCollabLeftRateChangeListener(CollabLeftRateChangeListener collabLeftRateChangeListener) {
        this.collabLeftRateChangeListener = collabLeftRateChangeListener;
    }

    @Override
    protected boolean onHandleRenderFrameMsg(STMessage msg) {
        float leftRate = getLeftRate();
        // Only a changed value updates the filter; without a listener getLeftRate returns the
        // current ratio, so nothing changes.
        if (leftRate != mFirstPartRatio) {
            mFirstPartRatio = leftRate;
            updateCombineFilterArgs(leftRate);
        }
        return super.onHandleRenderFrameMsg(msg);
    }

    private float getLeftRate() {
        if (collabLeftRateChangeListener != null) {
            return collabLeftRateChangeListener.getLeftRate();
        } else return mFirstPartRatio;
    }


    public interface CollabLeftRateChangeListener {
        float getLeftRate();
    }
}
