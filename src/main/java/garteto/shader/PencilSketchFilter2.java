/*
 * Renders a pencil-sketch look in a fragment shader. Each pixel's edge strength comes from a Sobel
 * operator over the averaged gray of the input. That strength is multiplied by a stroke value
 * sampled from one quadrant of a second texture, with the quadrant chosen by the pixel's
 * brightness. The result is adjusted by contrast and brightness, then blended with the original
 * color by fade. The init methods store uniform locations in shared fields, onInit re-sends the
 * stored parameters, and setSize uploads the frame and stroke-texture sizes the shader needs to
 * work in pixel units.
 */
package garteto.shader;

import android.opengl.GLES20;
import com.renlenex.camera2.gl.BitmapGlFilter;

/**
 * Relies on the parent's program handles, its setUniformFloat helper and its bitmap field, whose
 * dimensions are sent as the second texture's size.
 */
public class PencilSketchFilter2 extends BitmapGlFilter {
    /**
     * Pixel distance from the current pixel to each Sobel sample; no setter exists, so 1.0 keeps
     * the samples on the directly adjacent pixels.
     */
    private float scaleFactor = 1.0f;
    /**
     * Percentage of the original color in the output: 0 shows only the sketch, 100 only the
     * source, and 25 gives 0.25*source + 0.75*sketch.
     */
    private float fade = 0.0f;
    private float contrast = 50.0f;
    private float brightness = 50.0f;
    /**
     * Both init methods write these same location fields, so they refer to whichever program was
     * initialized most recently.
     */
    private int fadeLocation;
    private int contrastLocation;
    private int brightnessLocation;

    /**
     * Frame size in pixels, used by the shader to turn texture coordinates into pixel positions
     * and back.
     */
    private int textureWidthLocation, textureHeightLocation;
    private int scaleFactorLocation;
    private int texture2WidthLocation, texture2HeightLocation;

