/*
 * Renders each frame as a grayscale pencil-style sketch. The shader takes a Sobel gradient of
 * averaged gray values over the 3 by 3 neighbourhood, turns strong edges mid-gray and the rest
 * near white, then applies contrast, brightness and fade. The four settings are held in fields,
 * sent by their setters and resent by onInit, while setSize sends the frame size and the one-pixel
 * neighbour step. initOesProgram and initProgram2D fill the same handle fields, so the handles
 * match whichever program was set up last.
 */
package garteto.shader;

import android.opengl.GLES20;

import com.renlenex.camera2.gl.GlFilter;

public final class SketchFilter extends GlFilter {

    /**
     * Percentage of the original frame mixed back in, 0 to 100; 0 shows only the sketch.
     */
    private float fade = 0f;
    /**
     * Scales the gradient by lines / 500, so the default 50 multiplies it by 0.1; higher values
     * push more pixels past the edge threshold.
     */
    private float lines = 50f;
    /**
     * 50 is neutral; the effect colour is multiplied by brightness / 50.
     */
    private float brightness = 50f;
    /**
     * 50 is neutral; colours are stretched around 0.5 by contrast / 50.
     */
    private float contrast = 50f;

    /**
     * Neighbour step in pixels; only setSize sends it, and nothing changes it.
     */
    private float scaleFactor = 1.f; // constant

    /**
     * Uniform locations, looked up again by each init method for its own program.
     */
    private int fadeHandle;
    private int linesHandle;
    private int brightnessHandle;
    private int contrastHandle;

    private int textureWidthHandle;
    private int textureHeightHandle;
    private int scaleFactorHandle;


    @Override
    public String getFragmentShaderOes() {

        // initLastParams shifts r, g, b by -0.5, scales the whole vector by contrast / 50, shifts
        // back, scales again by brightness / 50 and clamps r, g, b to 0 to 1. Alpha takes both
        // scalings but not the shift or the clamp. With contrast 100 and brightness 50, white 1.0
        // becomes 1.5 and clamps to 1.0, while 0.5 stays 0.5. The fade mix then weights all four
        // components.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "uniform float scaleFactor;\n" +
                "uniform float textureSize;\n" +
                "uniform float textureWidth;\n" +
                "uniform float textureHeight;\n" +
                "\n" +
                "uniform float fade;\n" +
                "uniform float contrast;\n" +
                "uniform float brightness;\n" +
                "uniform float lines;\n" +
                "\n" +
                "float getGray(float x,float y){" +
                "if(x<0.0){" +
                    "x = 0.0;\n" +
                "}else if(x>=textureWidth){" +
                "x = textureWidth - 1.0;\n" +
                "}" +
                "if(y<0.0){"+
                "y = 0.0;\n" +
                "}else if(y>=textureHeight){"+
                "y = textureHeight - 1.0;\n" +
                "}" +
                "x/=textureWidth;\n" +
                "y/=textureHeight;\n" +
                "vec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));\n" +
                "float r = vTempColor.r*255.0;\n" +
                "float g = vTempColor.g*255.0;\n" +
                "float b = vTempColor.b*255.0;\n" +
                "float gray = (r+g+b)/3.0;\n" +
                "return gray;\n" +
                "}" +
                "float saturate_cast(float v){" +
                "if(v<0.0){" +
                "v = 0.0;\n" +
                "}else{"+
                "if(v>255.0){" +
                "v = 255.0;\n" +
                "}"+
                "}"+
                "return v;\n" +
                "}"+
                "vec4 initLastParams(vec4 srcColor,vec4 " +
                "effectColor){effectColor.r-=0.5;\n" +
                "effectColor.g-=0.5;\n" +
                "effectColor.b-=0.5;\n" +
                "effectColor *= (contrast/50.0);\n" +
                "effectColor.r+=0.5;\n" +
                "effectColor.g+=0.5;\n" +
                "effectColor.b+=0.5;\n" +
                "effectColor *= (brightness/50.0);\n" +
                "effectColor.r = clamp(effectColor.r,0.0,1.0);\n" +
                "effectColor.g = clamp(effectColor.g,0.0,1.0);\n" +
                "effectColor.b = clamp(effectColor.b,0.0,1.0);\n" +
                "vec4 destColor = (fade*srcColor+(100.0-fade)*effectColor)/100.0;\n" +
                "return destColor;\n" +
                "}"+
                "void main() {" +
                "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "float fXIndex = textureCoordinate.x*textureWidth;\n" +
                "float fYIndex = textureCoordinate.y*textureHeight;\n" +
                "float tl = getGray(fXIndex-scaleFactor,fYIndex-scaleFactor);\n" +
                "float l =   getGray(fXIndex-scaleFactor,fYIndex);\n" +
                "float bl =  getGray(fXIndex-scaleFactor,fYIndex+scaleFactor);\n" +
                "float t =   getGray(fXIndex,fYIndex-scaleFactor);\n" +
                "float b =  getGray(fXIndex,fYIndex+scaleFactor);\n" +
                "float tr =  getGray(fXIndex+scaleFactor,fYIndex-scaleFactor);\n" +
                "float r =   getGray(fXIndex+scaleFactor,fYIndex);\n" +
                "float br =  getGray(fXIndex+scaleFactor,fYIndex+scaleFactor);\n" +
                "float dX = -tl - 2.0*l - bl + tr + 2.0*r + br;\n" +
                "float dY = -tl - 2.0*t - tr + bl + 2.0*b + br;\n" +
                "float grad = abs(dX) + abs(dY);\n" +
                "grad *= lines/500.0;\n" +
                "grad = saturate_cast(grad);\n" +
                "if(grad>7.0){" +
                "grad = 128.0;\n" +
                "}else{"+
                "grad = 255.0 - grad;\n"+
                "}"+
                "grad/=255.0;\n"+
                "float red = grad;\n" +
                "float green = grad;\n" +
                "float blue = grad;\n" +
                "if(red<0.0){"+
                "red = 0.0;\n"+
                "}else if(red>1.0){"+
                "red = 1.0;\n"+
                "}"+
                "if(green<0.0){"+
                "green = 0.0;\n"+
                "}else if(green>1.0){"+
                "green = 1.0;\n"+
                "}"+
                "if(blue<0.0){"+
                "blue = 0.0;\n"+
                "}else if(blue>1.0){"+
                "blue = 1.0;\n"+
                "}"+
                "vec4 effectColor = vec4(red,green,blue,vColor.a);\n" +
                "gl_FragColor = initLastParams(vColor,effectColor);\n" +
                "}";
    }

