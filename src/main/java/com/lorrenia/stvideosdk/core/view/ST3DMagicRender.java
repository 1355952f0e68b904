/*
 * Drives a 3D sticker scene through an STMainGLEngine, with an ST3DMagicFilterProcessor doing the
 * actual rendering. Each public setter wraps its arguments in an STMessage with its own id and
 * posts it to the engine; handleGLMessage unpacks each message and forwards it to the processor.
 * updateFrame posts the render message 1003 and blocks the caller until the handler signals that
 * the frame is done or a timeout passes, then returns the elapsed time. Surface changes also go
 * through the engine, whose callbacks set the viewport and pass events on to an
 * OnRenderSurfaceCallback. Frames are only drawn after a resource load has succeeded.
 */
package com.lorrenia.stvideosdk.core.view;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Pair;
import android.view.Surface;

import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.engine.IGLEngineCallback;
import com.lorrenia.stvideosdk.core.engine.IGLMsgCallback;
import com.lorrenia.stvideosdk.core.engine.STMainGLEngine;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.filter.Sticker3DMagicConfigInfo.BarrageAvatarInfo;
import com.lorrenia.stvideosdk.core.filter.Sticker3DMagicConfigInfo.BarragePartInfo;
import com.lorrenia.stvideosdk.core.filter.Sticker3DMagicConfigInfo.Sticker3DUserInfo;
import com.lorrenia.stvideosdk.core.opengl.EGLCoreWrapper;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.GlUtil;
import com.lorrenia.stvideosdk.core.opengl.TextureDrawer;
import com.lorrenia.stvideosdk.core.processor.ST3DMagicFilterProcessor;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ST3DMagicRender {

    /**
     * Message ids for handleGLMessage; 1003, the render message, is used as a literal instead.
     */
    private final int MSG_RENDER_LOAD_RESOURCE = 2001;
    private final int MSG_RENDER_CHANGE_USER_LIST = 2002;
    private final int MSG_RENDER_SET_ROTATE = 2003;
    private final int MSG_RENDER_SET_SCALE = 2004;
    private final int MSG_RENDER_CHANGE_ROTATE_TO_ANCHOR = 2005;
    private final int MSG_RENDER_SET_ROTATE_ANIM = 2006;
    private final int MSG_RENDER_SET_BARRAGE_INFO = 2007;
    private final int MSG_RENDER_SET_HOST_WAV_ANIM_INFO = 2008;
    private final int MSG_RENDER_SET_CURRENT_TIME= 2009;

    /**
     * Volatile and copied into a local before each use, so a callback swapped or cleared between
     * the null check and the call cannot cause a null dereference.
     */
    private volatile OnRenderSurfaceCallback mOnRenderSurfaceCallback;

    /**
     * Stored by updateSurface before it posts the surface message; the render step and
     * drift2Degree both read them.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private final STMainGLEngine mMainGLEngine;


    private TextureDrawer textureDrawer;
    private ST3DMagicFilterProcessor filterProcessor;

    /**
     * The render handler computes frameCostTime from frameStartTime, and updateFrame returns it.
     */
    private long frameStartTime;
    private long frameCostTime;

    /**
     * True from the moment updateFrame posts a render until the handler has finished it; it
     * decides whether updateFrame still needs to wait and which value it returns.
     */
    private AtomicBoolean isRenderProcessing = new AtomicBoolean(false);
    /**
     * Only its object monitor is used, through synchronized, wait and notify, never lock or
     * unlock.
     */
    private ReentrantLock mFrameUpdateLock;


    public ST3DMagicRender(Context context) {
        APP.INSTANCE.setContext(context.getApplicationContext());
        mMainGLEngine = new STMainGLEngine();

        mMainGLEngine.setGLEngineCallback(mGLEngineCallback);
        mMainGLEngine.setGLMsgCallback(mDefaultGLMsgCallback);
        mMainGLEngine.setup();
        filterProcessor = new ST3DMagicFilterProcessor();
        mFrameUpdateLock = new ReentrantLock();

    }

    public void loadResource(String path) {
        // The handler stores the load result, and that result turns frame drawing on or off.
        mMainGLEngine.postGLMessage(new STMessage(MSG_RENDER_LOAD_RESOURCE, path));
    }

    public void changeRotateToAnchor(float rotateYToAnchor, float rotateXToAnchor) {
        mMainGLEngine.postGLMessage(new STMessage(MSG_RENDER_CHANGE_ROTATE_TO_ANCHOR,
                new Pair<>(rotateYToAnchor, rotateXToAnchor)));
    }


    public void changeUserInfoList(List<Sticker3DUserInfo> stickerUserInfoList) {
        mMainGLEngine.postGLMessage(new STMessage(MSG_RENDER_CHANGE_USER_LIST, stickerUserInfoList));
    }

    public void setHostWavAnimInfo(BarrageAvatarInfo hostAvatarInfo) {
        mMainGLEngine.postGLMessage(new STMessage(MSG_RENDER_SET_HOST_WAV_ANIM_INFO, hostAvatarInfo));
    }

    public void setBarrageInfo(List<BarragePartInfo> barragePartInfoList, List<BarrageAvatarInfo> barrageAvatarInfoList) {
        mMainGLEngine.postGLMessage(new STMessage(MSG_RENDER_SET_BARRAGE_INFO, new Pair<>(barragePartInfoList, barrageAvatarInfoList)));
    }

    @Deprecated
    public void updateCurrentTimeMs(long currentTimeMs) {
        mMainGLEngine.postGLMessage(new STMessage(MSG_RENDER_SET_CURRENT_TIME, currentTimeMs));
    }

    /**
     * The callback returns -1 by default, and any negative value is ignored, so an implementation
     * only has to override it to drive barrage time; a value of 0 or more follows the same path as
     * updateCurrentTimeMs.
     */
    void updateBarrageTimeFromCallback() {
        OnRenderSurfaceCallback surfaceCallback = mOnRenderSurfaceCallback;
        if(surfaceCallback == null) {
            return;
        }
        long newCurrentTimeStamp = surfaceCallback.onBarrageTimeUpdate();
        if(newCurrentTimeStamp >= 0) {
            mMainGLEngine.postGLMessage(new STMessage(MSG_RENDER_SET_CURRENT_TIME, newCurrentTimeStamp));
        }
    }

    public void release() {
        // onEngineRelease then frees the texture drawer.
        mMainGLEngine.postMsgToRelease();
    }


    protected void updateSurface(Surface surface, int surfaceWidth, int surfaceHeight) {
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        mMainGLEngine.postMsgToUpdateSurface(surface, surfaceWidth, surfaceHeight);
    }

    protected void destroySurface() {
        mMainGLEngine.postMsgToDestroySurface();
    }

    /**
     * Returns how long the frame took, or maxRenderTime if it did not finish in time. For example,
     * with maxRenderTime 33 and a frame done after 12 ms it returns 12; if the frame is still
     * running after 33 ms it returns 33.
     */
    protected long updateFrame(long maxRenderTime) {
        frameStartTime = System.currentTimeMillis();
        frameCostTime = 0;
        isRenderProcessing.set(true);
        // engine message that renders one frame
        mMainGLEngine.postGLMessage(new STMessage(1003));

        // If the handler already cleared the flag before this check, the wait is skipped, so a
        // notify sent before the caller starts waiting cannot be lost. A maxRenderTime of 0 makes
        // Object.wait block with no timeout.
        synchronized (mFrameUpdateLock) {
            if (isRenderProcessing.get()) {
                try {
                    mFrameUpdateLock.wait(maxRenderTime);
                } catch (InterruptedException e) {
                    // Even on interrupt, the value returned still depends on the flag below, not
                    // on this assignment.
                    frameCostTime = maxRenderTime;
                }
            }
        }
        return !isRenderProcessing.get() ? frameCostTime : maxRenderTime;
    }

    protected void setRotate(float driftX, float driftY) {
        // Only the square of the height is tested, so a positive height is enough to go on; the
        // check guards drift2Degree against dividing by zero.
        final int size = surfaceHeight * surfaceHeight;
        if(size > 0) {
            // The axes cross over: vertical drift becomes rotation about X and horizontal drift
            // becomes rotation about Y.
            float rotateX = 0.4f * drift2Degree(driftY);
            float rotateY = 0.4f * drift2Degree(driftX);
            filterProcessor.setRotate(rotateX, rotateY);
            mMainGLEngine.postGLMessage(new STMessage(MSG_RENDER_SET_ROTATE, new Pair<>(rotateX, rotateY)));
        }
    }

    /**
     * A drift of half the surface height maps to 180 degrees. For example, with height 1000 and
     * drift 100: 2*100/1000*180 = 36, which setRotate scales to 14.4.
     */
    private float drift2Degree(float drift) {
        return 2 * drift / surfaceHeight * 180;
    }

    protected void setScale(float deltaScale) {
        mMainGLEngine.postGLMessage(new STMessage(MSG_RENDER_SET_SCALE, deltaScale));
    }

    /**
     * The deltas are scaled by 0.4 but not converted to degrees, unlike in setRotate; the axes
     * cross over in the same way.
     */
    protected void setRotateAnim(float deltaX, float deltaY) {
        float rotateY = 0.4f * deltaX;
        float rotateX = 0.4f * deltaY;
        mMainGLEngine.postGLMessage(new STMessage(MSG_RENDER_SET_ROTATE_ANIM, new Pair<>(rotateX, rotateY)));
    }

    public void setOnRenderSurfaceCallback(OnRenderSurfaceCallback onRenderSurfaceCallback) {
        this.mOnRenderSurfaceCallback = onRenderSurfaceCallback;
    }


    private final IGLEngineCallback mGLEngineCallback = new IGLEngineCallback() {
        @Override
        public void onEngineSetup() {
            Logger.e("handleRenderMsg()--->MSG_RENDER_INIT");
        }

        @Override
        public void onEngineRelease() {
            Logger.e("handleRenderMsg()--->release()");

            // Set to null so that, if a render message follows, the drawer is recreated instead of
            // a released one being used.
            if (textureDrawer != null) {
                textureDrawer.release();
                textureDrawer = null;
            }
        }

        @Override
        public void onEngineError(STVideoException exception) {
            OnRenderSurfaceCallback surfaceCallback = mOnRenderSurfaceCallback;
            if(surfaceCallback!=null) {
                surfaceCallback.onSurfaceAttachError(exception);
            }
        }

        @Override
        public void onSurfaceUpdate(Object surface, int width, int height) {
            Logger.e("onSurfaceUpdate()--->w = " + width + ", h = " + height);
            // The viewport takes the new size, and the surface is cleared once so it does not show
            // stale content before the first frame.
            GLES20.glViewport(0, 0, width, height);
            GlUtil.clearColor();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            OnRenderSurfaceCallback surfaceCallback = mOnRenderSurfaceCallback;
            if(surfaceCallback!=null) {
                surfaceCallback.onSurfaceUpdate((Surface) surface,width, height);
            }
        }

        @Override
        public void onSurfaceDestroyed() {
            OnRenderSurfaceCallback surfaceCallback = mOnRenderSurfaceCallback;
            if(surfaceCallback!=null) {
                surfaceCallback.onSurfaceDestroyed();
            }
        }
    };

    private final IGLMsgCallback mDefaultGLMsgCallback = new IGLMsgCallback() {

        // Lives inside the message callback and is only changed by the load message; it starts
        // false, so nothing is drawn before the first load.
        private boolean isLoadResourceSuccess = false;


        @Override
        public void handleGLMessage(EGLCoreWrapper eglCore, STMessage msg) {


            if (msg.msgWhat == 1003) {
                // When the EGL context is invalid nothing is drawn, but the block below still
                // releases the thread waiting in updateFrame.
                // No frames are drawn until a load succeeds. A later failed load turns drawing
                // off again.
                if (!eglCore.isEGLContextValid()) {
                } else if(isLoadResourceSuccess) {
                    // Created lazily inside the message handler, where the EGL context is in use,
                    // rather than in the constructor.
                    if (textureDrawer == null) {
                        textureDrawer = new TextureDrawer();
                        textureDrawer.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);
                    }
                    // The processor renders into a texture at the stored surface size, and the
                    // drawer copies it to the current surface; buffers are swapped only if a
                    // window surface exists.
                    int textureForRender = filterProcessor.passFilterChain(0, 0, surfaceWidth, surfaceHeight);
                    textureDrawer.drawFrame(textureForRender, surfaceWidth, surfaceHeight);
                    if (eglCore.isWindowSurfaceValid()) {
                        eglCore.swapBuffers();

                    }
                }

                // Runs for every render message, drawn or not, so updateFrame is always released
                // whether the context was invalid or no resource was loaded.
                synchronized (mFrameUpdateLock) {
                    try {
                        frameCostTime = System.currentTimeMillis() - frameStartTime;
                        isRenderProcessing.set(false);
                        mFrameUpdateLock.notify();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if(msg.msgWhat ==MSG_RENDER_LOAD_RESOURCE) {
                String resourcePath = (String) msg.msgObj;
                isLoadResourceSuccess =filterProcessor.loadResource(resourcePath);
            } else if(msg.msgWhat == MSG_RENDER_CHANGE_USER_LIST) {
                List<Sticker3DUserInfo> stickerUserInfoList = (List<Sticker3DUserInfo>) msg.msgObj;
                filterProcessor.changeUserInfoList(stickerUserInfoList);
            } else if(msg.msgWhat == MSG_RENDER_SET_ROTATE) {
                Pair<Float, Float> pair = (Pair<Float, Float>) msg.msgObj;
                filterProcessor.setRotate(pair.first, pair.second);
            } else if(msg.msgWhat == MSG_RENDER_SET_SCALE) {
                // Autoboxing turned the float from setScale into a Float; this cast unboxes it
                // again. The time message below does the same with a Long.
                float scale = (float) msg.msgObj;
                filterProcessor.setScale(scale);
            } else if(msg.msgWhat == MSG_RENDER_CHANGE_ROTATE_TO_ANCHOR) {
                Pair<Float, Float> pair = (Pair<Float, Float>) msg.msgObj;
                filterProcessor.changeRotateToAnchor(pair.first, pair.second);
            }  else if(msg.msgWhat == MSG_RENDER_SET_ROTATE_ANIM) {
                Pair<Float, Float> pair = (Pair<Float, Float>) msg.msgObj;
                filterProcessor.setRotateAnim(pair.first, pair.second);
            }else if (msg.msgWhat == MSG_RENDER_SET_HOST_WAV_ANIM_INFO) {
                BarrageAvatarInfo hostAvatarInfo = (BarrageAvatarInfo) msg.msgObj;
                filterProcessor.setHostWavAnimationInfo(hostAvatarInfo);
            } else if (msg.msgWhat == MSG_RENDER_SET_BARRAGE_INFO) {
                Pair<List<BarragePartInfo>, List<BarrageAvatarInfo>> barrageInfo = (Pair<List<BarragePartInfo>, List<BarrageAvatarInfo>>) msg.msgObj;
                filterProcessor.setBarrageInfo(barrageInfo.first, barrageInfo.second);
            } else if(msg.msgWhat == MSG_RENDER_SET_CURRENT_TIME) {
                long currentTimeMs = (long) msg.msgObj;
                filterProcessor.setCurrentTimeMs(currentTimeMs);
            }

        }
    };

    public interface OnRenderSurfaceCallback {
        void onSurfaceUpdate(Surface surface, int width, int height);

        void onSurfaceAttachError(STVideoException e);

        void onSurfaceDestroyed();


        /**
         * Negative means there is no new time; updateBarrageTimeFromCallback posts nothing in that
         * case.
         */
        default long onBarrageTimeUpdate(){
            return -1;
        }

    }

}
