/*
 * Applies a per-channel contrast stretch, a per-channel tone correction and a radial darkening
 * toward the frame edges in one fragment pass. Both shader strings share the same math and differ
 * only in sampler type. The init methods collect nine uniform locations. onInit fills a fixed
 * table that maps a mode index to three per-channel correction codes, then uploads mode, contrast,
 * amount and vignette. setSize uploads the frame dimensions and scale factor. Contrast and amount
 * are held as fractions but set as percentages, so onInit multiplies them by 100 to feed them back
 * through their setters.
 */
package garteto.shader;

import android.opengl.GLES20;

import com.renlenex.camera2.gl.GlFilter;

public final class VignetteFilter extends GlFilter{

    /**
     * Vignette strength, used as the falloff exponent; at the default 0 the falloff term is 1
     * everywhere, so nothing is darkened.
     */
    private float vignette = 0.0F;
    /**
     * Stored as a fraction of the percentage passed to setContrast.
     */
    private float contrast = 0.0F;
    /**
     * Correction strength as a fraction; 0.45 corresponds to setAmount(45).
     */
    private float amount = 0.45F;
    /**
     * Divides vignette in the shader and is uploaded only from setSize.
     */
    private float scaleFactor = 1.0F;

    private int vignetteLocation;
    private int contrastLocation;
    private int amountLocation;
    private int modeRLocation;
    private int modeGLocation;
    private int modeBLocation;

    private int textureWidthLocation;
    private int textureHeightLocation;
    private int scaleFactorLocation;

    /**
     * Rows are selected by mode and hold the correction codes for red, green and blue; the table
     * is all zero until onInit fills it.
     */
    private int[][] modeTable = new int[5][3];

    private int mode = 0;
    private boolean tableInitialized = false;

