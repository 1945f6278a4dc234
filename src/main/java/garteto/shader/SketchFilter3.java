/*
 * Builds a GLSL fragment shader that turns each pixel into a posterized, edge-darkened sketch, and
 * feeds its tuning uniforms from Java fields. Two shader strings are produced, identical except
 * for the sampler type: one for an external OES texture and one for a regular 2D texture. The
 * matching init method looks up uniform locations in the program the superclass built. Both init
 * methods write into the same location fields, so setters target whichever program was initialised
 * last. onInit pushes the stored fade, lines, brightness and contrast through their setters, and
 * setSize uploads the texture dimensions and the neighbour offset the shader needs to address
 * pixels.
 */
package garteto.shader;

import android.opengl.GLES20;
import com.renlenex.camera2.gl.GlFilter;

/**
 * Sketch effect: posterized colour darkened along Sobel edges, with contrast and
 * brightness applied and blended back with the original image by the fade percentage.
 */
public final class SketchFilter3 extends GlFilter
{
    /**
     * Percentage of the original image mixed back in: 0 shows only the effect and 100 only the
     * input, since the shader computes (fade*original + (100-fade)*effect)/100.
     */
    private float fade = 0.0F;
    /**
     * Edge strength percentage; the shader scales the Sobel gradient by 2*lines/100, so the
     * default 50 uses the raw gradient and 100 doubles it.
     */
    private float lines = 50.0F;
    /**
     * Brightness in fiftieths: the shader multiplies each channel by brightness/50, so 50 leaves
     * it unchanged and 100 doubles it before clamping.
     */
    private float brightness = 50.0F;
    /**
     * Contrast in fiftieths around mid-grey: each channel becomes (c-0.5)*contrast/50+0.5, so 50
     * is neutral and 0 gives a flat 0.5 grey.
     */
    private float contrast = 50.0F;
    /**
     * Distance in pixels from the centre to the sampled neighbours, for both chroma smoothing and
     * edge detection; it has no setter and is only uploaded from setSize.
     */
    private float scaleFactor = 1.0F;
    /**
     * Uniform locations filled by initOesProgram or initProgram2D; both write these same fields,
     * so they always refer to the program initialised most recently.
     */
    private int fadeLocation;
    private int linesLocation;
    private int brightnessLocation;
    private int contrastLocation;
    private int textureWidthLocation;
    private int textureHeightLocation;
    private int scaleFactorLocation;

