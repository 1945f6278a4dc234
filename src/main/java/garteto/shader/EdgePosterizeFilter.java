/*
 * Produces an edge-weighted color effect on a camera or 2D frame. A fragment shader takes a Sobel
 * gradient of the frame's gray level, scales it by the lines setting, and multiplies it into a
 * luma-quantized, contrast-adjusted copy of the source color. It then blends that result with the
 * original by fade. The two shader strings differ only in input sampler type, and each init method
 * looks up the same uniform names in its own program. Settings are kept in fields so onInit can
 * resend them, while setSize supplies the texture dimensions and neighbor offset that the shader's
 * pixel math divides by.
 */
package garteto.shader;

import android.opengl.GLES20;
import com.renlenex.camera2.gl.GlFilter;

/**
 * The defaults of 50 for lines, brightness and contrast are neutral, because the shader divides
 * each by 50 (lines via 2/100). The default fade of 0 lets the effect fully replace the source.
 */
public final class EdgePosterizeFilter extends GlFilter {
    /**
     * Percentage of the original color kept in the output, used as (src*fade +
     * effect*(100-fade))/100.
     */
    private float fadeValue = 0f;
    /**
     * Edge gain: the gradient magnitude is multiplied by lines/50 before being clamped to 0..255.
     */
    private float linesValue = 50f;
    private float brightnessValue = 50f;
    /**
     * Applied per channel as c*contrast/50 + 0.5 after luma quantization.
     */
    private float contrastValue = 50f;
    /**
     * Distance in pixels from the fragment to each Sobel tap. It is private and only assigned
     * here, so the taps are always the immediate neighbors.
     */
    private float scaleValue = 1f;
    /**
     * Uniform locations filled by whichever init method ran last. GL reports -1 for a name the
     * program does not use.
     */
    private int fadeLocation;
    private int linesLocation;
    private int brightnessLocation;
    private int contrastLocation;
    /**
     * Frame size in pixels, which the shader uses to turn texture coordinates into pixel indices
     * and back.
     */
    private int textureWidthLocation;
    private int textureHeightLocation;
    private int scaleFactorLocation;