    /**
     * Each 0..255 channel value is stretched linearly between a = 255*contrast/2 and b = 255 - a.
     * Values below a map to 0 and values above b to 255. With contrast 0.2, a is 25.5 and b is
     * 229.5, so 200 becomes 255*174.5/204, about 218. The stretched value then passes through
     * getValueWithCorrector with that channel's code. Code 0 blends toward 32 by amount. Code 2
     * applies an exponent below 1 and code 5 an exponent above 1, each around 128. Any other code,
     * such as 1, leaves the value unchanged.
     */
    @Override
    public final String getFragmentShaderOes() {
        // With amount 0.45, code 0 turns 255 into 0.55*255 + 32*0.45, about 154.7. Code 5 uses
        // exponent 1.9, turning 64 into 128*0.5^1.9, about 34.3. Code 2 uses exponent 1/1.9,
        // turning 64 into about 88.8. Values of 128 and above are handled mirrored, as 256 minus
        // the same curve applied to 256 minus the value.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;" +
                "varying vec2 textureCoordinate;" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "uniform float textureWidth; \n" +
                "uniform float textureHeight; \n" +
                "uniform float scaleFactor;\n" +
                "uniform float vignette;" +
                "uniform float contrast;" +
                "uniform float amount;" +
                "uniform int mode_r;" +
                "uniform int mode_g;" +
                "uniform int mode_b;" +
                "float saturate_cast(float v){" +
                "if(v<0.0){" +
                "v = 0.0;" +
                "}else{" +
                "if(v>255.0){" +
                "v = 255.0;}}return v;}" +
                "float getValueWithCorrector(int mode,float amount,float value){" +
                "float scale = 1.0;" +
                "if(mode == 0){" +
                "scale = 1.0 - amount;" +
                "value = (scale * value + 32.0 * (1.0 - scale));" +
                "}else if(mode == 2){" +
                "scale = 1.0 / (1.0 + 2.0 * amount);" +
                "if(value < 128.0){" +
                "value = 128.0 * pow(value / 128.0, scale);" +
                "}else{" +
                "value = 256.0 - 128.0 * pow((2.0 - value / 128.0), scale);" +
                "}" +
                "}else if(mode == 5){" +
                "scale = 1.0 + 2.0 * amount;" +
                "if(value < 128.0){" +
                "value = 128.0 * pow(value / 128.0, scale);" +
                "}else{" +
                "value = 256.0 - 128.0 * pow((2.0 - value / 128.0), scale);}" +
                "}" +
                "return value;" +
                "}" +
                "void main()" +
                "{" +
                "vec4 color = texture2D(inputImageTexture, textureCoordinate);" +
                "float red = color.r*255.0;" +
                "float green = color.g*255.0;" +
                "float blue = color.b*255.0;" +
                "float b = 255.0* (1.0 - contrast / 2.0);" +
                "float a = 255.0 - b;" +
                "float m = 0.0;" +
                "if(red<a){" +
                "red = getValueWithCorrector(mode_r,amount,0.0);" +
                "}" +
                "else if(red>=a && red<=b){" +
                "m = 255.0 * (red - a) / (b - a);" +
                "red = getValueWithCorrector(mode_r,amount,m);" +
                "}" +
                "else{" +
                "red = getValueWithCorrector(mode_r,amount,255.0);" +
                "}" +
                "if(green<a){" +
                "green = getValueWithCorrector(mode_g,amount,0.0);" +
                "}" +
                "else if(green>=a && green<=b){" +
                "m = 255.0 * (green - a) / (b - a);" +
                "green = getValueWithCorrector(mode_g,amount,m);" +
                "}" +
                "else{" +
                "green = getValueWithCorrector(mode_g,amount,255.0);" +
                "}" +
                "if(blue<a){" +
                "blue = getValueWithCorrector(mode_b,amount,0.0);" +
                "}" +
                "else if(blue>=a && blue<=b){" +
                "m = 255.0 * (blue - a) / (b - a);" +
                "blue = getValueWithCorrector(mode_b,amount,m);" +
                "}" +
                "else{" +
                "blue = getValueWithCorrector(mode_b,amount,255.0);" +
                "}" +
                "float vignette1 = vignette/scaleFactor;" +
                "float distX = (textureCoordinate.x-textureWidth/2.0/textureWidth);" +
                "float distY = (textureCoordinate.y-textureHeight/2.0/textureHeight);" +
                "vec2 dist = vec2(distX, distY);" +
                "dist.x = 1.0 - dot(dist, dist);" +
                "float v = pow(dist.x, vignette1);" +
                "if(v<0.0){" +
                "v = 0.0;" +
                "} else if(v>1.0){" +
                "v = 1.0;" +
                "}" +
                "red = red*v;" +
                "green = green*v;" +
                "blue = blue*v;" +
                "red = saturate_cast(red);" +
                "green = saturate_cast(green);" +
                "blue = saturate_cast(blue);" +
                "red = red/255.0;" +
                "green = green/255.0;" +
                "blue = blue/255.0;" +
                "gl_FragColor = vec4(red,green,blue,color.a);" +
                "}";
    }

