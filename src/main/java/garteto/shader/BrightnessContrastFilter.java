/*
 * Applies a per-channel color curve, then contrast and brightness scaling, to a camera frame, and
 * blends the result with the unmodified pixel. Two fragment shaders with identical math are
 * supplied: one samples an external OES texture and the other a regular 2D texture. The matching
 * init method looks up the three uniform locations in its compiled program. onInit pushes the
 * stored fade, contrast and brightness to the GPU. Each setter both stores its value and uploads
 * it, so setters reach the GPU only after an init method has filled the location fields.
 */
package garteto.shader;

import android.opengl.GLES20;

import com.renlenex.camera2.gl.GlFilter;

public final class BrightnessContrastFilter extends GlFilter {
    /**
     * Percent weight of the original pixel in the final blend: 0 shows only the filtered color and
     * 100 only the source.
     */
    private float fade = 0.0F;
    /**
     * Contrast and brightness are both neutral at 50, since the shader divides each by 50.0 before
     * multiplying.
     */
    private float contrast = 50.0F;
    private float brightness = 50.0F;
    /**
     * Uniform locations used by both programs; they hold the locations from whichever init method
     * ran last.
     */
    private int fadeLocation;
    private int contrastLocation;
    private int brightnessLocation;

    /**
     * Each channel, scaled to 0..255, first goes through a quadratic k0*x*x + k1*x + k2. Because
     * the GLSL mat3 constructor fills columns, red uses the last three constants, green the middle
     * three and blue the first three. The result is stretched around 128 by contrast/50, scaled by
     * brightness/50 and clamped to 0..255. For example, a curved red of 200 with contrast 100 and
     * brightness 50 gives 72*2+128 = 272, clamped to 255. Alpha passes through unchanged, and the
     * final mix with the source is clamped to 0..1.
     */
    @Override
    public final String getFragmentShaderOes() {
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "\n" +
                "uniform float fade;\n" +
                "uniform float contrast;\n" +
                "uniform float brightness;\n" +
                "\n" +
                "float saturate_cast(float v){" +
                "if(v<0.0){" +
                "v = 0.0;" +
                "}else{" +
                "if(v>255.0){" +
                "v = 255.0;}}return v;}" +
                "void main()" +
                "{" +
                "vec4 color = texture2D(inputImageTexture, textureCoordinate);" +
                "vec4 origColor = color;" +
                "mat3 koeffs = mat3(" +
                "-0.00044460205," +
                "\t0.65847158," +
                "\t66," +
                "-0.0019713987," +
                "\t\t1.408589," +
                "\t0," +
                "-0.0049211006," +
                "\t\t2.7067721," +
                "\t-111.83952" +
                ");" +
                "float red = color.r*255.0;" +
                "float green = color.g*255.0;" +
                "float blue = color.b*255.0;" +
                "float r = koeffs[2][0]*red*red + koeffs[2][1]*red + koeffs[2][2];" +
                "float g = koeffs[1][0]*green*green + koeffs[1][1]*green + koeffs[1][2];" +
                "float b = koeffs[0][0]*blue*blue + koeffs[0][1]*blue + koeffs[0][2];" +
                "float lut_r = saturate_cast(((r-128.0)*contrast/50.0 + 128.0)*brightness/50.0);" +
                "float lut_g = saturate_cast(((g-128.0)*contrast/50.0 + 128.0)*brightness/50.0);" +
                "float lut_b = saturate_cast(((b-128.0)*contrast/50.0 + 128.0)*brightness/50.0);" +
                "color.r = lut_r/255.0;" +
                "color.g = lut_g/255.0;" +
                "color.b = lut_b/255.0;" +
                "color = (fade*origColor+(100.0-fade)*color)/100.0;" +
                "if(color.r<0.0){color.r = 0.0;}else if(color.r>1.0){color.r = 1.0;}" +
                "if(color.g<0.0){color.g = 0.0;}else if(color.g>1.0){color.g = 1.0;}" +
                "if(color.b<0.0){color.b = 0.0;}else if(color.b>1.0){color.b = 1.0;}" +
                "gl_FragColor = color;" +
                "}";
    }