    /**
     * Edge pass of main: the gray levels (mean of RGB, 0..255) of the eight neighbours scaleFactor
     * pixels away are combined with Sobel weights into dX and dY, and grad = |dX| + |dY| is
     * clamped to 0..255. The remap 255 - (g*(255-g) + 128*g)/255 turns flat areas white and edges
     * gray: g = 0 gives 255, g = 100 about 144, g = 255 gives 127, so the strongest edge is about
     * 0.5 after dividing by 255. getGray clamps neighbour positions to the frame, so border pixels
     * reuse edge samples.
     */
    @Override
    public final String getFragmentShaderOes() {
        // Stroke pass: the whole frame is scaled into one quadrant of the second texture, chosen
        // by the pixel's own gray level. Below 77 uses the quadrant offset by half the width and
        // half the height, 77..128 is offset by half the height, 128..179 by half the width, and
        // 179 or more uses the unshifted quadrant. The RGB output is grad times the average of
        // that sample. initLastParams then applies contrast around 0.5 and brightness as a scale
        // to all four components, alpha included, clamps RGB and blends with the source by fade.
        return "#extension GL_OES_EGL_image_external : require\n"
            + "precision highp float;"
            + "varying vec2 textureCoordinate;"

            + "varying vec2 textureCoordinate2;\n"

            + "uniform samplerExternalOES inputImageTexture;"
            + "uniform sampler2D inputImageTexture2;"

            + "uniform float scaleFactor;"

            + "uniform float textureWidth;"
            + "uniform float textureHeight;\n"

            + "uniform float texture2Width;"
            + "uniform float texture2Height;"

            + "uniform float fade;"
            + "uniform float contrast;"
            + "uniform float brightness;"

            + "float getGray(float x,float y)"
            + "{"
            + "if(x<0.0){x = 0.0;}else if(x>=textureWidth){x = textureWidth - 1.0;}"
            + "if(y<0.0){y = 0.0;}else if(y>=textureHeight){y = textureHeight - 1.0;}"
            + "x/=textureWidth;"
            + "y/=textureHeight;"

            + "vec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));"

            + "float r = vTempColor.r*255.0;"
            + "float g = vTempColor.g*255.0;"
            + "float b = vTempColor.b*255.0;"
            + "float gray = (r+g+b)/3.0;"

            + "return gray;"
            + "}"

            + "float saturate_cast(float v)"
            + "{"
            + "if(v<0.0){v = 0.0;}else{if(v>255.0){v = 255.0;}}"
            + "return v;"
            + "}"

            + "float getTextureRGB(float gray,float x,float y,float defaultValue)"
            + "{"
            + "float value = defaultValue;"

            + "float halfsize = texture2Width/2.0;"
            + "float halfsizeY = texture2Height/2.0;"

            + "float textX = x/textureWidth*halfsize;"
            + "float textY =  y/textureHeight*halfsizeY;"

            + "if ( gray < 77.0 )"
            + "{"
            + "textX += halfsize;"
            + "textY += halfsizeY;"
            + "}"
            + "else if ( (gray >= 77.0  ) && (gray < 128.0) )"
            + "{"
            + "textY += halfsizeY;"
            + "}"
            + "else if ( (gray >= 128.0 ) && (gray < 179.0) )"
            + "{"
            + "textX += halfsize;"
            + "}"
            + "else if(gray > 255.0)"
            + "{"
            + "}"

            + "if(textX>=texture2Width){textX = texture2Width-1.0;}"
            + "if(textY>=texture2Height){textY = texture2Height-1.0;}"

            + "vec4 color = texture2D(inputImageTexture2, vec2(textX/texture2Width,textY/texture2Height));"
            + "value = (color.r+color.g+color.b)/3.0;"

            + "return value;"
            + "}"

            + "vec4 initLastParams(vec4 srcColor,vec4 effectColor)"
            + "{"
            + "effectColor.r-=0.5;"
            + "effectColor.g-=0.5;"
            + "effectColor.b-=0.5;"
            + "effectColor *= (contrast/50.0);"
            + "effectColor.r+=0.5;"
            + "effectColor.g+=0.5;"
            + "effectColor.b+=0.5;"

            + "effectColor *= (brightness/50.0);"
            + "effectColor.r = clamp(effectColor.r,0.0,1.0);"
            + "effectColor.g = clamp(effectColor.g,0.0,1.0);"
            + "effectColor.b = clamp(effectColor.b,0.0,1.0);"

            + "vec4 destColor = (fade*srcColor+(100.0-fade)*effectColor)/100.0;"

            + "return destColor;"
            + "}"

            + "void main() {"
            + "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);"

            + "float fXIndex = textureCoordinate.x*textureWidth;"
            + "float fYIndex = textureCoordinate.y*textureHeight;"

            + "float tl = getGray(fXIndex-scaleFactor,fYIndex-scaleFactor);"
            + "float l =   getGray(fXIndex-scaleFactor,fYIndex);"
            + "float bl =  getGray(fXIndex-scaleFactor,fYIndex+scaleFactor);"

            + "float t =   getGray(fXIndex,fYIndex-scaleFactor);"
            + "float b =  getGray(fXIndex,fYIndex+scaleFactor);"

            + "float tr =  getGray(fXIndex+scaleFactor,fYIndex-scaleFactor);"
            + "float r =   getGray(fXIndex+scaleFactor,fYIndex);"
            + "float br =  getGray(fXIndex+scaleFactor,fYIndex+scaleFactor);"


            + "float dX = -tl - 2.0*l - bl + tr + 2.0*r + br;"
            + "float dY = -tl - 2.0*t - tr + bl + 2.0*b + br;"
            + "float grad = abs(dX) + abs(dY);"

            + "if(grad<0.0){grad = 0.0;}else if(grad>255.0){grad = 255.0;}"
            + "grad =255.0 - (grad*(255.0-grad)+128.0*grad)/255.0;"
            + "if(grad<0.0){grad = 0.0;}else if(grad>255.0){grad = 255.0;}grad/=255.0;"

            + "float gray = (vColor.r+vColor.g+vColor.b)*255.0/3.0;"
            + "float strokeValue = getTextureRGB(gray,fXIndex,fYIndex,gray/255.0);"
            + "float red = grad*strokeValue;"
            + "float green = grad*strokeValue;"
            + "float blue = grad*strokeValue;"

            + "if(red<0.0){red = 0.0;}else if(red>1.0){red = 1.0;}"
            + "if(green<0.0){green = 0.0;}else if(green>1.0){green = 1.0;}"
            + "if(blue<0.0){blue = 0.0;}else if(blue>1.0){blue = 1.0;}"

            + "vec4 effectColor = vec4(red,green,blue,vColor.a);"

            + "vec4 destColor = initLastParams(vColor,effectColor);"

            + "if(destColor.r<0.0){destColor.r = 0.0;}else if(destColor.r>1.0){destColor.r = 1.0;}"
            + "if(destColor.g<0.0){destColor.g = 0.0;}else if(destColor.g>1.0){destColor.g = 1.0;}"
            + "if(destColor.b<0.0){destColor.b = 0.0;}else if(destColor.b>1.0){destColor.b = 1.0;}"

            + "gl_FragColor = destColor;"
            + "}";
    }

