/*
 * GL filter with two uniforms, exposure and shadow, each stored in a field. onInit pushes both
 * into whichever program was built last. The shader first scales brightness and then lifts dark
 * pixels, so the shadow step sees the colour after exposure.
 */
package effects.shader;

import android.opengl.GLES20;

import com.renlenex.camera2.gl.GlFilter;

/**
 * Multiplies the colour by 2^exposure, then lifts dark pixels by shadow.
 */
public class ExposureFilter extends GlFilter {
    private float exposure = 0f;
    private float shadow = 0f;
    private int exposureLocation;
    private int shadowLocation;

    @Override
    public void initOesProgram() {
        super.initOesProgram();
        // The locations are looked up on the program just built, and the 2D init overwrites the
        // same fields.
        exposureLocation = GLES20.glGetUniformLocation(oesProgram, "exposure");
        shadowLocation = GLES20.glGetUniformLocation(oesProgram, "shadow");
    }

    @Override
    public void initProgram2D() {
        super.initProgram2D();
        exposureLocation = GLES20.glGetUniformLocation(program2D, "exposure");
        shadowLocation = GLES20.glGetUniformLocation(program2D, "shadow");
    }

    @Override
    public void onInit() {
        // Pushes both stored values, so settings made before initialisation take effect.
        setExposure(exposure);
        setShadow(shadow);
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
        setUniformFloat(exposureLocation, exposure);
    }

    public void setShadow(float shadow) {
        this.shadow = shadow;
        setUniformFloat(shadowLocation, shadow);
    }

    @Override
    public String getFragmentShader2D() {
        // Example: exposure 1 doubles 0.3 to 0.6. With exposure 0 and shadow 0.5, grey 0.2 has
        // luma 0.2 and becomes 0.2 + 0.5 * 0.8 * 0.8 = 0.52. Luma is clamped, so pixels at or
        // above 1 get no lift.
        return "precision mediump float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float exposure;\nuniform float shadow;\n" +
                "void main() {\n" +
                "vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "color.rgb = color.rgb * pow(2.0, exposure);\nfloat luma = dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));\ncolor.rgb = color.rgb + shadow * (1.0 - color.rgb) * (1.0 - clamp(luma, 0.0, 1.0));\n" +
                "gl_FragColor = color;\n" +
                "}";
    }
}