    /**
     * Shader for external OES camera textures. getGray clamps a pixel position to [0, size-1],
     * normalizes it back to texture space, and returns the mean of r, g and b on a 0..255 scale.
     * Eight taps at scaleFactor pixels around the fragment feed the Sobel kernels dX and dY. Their
     * Euclidean magnitude times lines/50 is clamped to 0..255 and divided by 255 to give an edge
     * weight in 0..1. Flat regions therefore get weight 0 and turn black before the fade blend.
     */
    @Override
    public final String getFragmentShaderOes() {
        // The source color goes through RGBtoYUV with luma on a 0..255 scale. Luma is snapped to a
        // multiple of 0.25 by ceil(4y - 0.5)/4, so 100.3 becomes ceil(400.7)/4 = 100.25, and
        // YUVtoRGB returns it to 0..1. Each channel becomes c*contrast/50 + 0.5, then is
        // multiplied by the edge weight and brightness/50 and clamped to 0..1. At the defaults, c
        // = 0.4 with edge weight 0.6 gives (0.4+0.5)*0.6 = 0.54. Source alpha passes through
        // unchanged.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "uniform float scaleFactor;\n" +
                "uniform float textureWidth;\n" +
                "uniform float textureHeight;\n" +
                "\n" +
                "uniform float fade;\n" +
                "uniform float lines;\n" +
                "uniform float brightness;\n" +
                "uniform float contrast;\n" +
                "\n" +
                "float getGray(float x,float y){\n" +
                "if(x<0.0){\n" +
                "x = 0.0;\n" +
                "}else if(x>=textureWidth){\n" +
                "x = textureWidth - 1.0;\n" +
                "}\n" +
                "if(y<0.0){\n" +
                "y = 0.0;\n" +
                "}else if(y>=textureHeight){\n" +
                "y = textureHeight - 1.0;\n" +
                "}\n" +
                "x/=textureWidth;\n" +
                "y/=textureHeight;\n" +
                "vec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));\n" +
                "float r = vTempColor.r*255.0;\n" +
                "float g = vTempColor.g*255.0;\n" +
                "float b = vTempColor.b*255.0;\n" +
                "float gray = (r+g+b)/3.0;\n" +
                "return gray;\n" +
                "}\n" +
                "float saturate_cast(float v){\n" +
                "if(v<0.0){\n" +
                "v = 0.0;\n" +
                "} else {\n" +
                "if(v>255.0){\n" +
                "v = 255.0;\n" +
                "}\n" +
                "}\n" +
                "return v;\n" +
                "}\n" +
                "vec3 RGBtoYUV(vec3 rgb) {\n" +
                "vec3 yuv = vec3(0.0,0.0,0.0);\n" +
                "float red = rgb.r*255.0;\n" +
                "float green = rgb.g*255.0;\n" +
                "float blue = rgb.b*255.0;\n" +
                "float y = 0.299*red + 0.587*green + 0.114*blue;\n" +
                "float u = (blue-y)*0.565;\n" +
                "float v = (red-y)*0.713;\n" +
                "yuv.r = y;\n" +
                "yuv.g = u;\n" +
                "yuv.b = v;\n" +
                "return yuv;\n" +
                "}\n" +
                "vec3 YUVtoRGB(vec3 yuv) {\n" +
                "vec3 rgb = vec3(0.0,0.0,0.0);\n" +
                "rgb.r = yuv.x + 1.403*yuv.z;\n" +
                "rgb.g = yuv.x - 0.344*yuv.y - 0.714*yuv.z;\n" +
                "rgb.b = yuv.x + 1.770*yuv.y;\n" +
                "rgb.r/=255.0;\n" +
                "rgb.g/=255.0;\n" +
                "rgb.b/=255.0;\n" +
                "return rgb;\n" +
                "}\n" +
                "float setupLuma(float y,float howmuch) {\n" +
                "y = y/ howmuch;\n" +
                "y += 0.5;\n" +
                "y = floor(y);\n" +
                "y *= howmuch;\n" +
                "return y;\n" +
                "}\n" +
                "\nvoid main() {\n" +
                "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);\n" +

                "float fXIndex = textureCoordinate.x*textureWidth;\n" +
                "float fYIndex = textureCoordinate.y*textureHeight;\n" +

                "float tl = getGray(fXIndex-scaleFactor, fYIndex-scaleFactor);\n" +
                "float l =   getGray(fXIndex-scaleFactor, fYIndex);\n" +
                "float bl =  getGray(fXIndex-scaleFactor, fYIndex+scaleFactor);\n" +

                "float t =   getGray(fXIndex, fYIndex-scaleFactor);\n" +
                "float b =  getGray(fXIndex, fYIndex+scaleFactor);\n" +

                "float tr =  getGray(fXIndex + scaleFactor, fYIndex - scaleFactor);\n" +
                "float r =   getGray(fXIndex + scaleFactor, fYIndex);\n" +
                "float br =  getGray(fXIndex + scaleFactor, fYIndex + scaleFactor);\n" +

                "float dX = -tl - 2.0*l - bl + tr + 2.0*r + br;\n" +
                "float dY = -tl - 2.0*t - tr + bl + 2.0*b + br;\n" +
                "float grad = sqrt(abs(dX*dX) + abs(dY*dY));\n" +


                "float sobel = grad*2.0*lines/100.0;" +
                "sobel = saturate_cast(sobel);" +
                "sobel /= 255.0;" +

                "vec3 yuv = RGBtoYUV(vColor.rgb);" +
                "yuv.x = ((yuv.x * 256.0 / 64.0)-0.5);" +
                "yuv.x = ceil(yuv.x);" +
                "yuv.x *= 64.0;" +
                "yuv.x /= 256.0;" +
                "vec3 rgb = YUVtoRGB(yuv);" +
                "rgb.r = rgb.r*contrast/50.0 + 0.5;" +
                "rgb.g = rgb.g*contrast/50.0 + 0.5;" +
                "rgb.b = rgb.b*contrast/50.0 + 0.5;" +
                "float red = rgb.r*sobel*brightness/50.0;" +
                "float green = rgb.g*sobel*brightness/50.0;" +
                "float blue = rgb.b*sobel*brightness/50.0;" +
                "if(red<0.0) {" +
                "red = 0.0;" +
                "} else if(red>1.0) {" +
                "red = 1.0;" +
                "}" +
                "if(green<0.0) {" +
                "green = 0.0;" +
                "} else if(green>1.0) {" +
                "green = 1.0;" +
                "}" +
                "if(blue<0.0) {" +
                "blue = 0.0;" +
                "} else if(blue>1.0) {" +
                "blue = 1.0;" +
                "}" +

                "red = (vColor.r*fade+red*(100.0-fade))/100.0;" +
                "green = (vColor.g*fade+green*(100.0-fade))/100.0;" +
                "blue = (vColor.b*fade+blue*(100.0-fade))/100.0;" +

                "gl_FragColor = vec4(red,green,blue,vColor.a);" +
                "}";
    }