    /**
     * Same program as the OES variant except that inputImageTexture is a sampler2D, for frames
     * already in a regular texture; a change to the shader math has to be made in both strings.
     */
    @Override
    public final String getFragmentShader2D() {
        return "#extension GL_OES_EGL_image_external : require\n"
            + "precision highp float;"
            + "varying vec2 textureCoordinate;"

            + "varying vec2 textureCoordinate2;\n"

            + "uniform sampler2D inputImageTexture;"
            + "uniform sampler2D inputImageTexture2;"

            + "uniform float scaleFactor;"

            + "uniform float textureWidth;"
            + "uniform float textureHeight;\n"

            + "uniform float texture2Width;"
            + "uniform float texture2Height;"

            + "uniform float fade;"
            + "uniform float contrast;"
            + "uniform float brightness;"

            + "float getGray(float x,float y)"
            + "{"
            + "if(x<0.0){x = 0.0;}else if(x>=textureWidth){x = textureWidth - 1.0;}"
            + "if(y<0.0){y = 0.0;}else if(y>=textureHeight){y = textureHeight - 1.0;}"
            + "x/=textureWidth;"
            + "y/=textureHeight;"

            + "vec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));"

            + "float r = vTempColor.r*255.0;"
            + "float g = vTempColor.g*255.0;"
            + "float b = vTempColor.b*255.0;"
            + "float gray = (r+g+b)/3.0;"

            + "return gray;"
            + "}"

            + "float saturate_cast(float v)"
            + "{"
            + "if(v<0.0){v = 0.0;}else{if(v>255.0){v = 255.0;}}"
            + "return v;"
            + "}"

            + "float getTextureRGB(float gray,float x,float y,float defaultValue)"
            + "{"
            + "float value = defaultValue;"

            + "float halfsize = texture2Width/2.0;"
            + "float halfsizeY = texture2Height/2.0;"

            + "float textX = x/textureWidth*halfsize;"
            + "float textY =  y/textureHeight*halfsizeY;"

            + "if ( gray < 77.0 )"
            + "{"
            + "textX += halfsize;"
            + "textY += halfsizeY;"
            + "}"
            + "else if ( (gray >= 77.0  ) && (gray < 128.0) )"
            + "{"
            + "textY += halfsizeY;"
            + "}"
            + "else if ( (gray >= 128.0 ) && (gray < 179.0) )"
            + "{"
            + "textX += halfsize;"
            + "}"
            + "else if(gray > 255.0)"
            + "{"
            + "}"

            + "if(textX>=texture2Width){textX = texture2Width-1.0;}"
            + "if(textY>=texture2Height){textY = texture2Height-1.0;}"

            + "vec4 color = texture2D(inputImageTexture2, vec2(textX/texture2Width,textY/texture2Height));"
            + "value = (color.r+color.g+color.b)/3.0;"

            + "return value;"
            + "}"

            + "vec4 initLastParams(vec4 srcColor,vec4 effectColor)"
            + "{"
            + "effectColor.r-=0.5;"
            + "effectColor.g-=0.5;"
            + "effectColor.b-=0.5;"
            + "effectColor *= (contrast/50.0);"
            + "effectColor.r+=0.5;"
            + "effectColor.g+=0.5;"
            + "effectColor.b+=0.5;"

            + "effectColor *= (brightness/50.0);"
            + "effectColor.r = clamp(effectColor.r,0.0,1.0);"
            + "effectColor.g = clamp(effectColor.g,0.0,1.0);"
            + "effectColor.b = clamp(effectColor.b,0.0,1.0);"

            + "vec4 destColor = (fade*srcColor+(100.0-fade)*effectColor)/100.0;"

            + "return destColor;"
            + "}"

            + "void main() {"
            + "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);"

            + "float fXIndex = textureCoordinate.x*textureWidth;"
            + "float fYIndex = textureCoordinate.y*textureHeight;"

            + "float tl = getGray(fXIndex-scaleFactor,fYIndex-scaleFactor);"
            + "float l =   getGray(fXIndex-scaleFactor,fYIndex);"
            + "float bl =  getGray(fXIndex-scaleFactor,fYIndex+scaleFactor);"

            + "float t =   getGray(fXIndex,fYIndex-scaleFactor);"
            + "float b =  getGray(fXIndex,fYIndex+scaleFactor);"

            + "float tr =  getGray(fXIndex+scaleFactor,fYIndex-scaleFactor);"
            + "float r =   getGray(fXIndex+scaleFactor,fYIndex);"
            + "float br =  getGray(fXIndex+scaleFactor,fYIndex+scaleFactor);"


            + "float dX = -tl - 2.0*l - bl + tr + 2.0*r + br;"
            + "float dY = -tl - 2.0*t - tr + bl + 2.0*b + br;"
            + "float grad = abs(dX) + abs(dY);"

            + "if(grad<0.0){grad = 0.0;}else if(grad>255.0){grad = 255.0;}"
            + "grad =255.0 - (grad*(255.0-grad)+128.0*grad)/255.0;"
            + "if(grad<0.0){grad = 0.0;}else if(grad>255.0){grad = 255.0;}grad/=255.0;"

            + "float gray = (vColor.r+vColor.g+vColor.b)*255.0/3.0;"
            + "float strokeValue = getTextureRGB(gray,fXIndex,fYIndex,gray/255.0);"
            + "float red = grad*strokeValue;"
            + "float green = grad*strokeValue;"
            + "float blue = grad*strokeValue;"

            + "if(red<0.0){red = 0.0;}else if(red>1.0){red = 1.0;}"
            + "if(green<0.0){green = 0.0;}else if(green>1.0){green = 1.0;}"
            + "if(blue<0.0){blue = 0.0;}else if(blue>1.0){blue = 1.0;}"

            + "vec4 effectColor = vec4(red,green,blue,vColor.a);"

            + "vec4 destColor = initLastParams(vColor,effectColor);"

            + "if(destColor.r<0.0){destColor.r = 0.0;}else if(destColor.r>1.0){destColor.r = 1.0;}"
            + "if(destColor.g<0.0){destColor.g = 0.0;}else if(destColor.g>1.0){destColor.g = 1.0;}"
            + "if(destColor.b<0.0){destColor.b = 0.0;}else if(destColor.b>1.0){destColor.b = 1.0;}"

            + "gl_FragColor = destColor;"
            + "}";
    }