    /**
     * Same math as the OES shader, differing only in reading a sampler2D, so any change to the
     * color math must be made in both strings.
     */
    @Override
    public final String getFragmentShader2D() {
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "\n" +
                "uniform float fade;\n" +
                "uniform float contrast;\n" +
                "uniform float brightness;\n" +
                "\n" +
                "float saturate_cast(float v){" +
                "if(v<0.0){" +
                "v = 0.0;" +
                "}else{" +
                "if(v>255.0){" +
                "v = 255.0;}}return v;}" +
                "void main()" +
                "{" +
                "vec4 color = texture2D(inputImageTexture, textureCoordinate);" +
                "vec4 origColor = color;" +
                "mat3 koeffs = mat3(" +
                "-0.00044460205," +
                "\t0.65847158," +
                "\t66," +
                "-0.0019713987," +
                "\t\t1.408589," +
                "\t0," +
                "-0.0049211006," +
                "\t\t2.7067721," +
                "\t-111.83952" +
                ");" +
                "float red = color.r*255.0;" +
                "float green = color.g*255.0;" +
                "float blue = color.b*255.0;" +
                "float r = koeffs[2][0]*red*red + koeffs[2][1]*red + koeffs[2][2];" +
                "float g = koeffs[1][0]*green*green + koeffs[1][1]*green + koeffs[1][2];" +
                "float b = koeffs[0][0]*blue*blue + koeffs[0][1]*blue + koeffs[0][2];" +
                "float lut_r = saturate_cast(((r-128.0)*contrast/50.0 + 128.0)*brightness/50.0);" +
                "float lut_g = saturate_cast(((g-128.0)*contrast/50.0 + 128.0)*brightness/50.0);" +
                "float lut_b = saturate_cast(((b-128.0)*contrast/50.0 + 128.0)*brightness/50.0);" +
                "color.r = lut_r/255.0;" +
                "color.g = lut_g/255.0;" +
                "color.b = lut_b/255.0;" +
                "color = (fade*origColor+(100.0-fade)*color)/100.0;" +
                "if(color.r<0.0){color.r = 0.0;}else if(color.r>1.0){color.r = 1.0;}" +
                "if(color.g<0.0){color.g = 0.0;}else if(color.g>1.0){color.g = 1.0;}" +
                "if(color.b<0.0){color.b = 0.0;}else if(color.b>1.0){color.b = 1.0;}" +
                "gl_FragColor = color;" +
                "}";
    }

    @Override
    public final void initOesProgram() {
        super.initOesProgram();
        // Runs after super.initOesProgram() because that call creates the oesProgram these lookups
        // query.
        fadeLocation = GLES20.glGetUniformLocation(oesProgram, "fade");
        contrastLocation = GLES20.glGetUniformLocation(oesProgram, "contrast");
        brightnessLocation = GLES20.glGetUniformLocation(oesProgram, "brightness");
    }

    @Override
    public final void initProgram2D() {
        super.initProgram2D();
        // Fills the same three fields as the OES variant, this time from program2D.
        fadeLocation = GLES20.glGetUniformLocation(program2D, "fade");
        contrastLocation = GLES20.glGetUniformLocation(program2D, "contrast");
        brightnessLocation = GLES20.glGetUniformLocation(program2D, "brightness");
    }

    /**
     * Re-uploads the current field values, so the defaults or earlier setter calls take effect in
     * the freshly linked program.
     */
    @Override
    public final void onInit() {
        setFade(fade);
        setContrast(contrast);
        setBrightness(brightness);
    }

    @Override
    public final void setSize(int width, int height) {
        super.setSize(width, height);
    }

    /**
     * Stores the value and uploads it immediately, with no range check. For example, fade 25 gives
     * 25% source and 75% filtered color.
     */
    public final void setFade(final float fade) {
        this.fade = fade;
        setUniformFloat(fadeLocation, this.fade);
    }

    public final void setContrast(final float contrast) {
        this.contrast = contrast;
        setUniformFloat(contrastLocation, this.contrast);
    }

    public final void setBrightness(final float brightness) {
        this.brightness = brightness;
        setUniformFloat(brightnessLocation, this.brightness);
    }
}
