/*
 * GL filter that blends each pixel with its own luma by a saturation uniform. The value is stored
 * and re-pushed in onInit into whichever program was built last.
 */
package effects.shader;

import android.opengl.GLES20;

import com.renlenex.camera2.gl.GlFilter;

/**
 * Mixes each pixel between its luma (0) and itself (1); above 1 it oversaturates.
 */
public class SaturationFilter extends GlFilter {
    /**
     * 1 is the neutral default, so a fresh filter leaves frames unchanged.
     */
    private float saturation = 1f;
    private int saturationLocation;

    @Override
    public void initOesProgram() {
        super.initOesProgram();
        saturationLocation = GLES20.glGetUniformLocation(oesProgram, "saturation");
    }

    @Override
    public void initProgram2D() {
        super.initProgram2D();
        saturationLocation = GLES20.glGetUniformLocation(program2D, "saturation");
    }

    @Override
    public void onInit() {
        // Sends the stored value once the program exists, so an earlier setSaturation is not lost.
        setSaturation(saturation);
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
        setUniformFloat(saturationLocation, saturation);
    }

    @Override
    public String getFragmentShader2D() {
        // mix(l, c, s) = l + s * (c - l). Example: pure red has luma 0.2125; s = 0 gives grey
        // 0.2125, and s = 2 gives red 1.7875 with green and blue at -0.2125.
        return "precision mediump float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float saturation;\n" +
                "void main() {\n" +
                "vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "float luma = dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));\ncolor.rgb = mix(vec3(luma), color.rgb, saturation);\n" +
                "gl_FragColor = color;\n" +
                "}";
    }
}