    /**
     * Per pixel, smooths chroma vertically, posterizes, darkens Sobel edges, applies contrast and
     * brightness, then blends with the unmodified pixel, all reading an external OES texture.
     */
    @Override
    public final String getFragmentShaderOes()
    {
        String str = "#extension GL_OES_EGL_image_external : require\n";
        str = str + "precision highp float;\n";
        str = str + "varying vec2 textureCoordinate;\n";
        str = str + "uniform samplerExternalOES inputImageTexture;\n";
        str = str + "uniform float scaleFactor;\n";
        str = str + "uniform float textureSize;\n";
        str = str + "uniform float textureWidth;\n";
        str = str + "uniform float textureHeight;\n";
        str = str + "\n";
        str = str + "uniform float fade;\n";
        str = str + "uniform float lines;\n";
        str = str + "uniform float brightness;\n";
        str = str + "uniform float contrast;\n";
        str = str + "\n";
        // Converts a 0..1 colour to a luma/colour-difference triple on a 0..255 scale: luma uses
        // the 0.299/0.587/0.114 weights and U, V are scaled differences from luma; YUVtoRGB below
        // applies the reverse coefficients.
        str = str + "vec3 RGBtoYUV(vec3 rgb){\n";
        str = str + "vec3 yuv = vec3(0.0,0.0,0.0);\n";
        str = str + "float red = rgb.r*255.0;\n";
        str = str + "float green = rgb.g*255.0;\n";
        str = str + "float blue = rgb.b*255.0;\n";
        str = str + "float y = 0.299*red + 0.587*green + 0.114*blue;\n";
        str = str + "float u = (blue-y)*0.565;\n";
        str = str + "float v = (red-y)*0.713;\n";
        str = str + "yuv.r = y;\n";
        str = str + "yuv.g = u;\n";
        str = str + "yuv.b = v;\n";
        str = str + "return yuv;\n";
        str = str + "}\n";
        str = str + "vec3 YUVtoRGB(vec3 yuv){\n";
        str = str + "vec3 rgb = vec3(0.0,0.0,0.0);\n";
        str = str + "rgb.r = yuv.x + 1.403*yuv.z;\n";
        str = str + "rgb.g = yuv.x - 0.344*yuv.y - 0.714*yuv.z;\n";
        str = str + "rgb.b = yuv.x + 1.770*yuv.y;\n";
        str = str + "return rgb;\n";
        str = str + "}\n";
        // Samples at pixel coordinates, clamping to the edge pixel so neighbours outside the frame
        // repeat the border, then returns the plain average of R, G and B on a 0..255 scale; for
        // example (255,0,0) gives 85.
        str = str + "float getGray(float x,float y){";
        str = str + "if(x<0.0){x = 0.0;}else if(x>=textureWidth){x = textureWidth - 1.0;}";
        str = str + "if(y<0.0){y = 0.0;}else if(y>=textureHeight){y = textureHeight - 1.0;}";
        str = str + "x/=textureWidth;y/=textureHeight;";
        str = str + "vec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));";
        str = str + "float r = vTempColor.r*255.0;float g = vTempColor.g*255.0;float b = vTempColor.b*255.0;";
        str = str + "float gray = (r+g+b)/3.0;return gray;";
        str = str + "}";
        // Same clamped pixel-coordinate lookup as getGray, but returns the YUV triple used for
        // chroma smoothing.
        str = str + "vec3 getYUV(float x,float y){";
        str = str + "if(x<0.0){x = 0.0;}else if(x>=textureWidth){x = textureWidth - 1.0;}";
        str = str + "if(y<0.0){y = 0.0;}else if(y>=textureHeight){y = textureHeight - 1.0;}";
        str = str + "x/=textureWidth;y/=textureHeight;";
        str = str + "vec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));";
        str = str + "vec3 yuv = RGBtoYUV(vTempColor.rgb);return yuv;";
        str = str + "}";
        // Clamps to the 0..255 byte range; reconverted colours can leave that range, and so can
        // the edge strength.
        str = str + "float saturate_cast(float v){";
        str = str + "if(v<0.0){v = 0.0;}else{if(v>255.0){v = 255.0;}}return v;";
        str = str + "}";
        // Rounds up to the next multiple of howmuch: with 32, a value of 100 becomes
        // ceil(3.125)*32 = 128 and 0 stays 0, while 255 becomes 256, slightly over 1.0 after the
        // later /255 and only clamped at the end.
        str = str + "float setupLuma(float y,float howmuch){";
        str = str + "y = y/ howmuch;y = ceil(y);y *= howmuch;return y;";
        str = str + "}";
        str = str + "void main() {\n";
        str = str + "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);\n";
        // Converts normalised coordinates to pixel units so offsets of scaleFactor move by whole
        // pixels; the helpers divide back before sampling.
        str = str + "float fXIndex = textureCoordinate.x*textureWidth;";
        str = str + "float fYIndex = textureCoordinate.y*textureHeight;";
        str = str + "vec3 yuv = getYUV(fXIndex,fYIndex);";
        // Samples one and two steps of scaleFactor above and below the centre for the vertical
        // chroma average.
        str = str + "vec3 tyuv = getYUV(fXIndex,fYIndex+scaleFactor);";
        str = str + "vec3 ttyuv = getYUV(fXIndex,fYIndex+2.0*scaleFactor);";
        str = str + "vec3 byuv = getYUV(fXIndex,fYIndex-scaleFactor);";
        str = str + "vec3 bbyuv = getYUV(fXIndex,fYIndex-2.0*scaleFactor);";
        str = str + "float y = yuv.x;";
        // Luma is kept from the centre pixel alone, while U and V are a weighted vertical average:
        // the centre counts three times and each of the four neighbours once, for a total weight
        // of 7, so colour is softened without blurring luma detail.
        str = str + "float u = (tyuv.y+ttyuv.y+byuv.y+bbyuv.y+yuv.y*3.0)/7.0;";
        str = str + "float v = (tyuv.z+ttyuv.z+byuv.z+bbyuv.z+yuv.z*3.0)/7.0;";
        str = str + "vec3 rgb = YUVtoRGB(vec3(y,u,v));";
        str = str + "rgb.r = saturate_cast(rgb.r);";
        str = str + "rgb.g = saturate_cast(rgb.g);";
        str = str + "rgb.b = saturate_cast(rgb.b);";
        // Posterizes each channel into steps of 32 on the 0..255 scale, then returns it to 0..1.
        str = str + "rgb.r = setupLuma(rgb.r,32.0);rgb.g = setupLuma(rgb.g,32.0);rgb.b = setupLuma(rgb.b,32.0);";
        str = str + "rgb.r /= 255.0;rgb.g /= 255.0;rgb.b /= 255.0;";
        // Eight grey values around the centre at distance scaleFactor, named by position
        // (top-left, left, bottom-left and so on), for the Sobel kernels below.
        str = str + "float tl = getGray(fXIndex-scaleFactor,fYIndex-scaleFactor);";
        str = str + "float l =   getGray(fXIndex-scaleFactor,fYIndex);";
        str = str + "float bl =  getGray(fXIndex-scaleFactor,fYIndex+scaleFactor);";
        str = str + "float t =   getGray(fXIndex,fYIndex-scaleFactor);";
        str = str + "float b =  getGray(fXIndex,fYIndex+scaleFactor);";
        str = str + "float tr =  getGray(fXIndex+scaleFactor,fYIndex-scaleFactor);";
        str = str + "float r =   getGray(fXIndex+scaleFactor,fYIndex);";
        str = str + "float br =  getGray(fXIndex+scaleFactor,fYIndex+scaleFactor);";
        // Horizontal and vertical Sobel responses; on a uniform area both are 0, and a step from
        // grey 0 to 255 between the left and right columns gives |dX| = 4*255 = 1020.
        str = str + "float dX = -tl - 2.0*l - bl + tr + 2.0*r + br;";
        str = str + "float dY = -tl - 2.0*t - tr + bl + 2.0*b + br;";
        str = str + "float grad = abs(dX) + abs(dY);";
        str = str + "float sobel = grad*2.0*lines/100.0;sobel = saturate_cast(sobel);sobel = 255.0-sobel;sobel /= 255.0;";
        str = str + "float red = rgb.r*sobel;float green = rgb.g*sobel;float blue = rgb.b*sobel;";
        // Contrast pivots on 0.5 so mid-grey is unaffected; brightness is a plain multiplier
        // applied afterwards.
        str = str + "red = red-0.5;";
        str = str + "green = green-0.5;";
        str = str + "blue = blue-0.5;";
        str = str + "red = red*(contrast/50.0);";
        str = str + "green = green*(contrast/50.0);";
        str = str + "blue = blue*(contrast/50.0);";
        str = str + "red = red+0.5;";
        str = str + "green = green+0.5;";
        str = str + "blue = blue+0.5;";
        str = str + "red = red*(brightness/50.0);";
        str = str + "green = green*(brightness/50.0);";
        str = str + "blue = blue*(brightness/50.0);";
        // Clamps the effect to 0..1 before blending; alpha is taken from the original pixel.
        str = str + "if(red<0.0){red = 0.0;}else if(red>1.0){red = 1.0;}";
        str = str + "if(green<0.0){green = 0.0;}else if(green>1.0){green = 1.0;}";
        str = str + "if(blue<0.0){blue = 0.0;}else if(blue>1.0){blue = 1.0;}";
        str = str + "vec4 effectColor = vec4(red,green,blue,vColor.a);";
        // Blends by fade percentage; with fade 25 each channel is 0.25 of the original plus 0.75
        // of the effect. Both inputs carry the original alpha, so the result keeps it and only RGB
        // is clamped.
        str = str + "vec4 destColor = (fade*vColor+(100.0-fade)*effectColor)/100.0;";
        str = str + "if(destColor.r<0.0){destColor.r = 0.0;}else if(destColor.r>1.0){destColor.r = 1.0;}";
        str = str + "if(destColor.g<0.0){destColor.g = 0.0;}else if(destColor.g>1.0){destColor.g = 1.0;}";
        str = str + "if(destColor.b<0.0){destColor.b = 0.0;}else if(destColor.b>1.0){destColor.b = 1.0;}";
        str = str + "gl_FragColor = destColor;";
        str = str + "}";
        return str;
    }

