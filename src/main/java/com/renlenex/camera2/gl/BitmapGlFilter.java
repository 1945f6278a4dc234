package com.renlenex.camera2.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import garteto.mask.GlTextureUtils;

/**
 * A filter with a second input, its bitmap, drawn on texture unit 1 as sampler inputImageTexture2.
 */
public class BitmapGlFilter extends GlFilter {
    protected Bitmap bitmap;
    private int textureId = -1;
    private volatile boolean uploadPending;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Marks the bitmap for upload by the GL thread at the next draw; without a bitmap nothing happens. */
    public void loadTexture() {
        if (bitmap != null) {
            uploadPending = true;
        }
    }

    @Override
    void bindTextures() {
        if (uploadPending && bitmap != null && !bitmap.isRecycled()) {
            uploadPending = false;
            textureId = GlTextureUtils.loadTexture(bitmap, textureId);
        }
        if (textureId >= 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(oesProgram, "inputImageTexture2"), 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    void destroy() {
        super.destroy();
        if (textureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
            uploadPending = bitmap != null;
        }
    }
}