    /**
     * Calls the parent first so oesProgram is built, then resolves each uniform of that program by
     * name.
     */
    @Override
    public final void initOesProgram() {
        super.initOesProgram();
        fadeLocation = GLES20.glGetUniformLocation(oesProgram, "fade");
        contrastLocation = GLES20.glGetUniformLocation(oesProgram, "contrast");
        brightnessLocation = GLES20.glGetUniformLocation(oesProgram, "brightness");
        textureWidthLocation = GLES20.glGetUniformLocation(oesProgram, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(oesProgram, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(oesProgram, "scaleFactor");
        texture2WidthLocation = GLES20.glGetUniformLocation(oesProgram, "texture2Width");
        texture2HeightLocation = GLES20.glGetUniformLocation(oesProgram, "texture2Height");
    }

    /**
     * Mirrors initOesProgram for program2D and overwrites the same location fields.
     */
    @Override
    public final void initProgram2D() {
        super.initProgram2D();
        fadeLocation = GLES20.glGetUniformLocation(program2D, "fade");
        contrastLocation = GLES20.glGetUniformLocation(program2D, "contrast");
        brightnessLocation = GLES20.glGetUniformLocation(program2D, "brightness");
        textureWidthLocation = GLES20.glGetUniformLocation(program2D, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(program2D, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(program2D, "scaleFactor");
        texture2WidthLocation = GLES20.glGetUniformLocation(program2D, "texture2Width");
        texture2HeightLocation = GLES20.glGetUniformLocation(program2D, "texture2Height");
    }

    /**
     * Re-sends the stored fade, contrast and brightness, so values set earlier, or the defaults,
     * reach the shader; the size uniforms are sent by setSize instead.
     */
    @Override
    public final void onInit() {
        setFade(fade);
        setContrast(contrast);
        setBrightness(brightness);
    }

    /**
     * The shader divides by every size sent here, so these uniforms must be uploaded before
     * drawing.
     */
    @Override
    public final void setSize(int width, int height) {
        super.setSize(width, height);
        setUniformFloat(textureWidthLocation, width);
        setUniformFloat(textureHeightLocation, height);
        setUniformFloat(scaleFactorLocation, scaleFactor);
        // The stroke texture size comes from bitmap, so bitmap must be non-null when setSize runs;
        // a 1024x1024 bitmap gives 512x512 quadrants in the shader.
        setUniformFloat(texture2WidthLocation, bitmap.getWidth());
        setUniformFloat(texture2HeightLocation, bitmap.getHeight());
    }

    /**
     * Stores the value, which onInit later resends, and uploads it at once. There is no range
     * check: values outside 0..100 extrapolate the blend, and only the final clamp keeps RGB
     * within 0..1.
     */
    public final void setFade(float fade) {
        this.fade = fade;
        setUniformFloat(fadeLocation, this.fade);
    }

    /**
     * The shader divides by 50, so 75 scales the sketch's distance from 0.5 by 1.5, turning 0.7
     * into 0.8.
     */
    public final void setContrast(float contrast) {
        this.contrast = contrast;
        setUniformFloat(contrastLocation, this.contrast);
    }

    /**
     * Divided by 50 and applied after contrast as a plain multiplier: 25 halves the sketch values
     * and 100 doubles them before the clamp to 0..1.
     */
    public final void setBrightness(float brightness) {
        this.brightness = brightness;
        setUniformFloat(brightnessLocation, this.brightness);
    }

}