    /**
     * Same pipeline as the OES shader but reading a regular 2D texture; the two strings are
     * otherwise identical, so edits to the effect belong in both.
     */
    @Override
    public final String getFragmentShader2D()
    {
        String str = "#extension GL_OES_EGL_image_external : require\n";
        str = str + "precision highp float;\n";
        str = str + "varying vec2 textureCoordinate;\n";
        // The only line that differs from the OES version: a regular 2D sampler.
        str = str + "uniform sampler2D inputImageTexture;\n";
        str = str + "uniform float scaleFactor;\n";
        str = str + "uniform float textureSize;\n";
        str = str + "uniform float textureWidth;\n";
        str = str + "uniform float textureHeight;\n";
        str = str + "\n";
        str = str + "uniform float fade;\n";
        str = str + "uniform float lines;\n";
        str = str + "uniform float brightness;\n";
        str = str + "uniform float contrast;\n";
        str = str + "\n";
        str = str + "vec3 RGBtoYUV(vec3 rgb){\n";
        str = str + "vec3 yuv = vec3(0.0,0.0,0.0);\n";
        str = str + "float red = rgb.r*255.0;\n";
        str = str + "float green = rgb.g*255.0;\n";
        str = str + "float blue = rgb.b*255.0;\n";
        str = str + "float y = 0.299*red + 0.587*green + 0.114*blue;\n";
        str = str + "float u = (blue-y)*0.565;\n";
        str = str + "float v = (red-y)*0.713;\n";
        str = str + "yuv.r = y;\n";
        str = str + "yuv.g = u;\n";
        str = str + "yuv.b = v;\n";
        str = str + "return yuv;\n";
        str = str + "}\n";
        str = str + "vec3 YUVtoRGB(vec3 yuv){\n";
        str = str + "vec3 rgb = vec3(0.0,0.0,0.0);\n";
        str = str + "rgb.r = yuv.x + 1.403*yuv.z;\n";
        str = str + "rgb.g = yuv.x - 0.344*yuv.y - 0.714*yuv.z;\n";
        str = str + "rgb.b = yuv.x + 1.770*yuv.y;\n";
        str = str + "return rgb;\n";
        str = str + "}\n";
        str = str + "float getGray(float x,float y){";
        str = str + "if(x<0.0){x = 0.0;}else if(x>=textureWidth){x = textureWidth - 1.0;}";
        str = str + "if(y<0.0){y = 0.0;}else if(y>=textureHeight){y = textureHeight - 1.0;}";
        str = str + "x/=textureWidth;y/=textureHeight;";
        str = str + "vec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));";
        str = str + "float r = vTempColor.r*255.0;float g = vTempColor.g*255.0;float b = vTempColor.b*255.0;";
        str = str + "float gray = (r+g+b)/3.0;return gray;";
        str = str + "}";
        str = str + "vec3 getYUV(float x,float y){";
        str = str + "if(x<0.0){x = 0.0;}else if(x>=textureWidth){x = textureWidth - 1.0;}";
        str = str + "if(y<0.0){y = 0.0;}else if(y>=textureHeight){y = textureHeight - 1.0;}";
        str = str + "x/=textureWidth;y/=textureHeight;";
        str = str + "vec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));";
        str = str + "vec3 yuv = RGBtoYUV(vTempColor.rgb);return yuv;";
        str = str + "}";
        str = str + "float saturate_cast(float v){";
        str = str + "if(v<0.0){v = 0.0;}else{if(v>255.0){v = 255.0;}}return v;";
        str = str + "}";
        str = str + "float setupLuma(float y,float howmuch){";
        str = str + "y = y/ howmuch;y = ceil(y);y *= howmuch;return y;";
        str = str + "}";
        str = str + "void main() {\n";
        str = str + "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);\n";
        str = str + "float fXIndex = textureCoordinate.x*textureWidth;";
        str = str + "float fYIndex = textureCoordinate.y*textureHeight;";
        str = str + "vec3 yuv = getYUV(fXIndex,fYIndex);";
        str = str + "vec3 tyuv = getYUV(fXIndex,fYIndex+scaleFactor);";
        str = str + "vec3 ttyuv = getYUV(fXIndex,fYIndex+2.0*scaleFactor);";
        str = str + "vec3 byuv = getYUV(fXIndex,fYIndex-scaleFactor);";
        str = str + "vec3 bbyuv = getYUV(fXIndex,fYIndex-2.0*scaleFactor);";
        str = str + "float y = yuv.x;";
        str = str + "float u = (tyuv.y+ttyuv.y+byuv.y+bbyuv.y+yuv.y*3.0)/7.0;";
        str = str + "float v = (tyuv.z+ttyuv.z+byuv.z+bbyuv.z+yuv.z*3.0)/7.0;";
        str = str + "vec3 rgb = YUVtoRGB(vec3(y,u,v));";
        str = str + "rgb.r = saturate_cast(rgb.r);";
        str = str + "rgb.g = saturate_cast(rgb.g);";
        str = str + "rgb.b = saturate_cast(rgb.b);";
        str = str + "rgb.r = setupLuma(rgb.r,32.0);rgb.g = setupLuma(rgb.g,32.0);rgb.b = setupLuma(rgb.b,32.0);";
        str = str + "rgb.r /= 255.0;rgb.g /= 255.0;rgb.b /= 255.0;";
        str = str + "float tl = getGray(fXIndex-scaleFactor,fYIndex-scaleFactor);";
        str = str + "float l =   getGray(fXIndex-scaleFactor,fYIndex);";
        str = str + "float bl =  getGray(fXIndex-scaleFactor,fYIndex+scaleFactor);";
        str = str + "float t =   getGray(fXIndex,fYIndex-scaleFactor);";
        str = str + "float b =  getGray(fXIndex,fYIndex+scaleFactor);";
        str = str + "float tr =  getGray(fXIndex+scaleFactor,fYIndex-scaleFactor);";
        str = str + "float r =   getGray(fXIndex+scaleFactor,fYIndex);";
        str = str + "float br =  getGray(fXIndex+scaleFactor,fYIndex+scaleFactor);";
        str = str + "float dX = -tl - 2.0*l - bl + tr + 2.0*r + br;";
        str = str + "float dY = -tl - 2.0*t - tr + bl + 2.0*b + br;";
        str = str + "float grad = abs(dX) + abs(dY);";
        str = str + "float sobel = grad*2.0*lines/100.0;sobel = saturate_cast(sobel);sobel = 255.0-sobel;sobel /= 255.0;";
        str = str + "float red = rgb.r*sobel;float green = rgb.g*sobel;float blue = rgb.b*sobel;";
        str = str + "red = red-0.5;";
        str = str + "green = green-0.5;";
        str = str + "blue = blue-0.5;";
        str = str + "red = red*(contrast/50.0);";
        str = str + "green = green*(contrast/50.0);";
        str = str + "blue = blue*(contrast/50.0);";
        str = str + "red = red+0.5;";
        str = str + "green = green+0.5;";
        str = str + "blue = blue+0.5;";
        str = str + "red = red*(brightness/50.0);";
        str = str + "green = green*(brightness/50.0);";
        str = str + "blue = blue*(brightness/50.0);";
        str = str + "if(red<0.0){red = 0.0;}else if(red>1.0){red = 1.0;}";
        str = str + "if(green<0.0){green = 0.0;}else if(green>1.0){green = 1.0;}";
        str = str + "if(blue<0.0){blue = 0.0;}else if(blue>1.0){blue = 1.0;}";
        str = str + "vec4 effectColor = vec4(red,green,blue,vColor.a);";
        str = str + "vec4 destColor = (fade*vColor+(100.0-fade)*effectColor)/100.0;";
        str = str + "if(destColor.r<0.0){destColor.r = 0.0;}else if(destColor.r>1.0){destColor.r = 1.0;}";
        str = str + "if(destColor.g<0.0){destColor.g = 0.0;}else if(destColor.g>1.0){destColor.g = 1.0;}";
        str = str + "if(destColor.b<0.0){destColor.b = 0.0;}else if(destColor.b>1.0){destColor.b = 1.0;}";
        str = str + "gl_FragColor = destColor;";
        str = str + "}";
        return str;
    }