    /**
     * Same effect as the OES shader but reading a plain sampler2D, for frames already held in a 2D
     * texture. Any change to the effect math has to be made in both strings, and both must keep
     * declaring every uniform the init methods look up.
     */
    @Override
    public final String getFragmentShader2D() {
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float scaleFactor;\n" +
                "uniform float textureWidth;\n" +
                "uniform float textureHeight;\n" +
                "\n" +
                "uniform float fade;\n" +
                "uniform float lines;\n" +
                "uniform float brightness;\n" +
                "uniform float contrast;\n" +
                "\n" +
                "float getGray(float x,float y){\n" +
                "if(x<0.0){\n" +
                "x = 0.0;\n" +
                "}else if(x>=textureWidth){\n" +
                "x = textureWidth - 1.0;\n" +
                "}\n" +
                "if(y<0.0){\n" +
                "y = 0.0;\n" +
                "}else if(y>=textureHeight){\n" +
                "y = textureHeight - 1.0;\n" +
                "}\n" +
                "x/=textureWidth;\n" +
                "y/=textureHeight;\n" +
                "vec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));\n" +
                "float r = vTempColor.r*255.0;\n" +
                "float g = vTempColor.g*255.0;\n" +
                "float b = vTempColor.b*255.0;\n" +
                "float gray = (r+g+b)/3.0;\n" +
                "return gray;\n" +
                "}\n" +
                "float saturate_cast(float v){\n" +
                "if(v<0.0){\n" +
                "v = 0.0;\n" +
                "} else {\n" +
                "if(v>255.0){\n" +
                "v = 255.0;\n" +
                "}\n" +
                "}\n" +
                "return v;\n" +
                "}\n" +
                "vec3 RGBtoYUV(vec3 rgb) {\n" +
                "vec3 yuv = vec3(0.0,0.0,0.0);\n" +
                "float red = rgb.r*255.0;\n" +
                "float green = rgb.g*255.0;\n" +
                "float blue = rgb.b*255.0;\n" +
                "float y = 0.299*red + 0.587*green + 0.114*blue;\n" +
                "float u = (blue-y)*0.565;\n" +
                "float v = (red-y)*0.713;\n" +
                "yuv.r = y;\n" +
                "yuv.g = u;\n" +
                "yuv.b = v;\n" +
                "return yuv;\n" +
                "}\n" +
                "vec3 YUVtoRGB(vec3 yuv) {\n" +
                "vec3 rgb = vec3(0.0,0.0,0.0);\n" +
                "rgb.r = yuv.x + 1.403*yuv.z;\n" +
                "rgb.g = yuv.x - 0.344*yuv.y - 0.714*yuv.z;\n" +
                "rgb.b = yuv.x + 1.770*yuv.y;\n" +
                "rgb.r/=255.0;\n" +
                "rgb.g/=255.0;\n" +
                "rgb.b/=255.0;\n" +
                "return rgb;\n" +
                "}\n" +
                "float setupLuma(float y,float howmuch) {\n" +
                "y = y/ howmuch;\n" +
                "y += 0.5;\n" +
                "y = floor(y);\n" +
                "y *= howmuch;\n" +
                "return y;\n" +
                "}\n" +
                "\nvoid main() {\n" +
                "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);\n" +

                "float fXIndex = textureCoordinate.x*textureWidth;\n" +
                "float fYIndex = textureCoordinate.y*textureHeight;\n" +

                "float tl = getGray(fXIndex-scaleFactor, fYIndex-scaleFactor);\n" +
                "float l =   getGray(fXIndex-scaleFactor, fYIndex);\n" +
                "float bl =  getGray(fXIndex-scaleFactor, fYIndex+scaleFactor);\n" +

                "float t =   getGray(fXIndex, fYIndex-scaleFactor);\n" +
                "float b =  getGray(fXIndex, fYIndex+scaleFactor);\n" +

                "float tr =  getGray(fXIndex + scaleFactor, fYIndex - scaleFactor);\n" +
                "float r =   getGray(fXIndex + scaleFactor, fYIndex);\n" +
                "float br =  getGray(fXIndex + scaleFactor, fYIndex + scaleFactor);\n" +

                "float dX = -tl - 2.0*l - bl + tr + 2.0*r + br;\n" +
                "float dY = -tl - 2.0*t - tr + bl + 2.0*b + br;\n" +
                "float grad = sqrt(abs(dX*dX) + abs(dY*dY));\n" +


                "float sobel = grad*2.0*lines/100.0;" +
                "sobel = saturate_cast(sobel);" +
                "sobel /= 255.0;" +

                "vec3 yuv = RGBtoYUV(vColor.rgb);" +
                "yuv.x = ((yuv.x * 256.0 / 64.0)-0.5);" +
                "yuv.x = ceil(yuv.x);" +
                "yuv.x *= 64.0;" +
                "yuv.x /= 256.0;" +
                "vec3 rgb = YUVtoRGB(yuv);" +
                "rgb.r = rgb.r*contrast/50.0 + 0.5;" +
                "rgb.g = rgb.g*contrast/50.0 + 0.5;" +
                "rgb.b = rgb.b*contrast/50.0 + 0.5;" +
                "float red = rgb.r*sobel*brightness/50.0;" +
                "float green = rgb.g*sobel*brightness/50.0;" +
                "float blue = rgb.b*sobel*brightness/50.0;" +
                "if(red<0.0) {" +
                "red = 0.0;" +
                "} else if(red>1.0) {" +
                "red = 1.0;" +
                "}" +
                "if(green<0.0) {" +
                "green = 0.0;" +
                "} else if(green>1.0) {" +
                "green = 1.0;" +
                "}" +
                "if(blue<0.0) {" +
                "blue = 0.0;" +
                "} else if(blue>1.0) {" +
                "blue = 1.0;" +
                "}" +

                "red = (vColor.r*fade+red*(100.0-fade))/100.0;" +
                "green = (vColor.g*fade+green*(100.0-fade))/100.0;" +
                "blue = (vColor.b*fade+blue*(100.0-fade))/100.0;" +

                "gl_FragColor = vec4(red,green,blue,vColor.a);" +
                "}";
    }

