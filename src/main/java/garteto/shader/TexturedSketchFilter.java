/*
 * Draws a gray stroke image from a frame plus a second bitmap texture. A fragment shader computes
 * a Sobel edge measure of the input, maps it through a tone curve into a line weight, and
 * multiplies that by a gray value sampled from one of four quadrants of the second texture, chosen
 * by the pixel's own gray level. The result is adjusted for contrast and brightness, averaged half
 * and half with the source, and then blended with the source again by fade. setSize sends both
 * textures' dimensions and the sampler unit. Until all four dimensions are positive, the shader
 * passes the source through unchanged.
 */
package garteto.shader;

import android.opengl.GLES20;
import com.renlenex.camera2.gl.BitmapGlFilter;

/**
 * Contrast and brightness default to 50, which is neutral because the shader divides each by 50;
 * fade 0 keeps the full effect. The inherited bitmap field supplies the sizes sent as
 * texture2Width and texture2Height, so the texture sampled as inputImageTexture2 is expected to
 * match it.
 */
public class TexturedSketchFilter extends BitmapGlFilter {
    /**
     * Percentage of the source color kept in the last blend step.
     */
    private float fadeValue = 0f;
    /**
     * Neighbor offset in pixels for the Sobel taps. It is private and only assigned here, so it is
     * always 1.
     */
    private float scaleValue = 1f;

    private float contrastValue = 50f;
    private float brightnessValue = 50f;

    private int scaleFactorLocation;

    private int contrastLocation;
    private int fadeLocation;
    private int brightnessLocation;

    /**
     * Input frame size in pixels. This and the texture2 sizes must all be positive, or the shader
     * outputs the source unchanged.
     */
    private int textureWidthLocation;
    private int textureHeightLocation;
    /**
     * Bitmap size in pixels. getTextureRGB uses half of each dimension as the quadrant size.
     */
    private int texture2WidthLocation;
    private int texture2HeightLocation;
    /**
     * Sampler uniform for the second texture; it takes an int unit index, not a size.
     */
    private int inputImageTexture2Location;

