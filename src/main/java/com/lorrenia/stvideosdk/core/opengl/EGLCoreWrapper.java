/*
 * Sets up an EGL display, a GLES 2 context that can share textures with another context, and one
 * window surface at a time, then binds them to the calling thread for drawing and presenting
 * frames. The constructor does all setup and throws on any failure. createSurface swaps in a
 * window surface, makeCurrent binds it or falls back to a lazily made 1x1 pbuffer, and swapBuffers
 * and setPresentationTime act only while a window surface is valid. release tears down the window
 * surface, the pbuffer, the binding, the context and the thread state in that order; afterwards
 * the validity checks report false and most calls return false or do nothing.
 */
package com.lorrenia.stvideosdk.core.opengl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.lorrenia.stvideosdk.core.utils.Logger;

/**
 * One EGL context (GLES 2, recordable, sharing textures with the given context) and at most one
 * window surface. The context is made in the constructor; all other calls belong to the thread
 * that renders.
 */
public class EGLCoreWrapper {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig mEGLConfig;
    private EGLSurface mWindowSurface = EGL14.EGL_NO_SURFACE;
    /**
     * A 1x1 surface that makeCurrent uses while there is no window surface.
     */
    private EGLSurface mPbufferSurface = EGL14.EGL_NO_SURFACE;

    public EGLCoreWrapper(EGLContext sharedContext) {
        // A null shared context is turned into EGL_NO_CONTEXT, so the new context shares with
        // nothing rather than handing null to EGL.
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            mEGLDisplay = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("unable to initialize EGL14");
        }
        // Asks for 8-bit RGBA, GLES 2 rendering, and the recordable flag set to 1 so the config
        // can draw into surfaces that an encoder reads.
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is requested; a true return with numConfigs of 0 means nothing matched
        // and is treated as the same failure as a false return.
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)
                || numConfigs[0] <= 0) {
            throw new RuntimeException("unable to find a suitable EGLConfig");
        }
        mEGLConfig = configs[0];
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Client version 2 matches the EGL_OPENGL_ES2_BIT asked of the config; a mismatch would
        // make context creation fail.
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, mEGLConfig, sharedContext, contextAttribs, 0);
        if (mEGLContext == null || mEGLContext == EGL14.EGL_NO_CONTEXT) {
            mEGLContext = EGL14.EGL_NO_CONTEXT;
            throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /**
     * Replaces the window surface by one on the given surface; false when EGL refuses it.
     * Throws IllegalArgumentException for a released surface.
     */
    public boolean createSurface(Surface surface) {
        // A bad surface throws, while a missing context only returns false, so callers see two
        // different failure modes.
        if (surface == null || !surface.isValid()) {
            throw new IllegalArgumentException("invalid surface: " + surface);
        }
        if (!isEGLContextValid()) {
            return false;
        }
        // Destroying the old surface also unbinds the context from this thread, so makeCurrent
        // must be called again before drawing.
        destroyWindowSurface();
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, surfaceAttribs, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            Logger.e("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
            return false;
        }
        mWindowSurface = eglSurface;
        return true;
    }

    public boolean makeCurrent() {
        if (!isEGLContextValid()) {
            return false;
        }
        EGLSurface surface = mWindowSurface;
        // With no window surface the pbuffer is made once and reused; if EGL returns null it stays
        // EGL_NO_SURFACE and eglMakeCurrent gets that value.
        if (surface == EGL14.EGL_NO_SURFACE) {
            if (mPbufferSurface == EGL14.EGL_NO_SURFACE) {
                int[] attribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
                EGLSurface pbuffer = EGL14.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, attribs, 0);
                if (pbuffer != null) {
                    mPbufferSurface = pbuffer;
                }
            }
            surface = mPbufferSurface;
        }
        return EGL14.eglMakeCurrent(mEGLDisplay, surface, surface, mEGLContext);
    }

    public boolean makeNothingCurrent() {
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            return false;
        }
        return EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
    }

    public boolean swapBuffers() {
        if (!isWindowSurfaceValid()) {
            return false;
        }
        return EGL14.eglSwapBuffers(mEGLDisplay, mWindowSurface);
    }

    /**
     * The time of the next frame handed to an encoder surface, in nanoseconds.
     */
    public void setPresentationTime(long nsecs) {
        if (isWindowSurfaceValid()) {
            EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mWindowSurface, nsecs);
        }
    }

    public boolean isEGLContextValid() {
        return mEGLDisplay != EGL14.EGL_NO_DISPLAY && mEGLContext != EGL14.EGL_NO_CONTEXT;
    }

    public boolean isWindowSurfaceValid() {
        return isEGLContextValid() && mWindowSurface != EGL14.EGL_NO_SURFACE;
    }

    public void destroyWindowSurface() {
        if (mWindowSurface != EGL14.EGL_NO_SURFACE) {
            // Unbinds first, so the surface is not current when destroyed and its deletion is not
            // deferred until it is unbound.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEGLDisplay, mWindowSurface);
            mWindowSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    public EGLContext getCurEGLContext() {
        return mEGLContext;
    }

    public void release() {
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        destroyWindowSurface();
        if (mPbufferSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(mEGLDisplay, mPbufferSurface);
            mPbufferSurface = EGL14.EGL_NO_SURFACE;
        }
        // The context is unbound before it is destroyed for the same reason as the surfaces.
        EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (mEGLContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
        }
        // Frees the calling thread's EGL state, so release belongs on the thread that rendered.
        EGL14.eglReleaseThread();
        // Both handles are reset last, so a second release returns early and isEGLContextValid
        // reports false.
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    }
}