    /**
     * Lets the base class prepare the OES program, then resolves every uniform this filter sets
     * from oesProgram. It writes the same location fields as initProgram2D, so after both run the
     * fields refer to the program of the later call.
     */
    @Override
    public final void initOesProgram() {
        super.initOesProgram();
        fadeLocation = GLES20.glGetUniformLocation(oesProgram, "fade");
        linesLocation = GLES20.glGetUniformLocation(oesProgram, "lines");
        brightnessLocation = GLES20.glGetUniformLocation(oesProgram, "brightness");
        contrastLocation = GLES20.glGetUniformLocation(oesProgram, "contrast");
        textureWidthLocation = GLES20.glGetUniformLocation(oesProgram, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(oesProgram, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(oesProgram, "scaleFactor");
    }

    /**
     * Mirror of initOesProgram for program2D, using the same uniform names.
     */
    @Override
    public final void initProgram2D() {
        super.initProgram2D();
        fadeLocation = GLES20.glGetUniformLocation(program2D, "fade");
        linesLocation = GLES20.glGetUniformLocation(program2D, "lines");
        brightnessLocation = GLES20.glGetUniformLocation(program2D, "brightness");
        contrastLocation = GLES20.glGetUniformLocation(program2D, "contrast");
        textureWidthLocation = GLES20.glGetUniformLocation(program2D, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(program2D, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(program2D, "scaleFactor");
    }

    /**
     * Runs the base init, then replays each stored setting through its setter. The current
     * locations receive the chosen values, or the defaults when no setter has run. Texture size
     * and scaleFactor are not sent here; they wait for setSize.
     */
    @Override
    public final void onInit() {
        super.onInit();
        setFade(fadeValue);
        setLines(linesValue);
        setBrightness(brightnessValue);
        setContrast(contrastValue);
    }

    /**
     * Forwards the size to the base class, then sends width, height and the fixed neighbor offset
     * as floats. The shader divides by both sizes, so this must run before drawing. On a 1280x720
     * frame, one-pixel steps become 1/1280 and 1/720 in texture space.
     */
    @Override
    public final void setSize(int width, int height) {
        super.setSize(width, height);
        setUniformFloat(textureWidthLocation, width);
        setUniformFloat(textureHeightLocation, height);
        setUniformFloat(scaleFactorLocation, scaleValue);
    }

    /**
     * 0 shows only the effect and 100 only the source; 30 gives 0.3*src + 0.7*effect. No clamping
     * is done, so values outside 0..100 extrapolate the blend.
     */
    public final void setFade(float fade) {
        // Kept in the field so onInit can resend it.
        this.fadeValue = fade;
        setUniformFloat(fadeLocation, fadeValue);
    }

    /**
     * At 100 the gradient is doubled, so weaker edges reach full weight. At 0 every edge weight is
     * 0 and the effect is black before the fade blend.
     */
    public final void setLines(float lines) {
        this.linesValue = lines;
        setUniformFloat(linesLocation, linesValue);
    }

    /**
     * Multiplies the edge-weighted color by brightness/50 before each channel is clamped to 0..1.
     * At 50 there is no change and at 100 the color doubles.
     */
    public final void setBrightness(float brightness) {
        this.brightnessValue = brightness;
        setUniformFloat(brightnessLocation, brightnessValue);
    }

    /**
     * At the default 50 a channel c becomes c + 0.5. At 0 every channel becomes 0.5 before the
     * edge weight is applied.
     */
    public final void setContrast(float contrast) {
        this.contrastValue = contrast;
        setUniformFloat(contrastLocation, contrastValue);
    }
}
