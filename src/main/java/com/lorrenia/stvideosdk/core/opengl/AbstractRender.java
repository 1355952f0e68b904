/*
 * drawFrame builds the program on first use through initInGLThread, createProgram and loadShader.
 * It feeds the vertex and texture buffers as two floats per vertex, uploads mTexMatrix, lets
 * bindTexture attach the texture and draws. It then disables the attributes and unbinds the
 * texture and program, so the next GL user starts unbound. The program and its locations belong to
 * the context that was current when they were built. release deletes the program and resets the
 * id, so a later draw builds it again.
 */
package com.lorrenia.stvideosdk.core.opengl;

import android.opengl.GLES20;

import com.lorrenia.stvideosdk.core.utils.Logger;

import java.nio.FloatBuffer;

/**
 * Draws one texture on a quad of four vertices (bottom-left, bottom-right, top-left, top-right,
 * as a triangle strip). The program is built on the GL thread at the first draw or by
 * initInGLThread. Subclasses may change the texture target and fragment shader, or override
 * bindTexture.
 */
public abstract class AbstractRender {
    /**
     * aPosition gets only x and y from the buffer, so GL fills z with 0 and w with 1; texture
     * coordinates pass through uTexMatrix and only their xy is used.
     */
    protected static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * sampler2D matches only GL_TEXTURE_2D, so a subclass that changes mTextureTarget needs a
     * fragment shader with the matching sampler.
     */
    protected static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Column-major identity, leaving texture coordinates unchanged.
     */
    protected static final float[] IDENTITY_MATRIX = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1,
    };

    protected int mTextureTarget = GLES20.GL_TEXTURE_2D;
    protected String mFragmentShader = FRAGMENT_SHADER_2D;
    /**
     * Every instance starts with the same IDENTITY_MATRIX array, so change it by assigning a new
     * array, not by writing into it.
     */
    protected float[] mTexMatrix = IDENTITY_MATRIX;

    /**
     * 0 means not built; the attribute and uniform locations below stay -1 until then.
     */
    protected int mProgram = 0;
    protected int mAPositionLoc = -1;
    protected int mATextureCoordLoc = -1;
    protected int mUTextureLoc = -1;
    protected int mUTexMatrixLoc = -1;

    public AbstractRender() {
    }

    /**
     * Builds the program; true when it is ready. Needs a current context.
     */
    public boolean initInGLThread() {
        if (mProgram != 0) {
            return true;
        }
        // mFragmentShader is read only here, so a subclass must set it before the first draw or
        // before a rebuild after release.
        int program = createProgram(VERTEX_SHADER, mFragmentShader);
        if (program == 0) {
            return false;
        }
        mProgram = program;
        mAPositionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        mATextureCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mUTextureLoc = GLES20.glGetUniformLocation(program, "uTexture");
        mUTexMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
        return true;
    }

    public void drawFrame(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // A failed compile or link skips this frame, and the build is tried again on the next
        // draw.
        if (!initInGLThread()) {
            return;
        }
        GLES20.glUseProgram(mProgram);
        // Attribute pointers read from the buffer's current position, so it is rewound; 2 floats
        // per vertex and stride 0 mean 8 packed floats for the 4 vertices.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(mAPositionLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(mAPositionLoc);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mATextureCoordLoc, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mATextureCoordLoc);
        GLES20.glUniformMatrix4fv(mUTexMatrixLoc, 1, false, mTexMatrix, 0);

        bindTexture(textureId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(mAPositionLoc);
        GLES20.glDisableVertexAttribArray(mATextureCoordLoc);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Uses texture unit 0 and points the sampler uniform at it.
     */
    protected void bindTexture(int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        GLES20.glUniform1i(mUTextureLoc, 0);
    }

    /**
     * Needs the context the program was built in to be current.
     */
    public void release() {
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }

    static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            // Frees the vertex shader when the fragment shader fails to build.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Logger.e("Could not link program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // The shaders can be deleted once linked because the program keeps them until it is itself
        // deleted; after a failed link this frees them as well.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A status of 0 (GL_FALSE) logs the compiler message and frees the shader.
        if (compiled[0] == 0) {
            Logger.e("Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