    /**
     * Same sketch shader with inputImageTexture as a sampler2D for ordinary 2D textures; both
     * strings must be changed together.
     */
    @Override
    public String getFragmentShader2D() {
        // The output jumps at the threshold: grad 7 maps to 248 / 255, about 0.97, while grad 8
        // maps to 128 / 255, so edges come out as one flat gray rather than a ramp.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float scaleFactor;\n" +
                "uniform float textureSize;\n" +
                "uniform float textureWidth;\n" +
                "uniform float textureHeight;\n" +
                "\n" +
                "uniform float fade;\n" +
                "uniform float contrast;\n" +
                "uniform float brightness;\n" +
                "uniform float lines;\n" +
                "\n" +
                "float getGray(float x,float y){" +
                "if(x<0.0){" +
                "x = 0.0;\n" +
                "}else if(x>=textureWidth){" +
                "x = textureWidth - 1.0;\n" +
                "}" +
                "if(y<0.0){"+
                "y = 0.0;\n" +
                "}else if(y>=textureHeight){"+
                "y = textureHeight - 1.0;\n" +
                "}" +
                "x/=textureWidth;\n" +
                "y/=textureHeight;\n" +
                "vec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));\n" +
                "float r = vTempColor.r*255.0;\n" +
                "float g = vTempColor.g*255.0;\n" +
                "float b = vTempColor.b*255.0;\n" +
                "float gray = (r+g+b)/3.0;\n" +
                "return gray;\n" +
                "}" +
                "float saturate_cast(float v){" +
                "if(v<0.0){" +
                "v = 0.0;\n" +
                "}else{"+
                "if(v>255.0){" +
                "v = 255.0;\n" +
                "}"+
                "}"+
                "return v;\n" +
                "}"+
                "vec4 initLastParams(vec4 srcColor,vec4 " +
                "effectColor){effectColor.r-=0.5;\n" +
                "effectColor.g-=0.5;\n" +
                "effectColor.b-=0.5;\n" +
                "effectColor *= (contrast/50.0);\n" +
                "effectColor.r+=0.5;\n" +
                "effectColor.g+=0.5;\n" +
                "effectColor.b+=0.5;\n" +
                "effectColor *= (brightness/50.0);\n" +
                "effectColor.r = clamp(effectColor.r,0.0,1.0);\n" +
                "effectColor.g = clamp(effectColor.g,0.0,1.0);\n" +
                "effectColor.b = clamp(effectColor.b,0.0,1.0);\n" +
                "vec4 destColor = (fade*srcColor+(100.0-fade)*effectColor)/100.0;\n" +
                "return destColor;\n" +
                "}"+
                "void main() {" +
                "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "float fXIndex = textureCoordinate.x*textureWidth;\n" +
                "float fYIndex = textureCoordinate.y*textureHeight;\n" +
                "float tl = getGray(fXIndex-scaleFactor,fYIndex-scaleFactor);\n" +
                "float l =   getGray(fXIndex-scaleFactor,fYIndex);\n" +
                "float bl =  getGray(fXIndex-scaleFactor,fYIndex+scaleFactor);\n" +
                "float t =   getGray(fXIndex,fYIndex-scaleFactor);\n" +
                "float b =  getGray(fXIndex,fYIndex+scaleFactor);\n" +
                "float tr =  getGray(fXIndex+scaleFactor,fYIndex-scaleFactor);\n" +
                "float r =   getGray(fXIndex+scaleFactor,fYIndex);\n" +
                "float br =  getGray(fXIndex+scaleFactor,fYIndex+scaleFactor);\n" +
                "float dX = -tl - 2.0*l - bl + tr + 2.0*r + br;\n" +
                "float dY = -tl - 2.0*t - tr + bl + 2.0*b + br;\n" +
                "float grad = abs(dX) + abs(dY);\n" +
                "grad *= lines/500.0;\n" +
                "grad = saturate_cast(grad);\n" +
                "if(grad>7.0){" +
                "grad = 128.0;\n" +
                "}else{"+
                "grad = 255.0 - grad;\n"+
                "}"+
                "grad/=255.0;\n"+
                "float red = grad;\n" +
                "float green = grad;\n" +
                "float blue = grad;\n" +
                "if(red<0.0){"+
                "red = 0.0;\n"+
                "}else if(red>1.0){"+
                "red = 1.0;\n"+
                "}"+
                "if(green<0.0){"+
                "green = 0.0;\n"+
                "}else if(green>1.0){"+
                "green = 1.0;\n"+
                "}"+
                "if(blue<0.0){"+
                "blue = 0.0;\n"+
                "}else if(blue>1.0){"+
                "blue = 1.0;\n"+
                "}"+
                "vec4 effectColor = vec4(red,green,blue,vColor.a);\n" +
                "gl_FragColor = initLastParams(vColor,effectColor);\n" +
                "}";
    }