    /**
     * Same math as the OES shader apart from its sampler2D input. The vignette factor is pow(1 -
     * d*d, vignette/scaleFactor), where d is the distance from the texture center, since
     * textureWidth/2.0/textureWidth reduces to 0.5. The factor is clamped to 0..1 and multiplies
     * all three channels, so at a corner d*d is 0.5 and vignette 2 gives 0.25. Results are clamped
     * to 0..255 and rescaled to 0..1, and the source alpha is kept.
     */
    @Override
    public final String getFragmentShader2D() {
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;" +
                "varying vec2 textureCoordinate;" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float textureWidth; \n" +
                "uniform float textureHeight; \n" +
                "uniform float scaleFactor;\n" +
                "uniform float vignette;" +
                "uniform float contrast;" +
                "uniform float amount;" +
                "uniform int mode_r;" +
                "uniform int mode_g;" +
                "uniform int mode_b;" +
                "float saturate_cast(float v){" +
                "if(v<0.0){" +
                "v = 0.0;" +
                "}else{" +
                "if(v>255.0){" +
                "v = 255.0;}}return v;}" +
                "float getValueWithCorrector(int mode,float amount,float value){" +
                "float scale = 1.0;" +
                "if(mode == 0){" +
                "scale = 1.0 - amount;" +
                "value = (scale * value + 32.0 * (1.0 - scale));" +
                "}else if(mode == 2){" +
                "scale = 1.0 / (1.0 + 2.0 * amount);" +
                "if(value < 128.0){" +
                "value = 128.0 * pow(value / 128.0, scale);" +
                "}else{" +
                "value = 256.0 - 128.0 * pow((2.0 - value / 128.0), scale);" +
                "}" +
                "}else if(mode == 5){" +
                "scale = 1.0 + 2.0 * amount;" +
                "if(value < 128.0){" +
                "value = 128.0 * pow(value / 128.0, scale);" +
                "}else{" +
                "value = 256.0 - 128.0 * pow((2.0 - value / 128.0), scale);}" +
                "}" +
                "return value;" +
                "}" +
                "void main() {" +
                "vec4 color = texture2D(inputImageTexture, textureCoordinate);" +
                "float red = color.r*255.0;" +
                "float green = color.g*255.0;" +
                "float blue = color.b*255.0;" +
                "float b = 255.0* (1.0 - contrast / 2.0);" +
                "float a = 255.0 - b;" +
                "float m = 0.0;" +
                "if(red<a) {" +
                "red = getValueWithCorrector(mode_r,amount,0.0);" +
                "}" +
                "else if(red>=a && red<=b){" +
                "m = 255.0 * (red - a) / (b - a);" +
                "red = getValueWithCorrector(mode_r,amount,m);" +
                "}" +
                "else{" +
                "red = getValueWithCorrector(mode_r,amount,255.0);" +
                "}" +
                "if(green < a){" +
                "green = getValueWithCorrector(mode_g,amount,0.0);" +
                "}" +
                "else if(green>=a && green<=b){" +
                "m = 255.0 * (green - a) / (b - a);" +
                "green = getValueWithCorrector(mode_g,amount,m);" +
                "}" +
                "else{" +
                "green = getValueWithCorrector(mode_g,amount,255.0);" +
                "}" +
                "if(blue < a){" +
                "blue = getValueWithCorrector(mode_b,amount,0.0);" +
                "}" +
                "else if(blue>=a && blue<=b){" +
                "m = 255.0 * (blue - a) / (b - a);" +
                "blue = getValueWithCorrector(mode_b,amount,m);" +
                "}" +
                "else{" +
                "blue = getValueWithCorrector(mode_b,amount,255.0);" +
                "}" +
                "float vignette1 = vignette/scaleFactor;" +
                "float distX = (textureCoordinate.x-textureWidth/2.0/textureWidth);" +
                "float distY = (textureCoordinate.y-textureHeight/2.0/textureHeight);" +
                "vec2 dist = vec2(distX,distY);" +
                "dist.x = 1.0 - dot(dist, dist);" +
                "float v = pow(dist.x, vignette1);" +
                "if(v<0.0){" +
                "v = 0.0;" +
                "}else if(v>1.0){" +
                "v = 1.0;" +
                "}" +
                "red = red*v;" +
                "green = green*v;" +
                "blue = blue*v;" +
                "red = saturate_cast(red);" +
                "green = saturate_cast(green);" +
                "blue = saturate_cast(blue);" +
                "red = red/255.0;" +
                "green = green/255.0;" +
                "blue = blue/255.0;" +
                "gl_FragColor = vec4(red,green,blue,color.a);" +
                "}";
    }

