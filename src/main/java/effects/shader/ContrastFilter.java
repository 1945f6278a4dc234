/*
 * GL filter that scales each channel's distance from mid grey by a contrast uniform. The value is
 * kept in a field so that onInit can push it into whichever program, external-texture or 2D, was
 * just built.
 */
package effects.shader;

import android.opengl.GLES20;

import com.renlenex.camera2.gl.GlFilter;

/**
 * Scales each channel's distance from mid grey: 1 leaves the frame unchanged, 0 gives flat grey.
 */
public class ContrastFilter extends GlFilter {
    private float contrast = 1f;
    private int contrastLocation;

    @Override
    public void initOesProgram() {
        super.initOesProgram();
        // Both init methods write the same field, so it always points into the most recently built
        // program.
        contrastLocation = GLES20.glGetUniformLocation(oesProgram, "contrast");
    }

    @Override
    public void initProgram2D() {
        super.initProgram2D();
        contrastLocation = GLES20.glGetUniformLocation(program2D, "contrast");
    }

    @Override
    public void onInit() {
        // Re-sends the stored value, so a contrast set before the program existed still reaches
        // the shader.
        setContrast(contrast);
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
        setUniformFloat(contrastLocation, contrast);
    }

    @Override
    public String getFragmentShader2D() {
        // Example: channel 0.25 at contrast 2 gives (0.25 - 0.5) * 2 + 0.5 = 0.0; channel 0.5 is
        // unchanged by any contrast.
        return "precision mediump float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float contrast;\n" +
                "void main() {\n" +
                "vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "color.rgb = (color.rgb - 0.5) * contrast + 0.5;\n" +
                "gl_FragColor = color;\n" +
                "}";
    }
}
