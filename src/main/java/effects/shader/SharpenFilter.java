/*
 * GL filter that sharpens by subtracting the four direct neighbours from a boosted centre. It
 * needs two kinds of input. setSize sends the texel size in texture coordinates so the shader can
 * reach exactly one pixel away. onInit sends the sharpness stored in its field. Both init methods
 * point the three location fields at the program just built.
 */
package effects.shader;

import android.opengl.GLES20;

import com.renlenex.camera2.gl.GlFilter;

/**
 * Unsharp 4-neighbour kernel: centre*(1+4s) - s*(left+right+top+bottom); 0 leaves the frame unchanged.
 */
public class SharpenFilter extends GlFilter {
    private float sharpness = 0f;
    private int sharpnessLocation;
    /**
     * One pixel's width and height in 0..1 texture coordinates, set from setSize.
     */
    private int texelWidthLocation;
    private int texelHeightLocation;

    @Override
    public void initOesProgram() {
        super.initOesProgram();
        sharpnessLocation = GLES20.glGetUniformLocation(oesProgram, "sharpness");
        texelWidthLocation = GLES20.glGetUniformLocation(oesProgram, "texelWidth");
        texelHeightLocation = GLES20.glGetUniformLocation(oesProgram, "texelHeight");
    }

    @Override
    public void initProgram2D() {
        super.initProgram2D();
        sharpnessLocation = GLES20.glGetUniformLocation(program2D, "sharpness");
        texelWidthLocation = GLES20.glGetUniformLocation(program2D, "texelWidth");
        texelHeightLocation = GLES20.glGetUniformLocation(program2D, "texelHeight");
    }

    @Override
    public void onInit() {
        // Only sharpness is re-sent here; the texel sizes are sent by setSize.
        setSharpness(sharpness);
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        setUniformFloat(texelWidthLocation, 1f / width);
        setUniformFloat(texelHeightLocation, 1f / height);
    }

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
        setUniformFloat(sharpnessLocation, sharpness);
    }

    @Override
    public String getFragmentShader2D() {
        // A flat area is unchanged for any sharpness: c * (1 + 4s) - s * 4c = c. Example of an
        // edge: centre 0.6 with four neighbours at 0.5 and s = 1 gives 0.6 * 5 - 2.0 = 1.0, which
        // widens the gap.
        return "precision mediump float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float sharpness;\nuniform float texelWidth;\nuniform float texelHeight;\n" +
                "void main() {\n" +
                "vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "vec2 texelStep = vec2(texelWidth, texelHeight);\n" +
                "vec3 sum = texture2D(inputImageTexture, textureCoordinate - vec2(texelStep.x, 0.0)).rgb + texture2D(inputImageTexture, textureCoordinate + vec2(texelStep.x, 0.0)).rgb\n+ texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texelStep.y)).rgb + texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texelStep.y)).rgb;\ncolor.rgb = color.rgb * (1.0 + 4.0 * sharpness) - sharpness * sum;\n" +
                "gl_FragColor = color;\n" +
                "}";
    }
}