    /**
     * Looks up the uniforms in the OES program once the base class has built it; initProgram2D
     * writes the same fields.
     */
    @Override
    public void initOesProgram() {
        super.initOesProgram();

        fadeHandle = GLES20.glGetUniformLocation(oesProgram, "fade");

        linesHandle = GLES20.glGetUniformLocation(oesProgram, "lines");

        brightnessHandle = GLES20.glGetUniformLocation(oesProgram, "brightness");

        contrastHandle = GLES20.glGetUniformLocation(oesProgram, "contrast");

        textureWidthHandle = GLES20.glGetUniformLocation(oesProgram, "textureWidth");

        textureHeightHandle = GLES20.glGetUniformLocation(oesProgram, "textureHeight");

        scaleFactorHandle = GLES20.glGetUniformLocation(oesProgram, "scaleFactor");

    }

    /**
     * Same lookups against program2D, written into the same fields.
     */
    @Override
    public void initProgram2D() {
        super.initProgram2D();

        fadeHandle = GLES20.glGetUniformLocation(program2D, "fade");

        linesHandle = GLES20.glGetUniformLocation(program2D, "lines");

        brightnessHandle = GLES20.glGetUniformLocation(program2D, "brightness");

        contrastHandle = GLES20.glGetUniformLocation(program2D, "contrast");

        textureWidthHandle = GLES20.glGetUniformLocation(program2D, "textureWidth");

        textureHeightHandle = GLES20.glGetUniformLocation(program2D, "textureHeight");

        scaleFactorHandle = GLES20.glGetUniformLocation(program2D, "scaleFactor");

    }

    /**
     * Base setup runs first, then the stored settings are resent, so values set before the program
     * existed take effect.
     */
    @Override
    public void onInit() {
        super.onInit();
        setFade(fade);
        setLines(lines);
        setBrightness(brightness);
        setContrast(contrast);

    }

    /**
     * Sends the pixel size that getGray uses for clamping and normalizing, plus the neighbour
     * step, which reaches the shader only here.
     */
    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // Lets the shader work in pixels: textureCoordinate times width gives a pixel x, and plus
        // or minus scaleFactor moves to the next pixel.
        setUniformFloat(textureWidthHandle, width);
        setUniformFloat(textureHeightHandle, height);
        setUniformFloat(scaleFactorHandle, scaleFactor);
    }

    /**
     * Stores then sends; the stored value is what onInit resends.
     */
    public void setFade(float fade) {
        this.fade = fade;
        setUniformFloat(fadeHandle, this.fade);
    }

    public void setLines(float lines) {
        this.lines = lines;
        setUniformFloat(linesHandle, this.lines);
    }

    /**
     * Brightness 25 halves the effect colour, so white becomes 0.5; 100 doubles it before the
     * clamp.
     */
    public void setBrightness(float brightness) {
        this.brightness = brightness;
        setUniformFloat(brightnessHandle, this.brightness);
    }

    /**
     * Contrast 0 collapses r, g, b to 0.5 before brightness, and alpha drops to 0 through the same
     * multiply.
     */
    public void setContrast(float contrast) {
        this.contrast = contrast;
        setUniformFloat(contrastHandle, this.contrast);
    }
}