    /**
     * Lets the superclass build the OES program, then caches its uniform locations;
     * glGetUniformLocation returns -1 for a name that is not an active uniform of the program.
     */
    @Override
    public final void initOesProgram()
    {
        super.initOesProgram();
        this.fadeLocation = GLES20.glGetUniformLocation(this.oesProgram, "fade");
        this.linesLocation = GLES20.glGetUniformLocation(this.oesProgram, "lines");
        this.brightnessLocation = GLES20.glGetUniformLocation(this.oesProgram, "brightness");
        this.contrastLocation = GLES20.glGetUniformLocation(this.oesProgram, "contrast");
        this.textureWidthLocation = GLES20.glGetUniformLocation(this.oesProgram, "textureWidth");
        this.textureHeightLocation = GLES20.glGetUniformLocation(this.oesProgram, "textureHeight");
        this.scaleFactorLocation = GLES20.glGetUniformLocation(this.oesProgram, "scaleFactor");
    }

    /**
     * Same lookups against program2D, overwriting any locations taken from the OES program.
     */
    @Override
    public final void initProgram2D()
    {
        super.initProgram2D();
        this.fadeLocation = GLES20.glGetUniformLocation(this.program2D, "fade");
        this.linesLocation = GLES20.glGetUniformLocation(this.program2D, "lines");
        this.brightnessLocation = GLES20.glGetUniformLocation(this.program2D, "brightness");
        this.contrastLocation = GLES20.glGetUniformLocation(this.program2D, "contrast");
        this.textureWidthLocation = GLES20.glGetUniformLocation(this.program2D, "textureWidth");
        this.textureHeightLocation = GLES20.glGetUniformLocation(this.program2D, "textureHeight");
        this.scaleFactorLocation = GLES20.glGetUniformLocation(this.program2D, "scaleFactor");
    }