    /**
     * Shader for external OES camera input. main first checks that all four size uniforms are
     * positive; otherwise it outputs the source color. Uniforms start at 0 in GL, so this covers
     * frames drawn before setSize. It then takes the same eight clamped gray taps as a Sobel
     * operator but sums |dX| + |dY|, clamps the sum to 0..255, and applies 255 - (g*(255-g) +
     * 128*g)/255. g = 0 gives 255, g = 100 about 144, and g = 255 gives 127; the darkest value,
     * about 111, occurs near g = 191. Divided by 255, this gives a line weight of 1 on flat areas.
     */
    @Override
    public final String getFragmentShaderOes() {
        // getTextureRGB maps the pixel position into a half-size window of the second texture,
        // with textX = x/textureWidth*halfWidth. It shifts that window by the center pixel's gray
        // level (0..255): below 77 to offset (half, half), 77..127 to (0, half), 128..178 to
        // (half, 0), and 179 or above stays at (0, 0). Coordinates are clamped to size minus one
        // and normalized, and the mean of the sample's r, g and b (0..1) becomes the stroke value.
        // Example: gray 100 at x = 640 of 1280 with a 512-wide bitmap gives textX = 128.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "uniform float scaleFactor;" +
                "uniform float textureWidth;" +
                "uniform float textureHeight;" +
                "uniform sampler2D inputImageTexture2;\n" +
                "uniform float texture2Width;" +
                "uniform float texture2Height;\n" +
                "uniform float fade;" +
                "uniform float contrast;" +
                "uniform float brightness; \n" +
                "float getGray(float x,float y){" +
                "if(x<0.0){" +
                "x = 0.0;" +
                "}else if(x>=textureWidth){" +
                "x = textureWidth - 1.0;" +
                "}" +
                "if(y<0.0){" +
                "y = 0.0;" +
                "}else if(y>=textureHeight){" +
                "y = textureHeight - 1.0;" +
                "}" +
                "x/=textureWidth;" +
                "y/=textureHeight;" +
                "vec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));" +
                "float r = vTempColor.r*255.0;" +
                "float g = vTempColor.g*255.0;" +
                "float b = vTempColor.b*255.0;" +
                "float gray = (r+g+b)/3.0;" +
                "return gray;" +
                "}" +
                "float saturate_cast(float v,float maxValue){" +
                "if(v<0.0){" +
                "v = 0.0;" +
                "}else {" +
                "if(v>maxValue){" +
                "v = maxValue;" +
                "}" +
                "}" +
                "return v;" +
                "}" +
                "float getTextureRGB(float gray,float x,float y,float defaultValue){" +
                "float value = defaultValue;" +
                "float halfsize = texture2Width/2.0;" +
                "float halfsizeY = texture2Height/2.0;" +
                "float textX = x/textureWidth*halfsize;" +
                "float textY =  y/textureHeight*halfsizeY;" +
                "if(gray<77.0) {" +
                "textX += halfsize;" +
                "textY += halfsizeY;" +
                "} else if ( (gray >= 77.0  ) && (gray < 128.0) ){" +
                "textY += halfsizeY;" +
                "} else if((gray >= 128.0 ) && (gray < 179.0)){" +
                "textX += halfsize;" +
                "}else if(gray > 255.0){" +
                "}" +
                "if(textX>=texture2Width){" +
                "textX = texture2Width-1.0;" +
                "}" +
                "if(textY>=texture2Height){" +
                "textY = texture2Height-1.0;" +
                "}" +
                "vec4 color = texture2D(inputImageTexture2, vec2(textX/texture2Width, textY/texture2Height));" +
                "value = (color.r + color.g + color.b)/3.0;" +
                "return value;" +
                "}" +
                "vec4 initLastParams(vec4 srcColor,vec4 effectColor){" +
                "effectColor.r-=0.5;" +
                "effectColor.g-=0.5;" +
                "effectColor.b-=0.5;" +
                "effectColor *= (contrast/50.0);" +
                "effectColor.r+=0.5;" +
                "effectColor.g+=0.5;" +
                "effectColor.b+=0.5;" +
                "effectColor *= (brightness/50.0);" +
                "effectColor.r = saturate_cast(effectColor.r,1.0);" +
                "effectColor.g = saturate_cast(effectColor.g,1.0);" +
                "effectColor.b = saturate_cast(effectColor.b,1.0);" +

                "effectColor = (50.0*srcColor+50.0*effectColor)/100.0;" +
                "vec4 destColor = (fade*srcColor+(100.0-fade)*effectColor)/100.0;" +
                "return destColor;" +
                "}" +
                "void main() {" +
                "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);" +
                "if(textureWidth > 0.0 && textureHeight > 0.0 && texture2Width > 0.0 && texture2Height > 0.0) {" +
                "float fXIndex = textureCoordinate.x*textureWidth;" +
                "float fYIndex = textureCoordinate.y*textureHeight;" +

                "float tl =  getGray(fXIndex-scaleFactor,fYIndex-scaleFactor);" +
                "float l =   getGray(fXIndex-scaleFactor,fYIndex);" +
                "float bl =  getGray(fXIndex-scaleFactor,fYIndex+scaleFactor);" +
                "float t =   getGray(fXIndex,fYIndex-scaleFactor);" +
                "float b =   getGray(fXIndex,fYIndex+scaleFactor);" +
                "float tr =  getGray(fXIndex+scaleFactor,fYIndex-scaleFactor);" +
                "float r =   getGray(fXIndex+scaleFactor,fYIndex);" +
                "float br =  getGray(fXIndex+scaleFactor,fYIndex+scaleFactor);" +

                "float dX = -tl - 2.0*l - bl + tr + 2.0*r + br;" +
                "float dY = -tl - 2.0*t - tr + bl + 2.0*b + br;" +

                "float grad = abs(dX) + abs(dY);" +
                "if(grad<0.0){" +
                "grad = 0.0;" +
                "}else if(grad>255.0){" +
                "grad = 255.0;" +
                "}" +
                "grad =255.0 - (grad*(255.0-grad)+128.0*grad)/255.0;" +
                "if(grad<0.0){" +
                "grad = 0.0;" +
                "}else if(grad>255.0){" +
                "grad = 255.0;" +
                "}" +
                "grad/=255.0;" +
                "float gray = (vColor.r+vColor.g+vColor.b)*255.0/3.0;" +
                "float strokeValue = getTextureRGB(gray,fXIndex,fYIndex,gray/255.0);" +
                "float red = grad*strokeValue;" +
                "float green = grad*strokeValue;" +
                "float blue = grad*strokeValue;" +
                "if(red<0.0){" +
                "red = 0.0;" +
                "}else if(red>1.0){" +
                "red = 1.0;" +
                "}" +
                "if(green<0.0){" +
                "green = 0.0;" +
                "}else if(green>1.0){" +
                "green = 1.0;" +
                "}" +
                "if(blue<0.0){" +
                "blue = 0.0;" +
                "}else if(blue>1.0){" +
                "blue = 1.0;" +
                "}" +
                "vec4 effectColor = vec4(red,green,blue,vColor.a);" +
                "vec4 destColor = initLastParams(vColor, effectColor);" +
                "if(destColor.r < 0.0){" +
                "destColor.r = 0.0;" +
                "} else if(destColor.r > 1.0){" +
                "destColor.r = 1.0;" +
                "}" +
                "if(destColor.g < 0.0){" +
                "destColor.g = 0.0;" +
                "} else if(destColor.g > 1.0){" +
                "destColor.g = 1.0;" +
                "}" +
                "if(destColor.b < 0.0){" +
                "destColor.b = 0.0;" +
                "} else if(destColor.b > 1.0){" +
                "destColor.b = 1.0;" +
                "}" +
                "gl_FragColor = destColor;" +
                "} else {" +
                "gl_FragColor = vColor;" +
                "}" +
                "}";
    }

