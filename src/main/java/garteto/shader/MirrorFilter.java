/*
 * Mirrors half of each frame onto the other half in a fragment shader. Mode 0 keeps texture x up
 * to 0.5 and reflects it into the rest of the frame; any other mode does the same along y. The two
 * shader strings differ only in sampler type, for external OES and 2D input. The init methods look
 * up the width, height and mode uniforms in the program just built, setSize supplies the
 * dimensions and onInit resends the stored mode.
 */
package garteto.shader;

import android.opengl.GLES20;

import com.renlenex.camera2.gl.GlFilter;

public final class MirrorFilter extends GlFilter {
    private int textureHeightLocation;
    private int textureWidthLocation;
    private int modeLocation;
    private int mode;

    /**
     * For a coordinate above 0.5 the shader samples (W - x*W)/W = 1 - x, so x = 0.75 reads from
     * 0.25. The width cancels out, but while it is 0 every fragment takes the first branch and the
     * frame passes through. The midpoint itself belongs to the kept half.
     */
    @Override
    public final String getFragmentShaderOes() {
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "uniform float textureWidth;\n" +
                "uniform float textureHeight;\n" +
                "uniform int mode;\n" +
                "\n" +
                "void main() {\n" +
                "float fXIndex = textureCoordinate.x*textureWidth;\n" +
                "float fYIndex = textureCoordinate.y*textureHeight;\n" +
                "vec4 destColor;\n" +
                "if(mode == 0) {\n" +
                "if(fXIndex <= textureWidth/2.0) {\n" +
                "destColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "} else {\n" +
                "fXIndex = textureWidth - fXIndex;\n" +
                "fXIndex = fXIndex/textureWidth;\n" +
                "destColor = texture2D(inputImageTexture, vec2(fXIndex,textureCoordinate.y));\n" +
                "}\n" +
                "} else {\n" +
                "if(fYIndex <= textureHeight/2.0){\n" +
                "destColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "} else {\n" +
                "fYIndex = textureHeight - fYIndex;\n" +
                "fYIndex = fYIndex/textureHeight;\n" +
                "destColor = texture2D(inputImageTexture, vec2(textureCoordinate.x,fYIndex));\n" +
                "}\n" +
                "}\n" +
                "gl_FragColor = destColor;\n" +
                "}";
    }

    /**
     * Same mirror logic with a sampler2D frame, so any edit must be made in both strings.
     */
    @Override
    public final String getFragmentShader2D() {
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float textureWidth;\n" +
                "uniform float textureHeight;\n" +
                "uniform int mode;\n" +
                "\n" +
                "void main() {\n" +
                "float fXIndex = textureCoordinate.x*textureWidth;\n" +
                "float fYIndex = textureCoordinate.y*textureHeight;\n" +
                "vec4 destColor;\n" +
                "if(mode == 0) {\n" +
                "if(fXIndex <= textureWidth/2.0) {\n" +
                "destColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "} else {\n" +
                "fXIndex = textureWidth - fXIndex;\n" +
                "fXIndex = fXIndex/textureWidth;\n" +
                "destColor = texture2D(inputImageTexture, vec2(fXIndex,textureCoordinate.y));\n" +
                "}\n" +
                "} else {\n" +
                "if(fYIndex <= textureHeight/2.0){\n" +
                "destColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "} else {\n" +
                "fYIndex = textureHeight - fYIndex;\n" +
                "fYIndex = fYIndex/textureHeight;\n" +
                "destColor = texture2D(inputImageTexture, vec2(textureCoordinate.x,fYIndex));\n" +
                "}\n" +
                "}\n" +
                "gl_FragColor = destColor;\n" +
                "}";
    }

    /**
     * The base init runs first so oesProgram exists. Both init methods write the same location
     * fields, so those fields refer to the last program initialized.
     */
    @Override
    public final void initOesProgram() {
        super.initOesProgram();

        textureWidthLocation = GLES20.glGetUniformLocation(oesProgram, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(oesProgram, "textureHeight");

        modeLocation = GLES20.glGetUniformLocation(oesProgram, "mode");
    }

    /**
     * Same lookups against program2D, replacing the locations taken from the OES program.
     */
    @Override
    public final void initProgram2D() {
        super.initProgram2D();
        textureWidthLocation = GLES20.glGetUniformLocation(program2D, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(program2D, "textureHeight");

        modeLocation = GLES20.glGetUniformLocation(program2D, "mode");
    }

    /**
     * Resends the stored mode after the base init so a rebuilt program keeps the current mirror
     * direction.
     */
    @Override
    public final void onInit() {
        super.onInit();
        setMode(mode);
    }

    /**
     * The shader needs nonzero sizes before the reflected half appears; until then the frame is
     * drawn unmirrored.
     */
    @Override
    public final void setSize(int width, int height) {
        super.setSize(width, height);
        setUniformFloat(textureWidthLocation, width);
        setUniformFloat(textureHeightLocation, height);
    }

    // 0 mirrors horizontally, any other value vertically
    public final void setMode(int mode) {
        // Kept in the field so onInit can send it again to a rebuilt program.
        this.mode = mode;
        setUniformInt(modeLocation, this.mode);
    }
}
