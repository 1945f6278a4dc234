package com.renlenex.camera2.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A preview effect: a fragment shader over the camera's OES texture (and a sampler2D variant for
 * still images). Uniform setters may be called from any thread; the writes are queued and sent by
 * the GL thread at the next draw, after the filter's program is in use.
 */
public class GlFilter {
    private static final String VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 textureMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "gl_Position = position;\n" +
            "textureCoordinate = (textureMatrix * inputTextureCoordinate).xy;\n" +
            "}";

    protected int oesProgram;
    protected int program2D;
    protected int width;
    protected int height;
    /** Queued uniform writes: {location, value}; a Float value goes to glUniform1f, an Integer to glUniform1i. */
    final List<Number[]> pendingUniforms = new ArrayList<>();

    /** The preview variant of {@link #getFragmentShader2D()}: the same shader over the camera's OES texture. */
    public String getFragmentShaderOes() {
        return "#extension GL_OES_EGL_image_external : require\n" + getFragmentShader2D().replace("sampler2D", "samplerExternalOES");
    }

    public String getFragmentShader2D() {
        return "precision mediump float;\nvarying vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\n" +
                "void main() {\ngl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";
    }

    public void initOesProgram() {
        oesProgram = linkProgram(getFragmentShaderOes());
    }

    public void initProgram2D() {
        program2D = linkProgram(getFragmentShader2D());
    }

    public void onInit() {
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Runs on the GL thread right after the frame was drawn through this filter. */
    protected void onPostDraw() {
    }

    public void onRelease() {
    }

    protected void setUniformFloat(int location, float value) {
        synchronized (pendingUniforms) {
            pendingUniforms.add(new Number[]{location, value});
        }
    }

    protected void setUniformInt(int location, int value) {
        synchronized (pendingUniforms) {
            pendingUniforms.add(new Number[]{location, value});
        }
    }

    /** GL thread: links the preview program and sends the stored parameters and the view size. */
    final void init(int width, int height) {
        initOesProgram();
        onInit();
        setSize(width, height);
    }

    /** GL thread: draws the OES texture through this filter's program, then calls onPostDraw. */
    final void draw(int oesTexture, float[] textureMatrix, FloatBuffer vertices, FloatBuffer texCoords) {
        drawProgram(oesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture, textureMatrix, vertices, texCoords);
        onPostDraw();
    }

    /**
     * GL thread: draws a still picture (a 2D texture of the given size) through the 2D program,
     * with the filter's parameters and the picture's size sent to that program.
     */
    final void drawStill(int texture, int width, int height, FloatBuffer vertices, FloatBuffer texCoords) {
        initProgram2D();
        onInit();
        setSize(width, height);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        drawProgram(program2D, GLES20.GL_TEXTURE_2D, texture, identity, vertices, texCoords);
    }

    private void drawProgram(int program, int textureTarget, int texture, float[] textureMatrix, FloatBuffer vertices, FloatBuffer texCoords) {
        GLES20.glUseProgram(program);
        synchronized (pendingUniforms) {
            for (Number[] uniform : pendingUniforms) {
                if (uniform[1] instanceof Float) {
                    GLES20.glUniform1f(uniform[0].intValue(), uniform[1].floatValue());
                } else {
                    GLES20.glUniform1i(uniform[0].intValue(), uniform[1].intValue());
                }
            }
            pendingUniforms.clear();
        }
        int position = GLES20.glGetAttribLocation(program, "position");
        int coordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        vertices.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(position);
        texCoords.position(0);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(coordinate);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "textureMatrix"), 1, false, textureMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture"), 0);
        bindTextures();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coordinate);
    }

    /** GL thread, before the draw call: binds any further input textures. */
    void bindTextures() {
    }

    /** GL thread: deletes the programs; a later draw needs init again. */
    void destroy() {
        GLES20.glDeleteProgram(oesProgram);
        if (program2D != 0) {
            GLES20.glDeleteProgram(program2D);
        }
    }

    private static int linkProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e("GlFilter", "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e("GlFilter", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