    /**
     * Identical to the OES shader except the input is a sampler2D. Both strings have to stay in
     * step because the init methods look up the same uniform names in either program.
     */
    @Override
    public final String getFragmentShader2D() {
        // In both variants, line weight times stroke value is written to r, g and b and clamped to
        // 0..1. initLastParams then computes ((c - 0.5)*contrast/50 + 0.5)*brightness/50 per
        // channel, clamps, averages with the source 50/50, and applies fade. The vec4
        // multiplications include alpha, so alpha is also scaled by contrast/50 and brightness/50,
        // and only r, g and b are clamped afterward. At the defaults with fade 0, an effect of 0.8
        // and a source of 0.4 give 0.6.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float scaleFactor;" +
                "uniform float textureWidth;" +
                "uniform float textureHeight;" +
                "uniform sampler2D inputImageTexture2;\n" +
                "uniform float texture2Width;" +
                "uniform float texture2Height;\n" +
                "uniform float fade;" +
                "uniform float contrast;" +
                "uniform float brightness; \n" +
                "float getGray(float x,float y){" +
                "if(x<0.0){" +
                "x = 0.0;" +
                "}else if(x>=textureWidth){" +
                "x = textureWidth - 1.0;" +
                "}" +
                "if(y<0.0){" +
                "y = 0.0;" +
                "}else if(y>=textureHeight){" +
                "y = textureHeight - 1.0;" +
                "}" +
                "x/=textureWidth;" +
                "y/=textureHeight;" +
                "vec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));" +
                "float r = vTempColor.r*255.0;" +
                "float g = vTempColor.g*255.0;" +
                "float b = vTempColor.b*255.0;" +
                "float gray = (r+g+b)/3.0;" +
                "return gray;" +
                "}" +
                "float saturate_cast(float v,float maxValue){" +
                "if(v<0.0){" +
                "v = 0.0;" +
                "}else {" +
                "if(v>maxValue){" +
                "v = maxValue;" +
                "}" +
                "}" +
                "return v;" +
                "}" +
                "float getTextureRGB(float gray,float x,float y,float defaultValue){" +
                "float value = defaultValue;" +
                "float halfsize = texture2Width/2.0;" +
                "float halfsizeY = texture2Height/2.0;" +
                "float textX = x/textureWidth*halfsize;" +
                "float textY =  y/textureHeight*halfsizeY;" +
                "if(gray<77.0) {" +
                "textX += halfsize;" +
                "textY += halfsizeY;" +
                "} else if ( (gray >= 77.0  ) && (gray < 128.0) ){" +
                "textY += halfsizeY;" +
                "} else if((gray >= 128.0 ) && (gray < 179.0)){" +
                "textX += halfsize;" +
                "}else if(gray > 255.0){" +
                "}" +
                "if(textX>=texture2Width){" +
                "textX = texture2Width-1.0;" +
                "}" +
                "if(textY>=texture2Height){" +
                "textY = texture2Height-1.0;" +
                "}" +
                "vec4 color = texture2D(inputImageTexture2, vec2(textX/texture2Width, textY/texture2Height));" +
                "value = (color.r + color.g + color.b)/3.0;" +
                "return value;" +
                "}" +
                "vec4 initLastParams(vec4 srcColor,vec4 effectColor){" +
                "effectColor.r-=0.5;" +
                "effectColor.g-=0.5;" +
                "effectColor.b-=0.5;" +
                "effectColor *= (contrast/50.0);" +
                "effectColor.r+=0.5;" +
                "effectColor.g+=0.5;" +
                "effectColor.b+=0.5;" +
                "effectColor *= (brightness/50.0);" +
                "effectColor.r = saturate_cast(effectColor.r,1.0);" +
                "effectColor.g = saturate_cast(effectColor.g,1.0);" +
                "effectColor.b = saturate_cast(effectColor.b,1.0);" +

                "effectColor = (50.0*srcColor+50.0*effectColor)/100.0;" +
                "vec4 destColor = (fade*srcColor+(100.0-fade)*effectColor)/100.0;" +
                "return destColor;" +
                "}" +
                "void main() {" +
                "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);" +
                "if(textureWidth > 0.0 && textureHeight > 0.0 && texture2Width > 0.0 && texture2Height > 0.0) {" +
                "float fXIndex = textureCoordinate.x*textureWidth;" +
                "float fYIndex = textureCoordinate.y*textureHeight;" +

                "float tl =  getGray(fXIndex-scaleFactor,fYIndex-scaleFactor);" +
                "float l =   getGray(fXIndex-scaleFactor,fYIndex);" +
                "float bl =  getGray(fXIndex-scaleFactor,fYIndex+scaleFactor);" +
                "float t =   getGray(fXIndex,fYIndex-scaleFactor);" +
                "float b =   getGray(fXIndex,fYIndex+scaleFactor);" +
                "float tr =  getGray(fXIndex+scaleFactor,fYIndex-scaleFactor);" +
                "float r =   getGray(fXIndex+scaleFactor,fYIndex);" +
                "float br =  getGray(fXIndex+scaleFactor,fYIndex+scaleFactor);" +

                "float dX = -tl - 2.0*l - bl + tr + 2.0*r + br;" +
                "float dY = -tl - 2.0*t - tr + bl + 2.0*b + br;" +

                "float grad = abs(dX) + abs(dY);" +
                "if(grad<0.0){" +
                "grad = 0.0;" +
                "}else if(grad>255.0){" +
                "grad = 255.0;" +
                "}" +
                "grad =255.0 - (grad*(255.0-grad)+128.0*grad)/255.0;" +
                "if(grad<0.0){" +
                "grad = 0.0;" +
                "}else if(grad>255.0){" +
                "grad = 255.0;" +
                "}" +
                "grad/=255.0;" +
                "float gray = (vColor.r+vColor.g+vColor.b)*255.0/3.0;" +
                "float strokeValue = getTextureRGB(gray,fXIndex,fYIndex,gray/255.0);" +
                "float red = grad*strokeValue;" +
                "float green = grad*strokeValue;" +
                "float blue = grad*strokeValue;" +
                "if(red<0.0){" +
                "red = 0.0;" +
                "}else if(red>1.0){" +
                "red = 1.0;" +
                "}" +
                "if(green<0.0){" +
                "green = 0.0;" +
                "}else if(green>1.0){" +
                "green = 1.0;" +
                "}" +
                "if(blue<0.0){" +
                "blue = 0.0;" +
                "}else if(blue>1.0){" +
                "blue = 1.0;" +
                "}" +
                "vec4 effectColor = vec4(red,green,blue,vColor.a);" +
                "vec4 destColor = initLastParams(vColor, effectColor);" +
                "if(destColor.r < 0.0){" +
                "destColor.r = 0.0;" +
                "} else if(destColor.r > 1.0){" +
                "destColor.r = 1.0;" +
                "}" +
                "if(destColor.g < 0.0){" +
                "destColor.g = 0.0;" +
                "} else if(destColor.g > 1.0){" +
                "destColor.g = 1.0;" +
                "}" +
                "if(destColor.b < 0.0){" +
                "destColor.b = 0.0;" +
                "} else if(destColor.b > 1.0){" +
                "destColor.b = 1.0;" +
                "}" +
                "gl_FragColor = destColor;" +
                "} else {" +
                "gl_FragColor = vColor;" +
                "}" +
                "}";
    }

