/*
 * A SurfaceView that forwards its surface's size changes and destruction to a single
 * ISurfaceCallback. surfaceChanged records the holder and size under the view's lock, so a
 * callback registered later through setSurfaceCallback is given the current surface at once.
 * surfaceDestroyed notifies the callback and clears the holder, so a dead surface is never
 * replayed.
 */
package com.lorrenia.stvideosdk.core.surface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorrenia.stvideosdk.core.utils.Logger;

public class STSurfaceView extends SurfaceView implements SurfaceHolder.Callback2 {

    private ISurfaceCallback iSurfaceCallback;
    private int surfaceWidth;
    private int surfaceHeight;
    private SurfaceHolder surfaceHolder;

    public STSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public STSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.d("surfaceCreated()" );
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.d("surfaceChanged()-->>width = " + width + ", height = " + height);
        synchronized (this) {
            this.surfaceWidth = width;
            this.surfaceHeight = height;
            this.surfaceHolder = holder;
            if (iSurfaceCallback != null) {
                iSurfaceCallback.onSurfaceChanged(holder.getSurface(), width, height);
            }
        }
    }

    /**
     * Surface销毁回调
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.d("surfaceDestroyed()" );
        synchronized (this) {
            // Notifies only if surfaceChanged ran since the last destruction, because that is
            // where the holder is set.
            if (iSurfaceCallback != null && surfaceHolder != null) {
                iSurfaceCallback.surfaceDestroyed(surfaceHolder.getSurface());
            }
            surfaceHolder = null;
        }
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {

    }

    public void setSurfaceCallback(ISurfaceCallback surfaceCallback) {
        synchronized (this) {
            if (surfaceCallback == null) {
                this.iSurfaceCallback = null;
            } else {
                this.iSurfaceCallback = surfaceCallback;
                // Replays onSurfaceChanged with the stored size when the surface is still valid,
                // so registering after creation still delivers the surface; passing null just
                // detaches the callback.
                if (this.surfaceHolder != null && this.surfaceHolder.getSurface() != null && this.surfaceHolder.getSurface().isValid()) {
                    this.iSurfaceCallback.onSurfaceChanged(this.surfaceHolder.getSurface(), this.surfaceWidth, this.surfaceHeight);
                }
            }
        }
    }
}