    /**
     * Re-sends the current field values, defaults included, through the setters; textureWidth,
     * textureHeight and scaleFactor are left to setSize.
     */
    @Override
    public final void onInit()
    {
        setFade(this.fade);
        setLines(this.lines);
        setBrightness(this.brightness);
        setContrast(this.contrast);
    }

    /**
     * Uploads the frame size the shader uses to convert between normalised and pixel coordinates;
     * the clamping in getGray and getYUV and every neighbour offset depend on it. scaleFactor is
     * uploaded here too, as nothing else sends it.
     */
    @Override
    public final void setSize(int width, int height)
    {
        super.setSize(width, height);
        setUniformFloat(this.textureWidthLocation, width);
        setUniformFloat(this.textureHeightLocation, height);
        setUniformFloat(this.scaleFactorLocation, this.scaleFactor);
    }

    /**
     * Each setter stores the value so onInit can re-send it, then uploads it to the location from
     * the most recent init.
     */
    public final void setFade(float fade)
    {
        this.fade = fade;
        setUniformFloat(this.fadeLocation, this.fade);
    }

    public final void setLines(float lines)
    {
        this.lines = lines;
        setUniformFloat(this.linesLocation, this.lines);
    }

    public final void setBrightness(float brightness)
    {
        this.brightness = brightness;
        setUniformFloat(this.brightnessLocation, this.brightness);
    }

    public final void setContrast(float contrast)
    {
        this.contrast = contrast;
        setUniformFloat(this.contrastLocation, this.contrast);
    }
}