    /**
     * Resolves all nine uniform locations from oesProgram after the base init. initProgram2D
     * writes the same fields, so the later of the two calls decides which program they refer to.
     */
    @Override
    public final void initOesProgram() {
        super.initOesProgram();
        textureWidthLocation = GLES20.glGetUniformLocation(oesProgram, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(oesProgram, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(oesProgram, "scaleFactor");
        texture2WidthLocation = GLES20.glGetUniformLocation(oesProgram, "texture2Width");
        texture2HeightLocation = GLES20.glGetUniformLocation(oesProgram, "texture2Height");
        // setSize points this sampler at texture unit 1.
        inputImageTexture2Location = GLES20.glGetUniformLocation(oesProgram, "inputImageTexture2");
        fadeLocation = GLES20.glGetUniformLocation(oesProgram, "fade");
        contrastLocation = GLES20.glGetUniformLocation(oesProgram, "contrast");
        brightnessLocation = GLES20.glGetUniformLocation(oesProgram, "brightness");
    }

    /**
     * Same nine lookups against program2D.
     */
    @Override
    public final void initProgram2D() {
        super.initProgram2D();
        textureWidthLocation = GLES20.glGetUniformLocation(program2D, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(program2D, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(program2D, "scaleFactor");
        texture2WidthLocation = GLES20.glGetUniformLocation(program2D, "texture2Width");
        texture2HeightLocation = GLES20.glGetUniformLocation(program2D, "texture2Height");
        inputImageTexture2Location = GLES20.glGetUniformLocation(program2D, "inputImageTexture2");
        fadeLocation = GLES20.glGetUniformLocation(program2D, "fade");
        contrastLocation = GLES20.glGetUniformLocation(program2D, "contrast");
        brightnessLocation = GLES20.glGetUniformLocation(program2D, "brightness");
    }

    /**
     * Pushes the stored fade, contrast and brightness to their locations, or the defaults 0, 50
     * and 50 if no setter has run. Size, scale and the sampler unit are left to setSize.
     */
    @Override
    public final void onInit() {
        setFade(fadeValue);
        setContrast(contrastValue);
        setBrightness(brightnessValue);
    }

    /**
     * Sends the frame size, the bitmap size in pixels, and the one-pixel neighbor offset. The
     * bitmap must be non-null here because its dimensions are read directly. Because the shader
     * passes the source through until all four sizes are positive, the effect appears only after
     * this runs with a non-empty frame and bitmap.
     */
    @Override
    public final void setSize(int width, int height) {
        super.setSize(width, height);
        setUniformFloat(textureWidthLocation, width);
        setUniformFloat(textureHeightLocation, height);
        setUniformFloat(texture2WidthLocation, bitmap.getWidth());
        setUniformFloat(texture2HeightLocation, bitmap.getHeight());
        setUniformFloat(scaleFactorLocation, scaleValue);
        // the second texture is bound to texture unit 1
        setUniformInt(inputImageTexture2Location, 1);
    }

    /**
     * 0 leaves the half-and-half mix of source and effect, and 100 leaves the source alone, so the
     * source never drops below half of the output.
     */
    public final void setFade(float fade) {
        fadeValue = fade;
        setUniformFloat(fadeLocation, fadeValue);
    }

    /**
     * Stretches the stroke tone about 0.5 by contrast/50. At 100, a tone of 0.7 becomes 0.9; at 0,
     * every tone becomes 0.5 before brightness is applied.
     */
    public final void setContrast(float contrast) {
        contrastValue = contrast;
        setUniformFloat(contrastLocation, contrastValue);
    }

    /**
     * Multiplies the contrast-adjusted tone and its alpha by brightness/50 before the color is
     * clamped to 0..1; 50 is neutral.
     */
    public final void setBrightness(float brightness) {
        brightnessValue = brightness;
        setUniformFloat(brightnessLocation, brightnessValue);
    }
}