    @Override
    public final void initOesProgram() {
        // Must follow super.initOesProgram(), which creates the oesProgram queried here.
        super.initOesProgram();
        vignetteLocation = GLES20.glGetUniformLocation(oesProgram, "vignette");
        contrastLocation = GLES20.glGetUniformLocation(oesProgram, "contrast");
        amountLocation = GLES20.glGetUniformLocation(oesProgram, "amount");
        modeRLocation = GLES20.glGetUniformLocation(oesProgram, "mode_r");
        modeGLocation = GLES20.glGetUniformLocation(oesProgram, "mode_g");
        modeBLocation = GLES20.glGetUniformLocation(oesProgram, "mode_b");
        textureWidthLocation = GLES20.glGetUniformLocation(oesProgram, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(oesProgram, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(oesProgram, "scaleFactor");
    }

    @Override
    public final void initProgram2D() {
        super.initProgram2D();
        // Overwrites the same nine location fields as the OES variant with the locations from
        // program2D.
        vignetteLocation = GLES20.glGetUniformLocation(program2D, "vignette");
        contrastLocation = GLES20.glGetUniformLocation(program2D, "contrast");
        amountLocation = GLES20.glGetUniformLocation(program2D, "amount");
        modeRLocation = GLES20.glGetUniformLocation(program2D, "mode_r");
        modeGLocation = GLES20.glGetUniformLocation(program2D, "mode_g");
        modeBLocation = GLES20.glGetUniformLocation(program2D, "mode_b");
        textureWidthLocation = GLES20.glGetUniformLocation(program2D, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(program2D, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(program2D, "scaleFactor");
    }

    @Override
    public final void onInit() {
        // The superclass hook runs first, then the table is filled once before setMode reads it; a
        // setMode call before this point reads only zero codes.
        super.onInit();
        if (!tableInitialized) {
            modeTable[0][0] = 2;
            modeTable[0][1] = 5;
            modeTable[0][2] = 2;
            modeTable[1][0] = 2;
            modeTable[1][1] = 5;
            modeTable[1][2] = 5;
            modeTable[2][0] = 5;
            modeTable[2][1] = 5;
            modeTable[2][2] = 2;
            modeTable[3][0] = 1;
            modeTable[3][1] = 0;
            modeTable[3][2] = 1;
            modeTable[4][0] = 0;
            modeTable[4][1] = 1;
            modeTable[4][2] = 1;
            tableInitialized = true;
        }
        // Contrast and amount are held as fractions, so they are scaled back to percentages for
        // the setters to divide again; for example, 0.45 becomes 45 and returns to 0.45.
        setMode(mode);
        setContrast(contrast * 100);
        setAmount(amount * 100);
        // The vignette uniform is uploaded only here, from the field's current value.
        setUniformFloat(vignetteLocation, vignette);
    }

    @Override
    public final void setSize(int width, int height) {
        super.setSize(width, height);
        // Width and height are sent as floats; the shader uses them only in the center
        // computation, where each cancels out.
        setUniformFloat(textureWidthLocation, width);
        setUniformFloat(textureHeightLocation, height);
        setUniformFloat(scaleFactorLocation, scaleFactor);
    }

    /**
     * Takes a percentage; for example, 20 becomes 0.2, putting the stretch bounds at 25.5 and
     * 229.5, and at 100 both bounds meet at 127.5.
     */
    public final void setContrast(final float contrast) {
        this.contrast = contrast / 100.0F;
        setUniformFloat(contrastLocation, this.contrast);
    }

    /**
     * Takes a percentage and stores the fraction that the shader's corrector uses.
     */
    public final void setAmount(float amount) {
        this.amount = amount / 100.0F;
        setUniformFloat(amountLocation, this.amount);
    }

    /**
     * newMode indexes a row of modeTable, so only 0 to 4 are valid, and other values throw
     * ArrayIndexOutOfBoundsException before any upload. For example, mode 3 sends codes 1, 0, 1,
     * leaving red and blue uncorrected and pulling green toward 32.
     */
    public final void setMode(int newMode) {
        this.mode = newMode;
        setUniformInt(modeRLocation, modeTable[this.mode][0]);
        setUniformInt(modeGLocation, modeTable[this.mode][1]);
        setUniformInt(modeBLocation, modeTable[this.mode][2]);
    }
}
