/*
 * Builds a camera-frame colour effect as two GLSL fragment shaders, one for external OES camera
 * textures and one for ordinary 2D textures, plus the Java code that feeds their uniforms. Each
 * shader multiplies the frame by a brightened, wrap-around shifted copy of itself. It can then
 * replace a region that starts at a second offset with an overlay-style blend of two shifted
 * copies. Finally it mixes the result back toward the untouched frame by a fade percentage. The
 * init methods cache uniform locations from the linked program, and onInit, setSize and the three
 * setters write values through those cached locations, so a program has to be initialised before
 * its values land.
 */
package garteto.shader;

import android.opengl.GLES20;

import com.renlenex.camera2.gl.BitmapGlFilter;

/**
 * Extends BitmapGlFilter, which supplies oesProgram, program2D, bitmap and the setUniform helpers
 * used below.
 */
public class LeftRightBlendFilter extends BitmapGlFilter {

    /**
     * Returns the shader for camera frames held in a samplerExternalOES, which is why it requires
     * the GL_OES_EGL_image_external extension. overlay, temp and src are scaled by 255 as soon as
     * they are read, so the effect math runs in 0–255 channel units and dest is divided back just
     * before the fade mix. getTextureRGB scales its pixel position into
     * texture2Width/texture2Height space and then divides that back out, so the overlay it returns
     * is inputImageTexture read at the fragment's own position. dest starts as that overlay.
     */
    @Override
    public final String getFragmentShaderOes() {
        // Left step: leftU is capped at 99, so left_x = textureWidth·(100−left)/100 stays at least
        // 1% of the width, and left_y is 4.5% of the height. The four branches split the frame at
        // (left_x, left_y) and together cover every in-frame pixel exactly once, subtracting the
        // offset or wrapping by a full width or height, so temp is the frame shifted with
        // wrap-around. Example: width 1000 and leftU 25 give left_x 750, so pixel x 100 reads x
        // 350. setupLum maps a channel of 64 to 127.5 and any channel of 128 or more to 255. dest
        // is then multiplied by lum/255, so 200 becomes 100.
        return "#extension GL_OES_EGL_image_external : require\n" +
                
                "precision highp float;" +
                
                "varying highp vec2 textureCoordinate;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +

                "uniform float scaleFactor;" +
                "uniform float textureSize;" +
                "uniform float textureWidth;" +
                "uniform float textureHeight;" +
                "uniform float texture2Width;" +
                "uniform float texture2Height;\n" +
                "uniform float fade;" +
                "uniform float right;" +
                "uniform float leftU; \n" +

                "float getGray(float x,float y) {" +
                "if(x < 0.0) {" +
                "x = 0.0;" +
                "} else if(x >= textureWidth) {" +
                "x = textureWidth - 1.0;" +
                "}" +
                "if(y < 0.0) {" +
                "y = 0.0;" +
                "} else if(y >= textureHeight) {" +
                "y = textureHeight - 1.0;" +
                "}" +
                "x /= textureWidth;" +
                "y /= textureHeight;" +
                "vec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));" +
                "float r = vTempColor.r*255.0;" +
                "float g = vTempColor.g*255.0;" +
                "float b = vTempColor.b*255.0;" +
                "float gray = (r+g+b)/3.0;" +
                "return gray;" +
                "}" +
                
                "float saturate_cast(float v) {" +
                "if(v < 0.0) {" +
                "v = 0.0;" +
                "} else if(v > 255.0){" +
                "v = 255.0;" +
                "}" +
                "return v;" +
                "}" +
                
                "vec4 getTextureRGB(float x, float y){" +
                    "float textX = x / textureWidth * texture2Width;" +
                    "float textY =  y / textureHeight * texture2Height;" +
                    "vec4 color = texture2D(inputImageTexture, vec2(textX/texture2Width, textY/texture2Height));" +
                    "return color;" +
                "}" +
                
                "float setupLum(float value){" +
                "float UPPER_BOUND = 128.0;" +
                "if(value<UPPER_BOUND) {" +
                "value = 255.0 * value / UPPER_BOUND;" +
                "} else {" +
                "value = 255.0;" +
                "}" +
                
                "return value;" +
                "}" +
                
                "float setupRightLuma(float i,float value){" +
                "float result = 0.0;" +
                
                "if(value < 128.0) {" +
                "result = 2.0*i*value/256.0;" +
                "} else {" +
                "result = 255.0 - (255.0 - 2.0 * (value - 128.0)) * (255.0 - i) / 256.0;" +
                "}" +
                
                "return result;" +
                "}" +
        
                "void main() {\n" +
                    "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);" +
                
                "float left = leftU;if(left > 99.0) {left = 99.0;}" +
                "float left_x = textureWidth * (100.0 - left) / 100.0;" +
                "float left_y = textureHeight * 0.045;" +
                "float right_x = textureWidth * right / 100.0;" +
                "float right_y = textureHeight * 0.065;" +
                "float fXIndex = textureCoordinate.x*textureWidth;" +
                "float fYIndex = textureCoordinate.y*textureHeight;" +
                
                "float y;" +
                "float x;" +
                "vec4 temp;" +
                "float tempRed;" +
                "float tempGreen;" +
                "float tempBlue;" +
                "float lumRed;" +
                "float lumGreen;" +
                "float lumBlue;" +
                "vec4 overlay = getTextureRGB(fXIndex,fYIndex);" +
                "overlay.r = overlay.r*255.0;" +
                "overlay.g = overlay.g*255.0;" +
                "overlay.b = overlay.b*255.0;" +
                "vec4 dest = overlay;" +
                
                "if(fYIndex>=left_y && fYIndex<textureHeight && fXIndex>=left_x && fXIndex < textureWidth) {" +
                "x = fXIndex - left_x;" +
                "y = fYIndex - left_y;" +
                
                "temp = texture2D(inputImageTexture, vec2(x/textureWidth,y/textureHeight));" +
                "temp.r = temp.r*255.0;" +
                "temp.g = temp.g*255.0;" +
                "temp.b = temp.b*255.0;" +
                
                "lumRed = setupLum(temp.r);" +
                "lumGreen = setupLum(temp.g);" +
                "lumBlue = setupLum(temp.b);" +
                
                "dest.r = dest.r*lumRed/255.0;" +
                "dest.g = dest.g*lumGreen/255.0;" +
                "dest.b = dest.b*lumBlue/255.0;" +
                "}" +
                
                "if(fXIndex < left_x && fYIndex < left_y) {" +
                "y = fYIndex + textureHeight - left_y;" +
                "x = fXIndex + textureWidth - left_x;" +
                
                "temp = texture2D(inputImageTexture, vec2(x/textureWidth,y/textureHeight));" +
                "temp.r = temp.r*255.0;" +
                "temp.g = temp.g*255.0;" +
                "temp.b = temp.b*255.0;" +
                
                "lumRed = setupLum(temp.r);" +
                "lumGreen = setupLum(temp.g);" +
                "lumBlue = setupLum(temp.b);" +
                
                "dest.r = dest.r*lumRed/255.0;" +
                "dest.g = dest.g*lumGreen/255.0;" +
                "dest.b = dest.b*lumBlue/255.0;" +
                "}" +
                
                "if(fYIndex>=left_y && fYIndex<textureHeight && fXIndex < left_x) {" +
                "x = fXIndex + textureWidth - left_x;" +
                "y = fYIndex - left_y;" +
                
                "temp = texture2D(inputImageTexture, vec2(x/textureWidth,y/textureHeight));" +
                "temp.r = temp.r*255.0;" +
                "temp.g = temp.g*255.0;" +
                "temp.b = temp.b*255.0;" +
                
                "lumRed = setupLum(temp.r);" +
                "lumGreen = setupLum(temp.g);" +
                "lumBlue = setupLum(temp.b);" +
                
                "dest.r = dest.r*lumRed/255.0;" +
                "dest.g = dest.g*lumGreen/255.0;" +
                "dest.b = dest.b*lumBlue/255.0;" +
                "}" +
                
                "if(fXIndex>=left_x && fXIndex < textureWidth && fYIndex < left_y) {" +
                "x = fXIndex - left_x;" +
                "y = fYIndex + textureHeight - left_y;" +
                
                "temp = texture2D(inputImageTexture, vec2(x/textureWidth,y/textureHeight));" +
                "temp.r = temp.r*255.0;" +
                "temp.g = temp.g*255.0;" +
                "temp.b = temp.b*255.0;" +
                
                "lumRed = setupLum(temp.r);" +
                "lumGreen = setupLum(temp.g);" +
                "lumBlue = setupLum(temp.b);" +
                
                "dest.r = dest.r*lumRed/255.0;" +
                "dest.g = dest.g*lumGreen/255.0;" +
                "dest.b = dest.b*lumBlue/255.0;" +
                "}" +
                
                "if(right < 100.0) {" +
                "if(fYIndex >= right_y && fYIndex < textureHeight && fXIndex >= right_x && fXIndex < textureWidth) {" +
                "x = fXIndex - right_x;" +
                "y = fYIndex - right_y;" +
                
                "vec4 src = texture2D(inputImageTexture, vec2(x/textureWidth, y/textureHeight));" +
                "src.r = src.r*255.0;" +
                "src.g = src.g*255.0;" +
                "src.b = src.b*255.0;" +
                
                "dest.r = setupRightLuma(src.r,temp.r);" +
                "dest.g = setupRightLuma(src.g,temp.g);" +
                "dest.b = setupRightLuma(src.b,temp.b);" +
                "}" +
                "}" +
                
                "dest.r = dest.r/255.0;" +
                "dest.g = dest.g/255.0;" +
                "dest.b = dest.b/255.0;" +
                
                "dest = (fade*vColor+(100.0-fade)*dest)/100.0;" +
                "if(dest.r < 0.0){dest.r = 0.0;} else if(dest.r > 1.0){dest.r = 1.0;}" +
                "if(dest.g < 0.0) {dest.g = 0.0;} else if(dest.g>1.0) {dest.g = 1.0;}" +
                "if(dest.b < 0.0) {dest.b = 0.0;} else if(dest.b > 1.0) {dest.b = 1.0;}" +
                "gl_FragColor = dest;" +
                "}";
    }

    /**
     * Returns the same effect for ordinary sampler2D frames. Apart from the sampler type, the GLSL
     * matches the OES string, so any change to the effect has to be made in both. Right step: it
     * runs only while right < 100, and only for pixels at or past right_x = textureWidth·right/100
     * and right_y = 6.5% of the height. It reads src shifted back by that offset, without
     * wrapping. setupRightLuma(src, temp) then replaces dest, discarding the left multiply, and
     * uses the left step's unbrightened temp. With src 100, a temp of 64 gives 2·100·64/256 = 50,
     * and a temp of 192 gives 255 − 127·155/256 ≈ 178.1.
     */
    @Override
    public final String getFragmentShader2D() {
        // Final mix: dest is brought back to 0–1, then fade acts as the percentage of the
        // untouched frame in (fade·vColor + (100−fade)·dest)/100. A fade of 0 shows only the
        // effect and 100 only the original. With fade 30, vColor 0.8 and dest 0.2, the result is
        // 0.24 + 0.14 = 0.38. Only red, green and blue are clamped to 0–1 afterwards. Alpha is
        // never scaled to 0–255, so it comes out as the same mix of the frame's and the overlay's
        // alpha.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float scaleFactor;" +
                "uniform float textureSize;" +
                "uniform float textureWidth;" +
                "uniform float textureHeight;" +
                "uniform sampler2D inputImageTexture2;\n" +
                "uniform float texture2Width;" +
                "uniform float texture2Height;\n" +
                "uniform float fade;" +
                "uniform float right;" +
                "uniform float leftU; \n" +
                "float getGray(float x,float y) {" +
                "if(x < 0.0) {" +
                "x = 0.0;" +
                "} else if(x >= textureWidth) {" +
                "x = textureWidth - 1.0;" +
                "}" +
                "if(y < 0.0) {" +
                "y = 0.0;" +
                "} else if(y >= textureHeight) {" +
                "y = textureHeight - 1.0;" +
                "}" +
                "x /= textureWidth;" +
                "y /= textureHeight;" +
                "vec4 vTempColor = texture2D(inputImageTexture, vec2(x,y));" +
                "float r = vTempColor.r*255.0;" +
                "float g = vTempColor.g*255.0;" +
                "float b = vTempColor.b*255.0;" +
                "float gray = (r+g+b)/3.0;" +
                "return gray;" +
                "}" +
                
                "float saturate_cast(float v) {" +
                "if(v < 0.0) {" +
                "v = 0.0;" +
                "} else if(v > 255.0){" +
                "v = 255.0;" +
                "}" +
                "return v;" +
                "}" +
                
                "vec4 getTextureRGB(float x, float y){" +
                    "float textX = x / textureWidth * texture2Width;" +
                    "float textY =  y / textureHeight * texture2Height;" +
                    "vec4 color = texture2D(inputImageTexture, vec2(textX/texture2Width, textY/texture2Height));" +
                    "return color;" +
                "}" +
                
                "float setupLum(float value){" +
                "float UPPER_BOUND = 128.0;" +
                "if(value<UPPER_BOUND) {" +
                "value = 255.0 * value / UPPER_BOUND;" +
                "} else {" +
                "value = 255.0;" +
                "}" +
                
                "return value;" +
                "}" +
                
                "float setupRightLuma(float i,float value){" +
                "float result = 0.0;" +
                
                "if(value < 128.0) {" +
                "result = 2.0*i*value/256.0;" +
                "} else {" +
                "result = 255.0 - (255.0 - 2.0 * (value - 128.0)) * (255.0 - i) / 256.0;" +
                "}" +
                
                "return result;" +
                "}" +
                
                "void main() {\n" +
                    "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);" +
                
                "float left = leftU;if(left > 99.0) {left = 99.0;}" +
                "float left_x = textureWidth * (100.0 - left) / 100.0;" +
                "float left_y = textureHeight * 0.045;" +
                "float right_x = textureWidth * right / 100.0;" +
                "float right_y = textureHeight * 0.065;" +
                "float fXIndex = textureCoordinate.x*textureWidth;" +
                "float fYIndex = textureCoordinate.y*textureHeight;" +
                
                "float y;" +
                "float x;" +
                "vec4 temp;" +
                "float tempRed;" +
                "float tempGreen;" +
                "float tempBlue;" +
                "float lumRed;" +
                "float lumGreen;" +
                "float lumBlue;" +
                "vec4 overlay = getTextureRGB(fXIndex,fYIndex);" +
                "overlay.r = overlay.r*255.0;" +
                "overlay.g = overlay.g*255.0;" +
                "overlay.b = overlay.b*255.0;" +
                "vec4 dest = overlay;" +
                
                "if(fYIndex>=left_y && fYIndex<textureHeight && fXIndex>=left_x && fXIndex < textureWidth) {" +
                "x = fXIndex - left_x;" +
                "y = fYIndex - left_y;" +
                
                "temp = texture2D(inputImageTexture, vec2(x/textureWidth,y/textureHeight));" +
                "temp.r = temp.r*255.0;" +
                "temp.g = temp.g*255.0;" +
                "temp.b = temp.b*255.0;" +
                
                "lumRed = setupLum(temp.r);" +
                "lumGreen = setupLum(temp.g);" +
                "lumBlue = setupLum(temp.b);" +
                
                "dest.r = dest.r*lumRed/255.0;" +
                "dest.g = dest.g*lumGreen/255.0;" +
                "dest.b = dest.b*lumBlue/255.0;" +
                "}" +
                
                "if(fXIndex < left_x && fYIndex < left_y) {" +
                "y = fYIndex + textureHeight - left_y;" +
                "x = fXIndex + textureWidth - left_x;" +
                
                "temp = texture2D(inputImageTexture, vec2(x/textureWidth,y/textureHeight));" +
                "temp.r = temp.r*255.0;" +
                "temp.g = temp.g*255.0;" +
                "temp.b = temp.b*255.0;" +
                
                "lumRed = setupLum(temp.r);" +
                "lumGreen = setupLum(temp.g);" +
                "lumBlue = setupLum(temp.b);" +
                
                "dest.r = dest.r*lumRed/255.0;" +
                "dest.g = dest.g*lumGreen/255.0;" +
                "dest.b = dest.b*lumBlue/255.0;" +
                "}" +
                
                "if(fYIndex>=left_y && fYIndex<textureHeight && fXIndex < left_x) {" +
                "x = fXIndex + textureWidth - left_x;" +
                "y = fYIndex - left_y;" +
                
                "temp = texture2D(inputImageTexture, vec2(x/textureWidth,y/textureHeight));" +
                "temp.r = temp.r*255.0;" +
                "temp.g = temp.g*255.0;" +
                "temp.b = temp.b*255.0;" +
                
                "lumRed = setupLum(temp.r);" +
                "lumGreen = setupLum(temp.g);" +
                "lumBlue = setupLum(temp.b);" +
                
                "dest.r = dest.r*lumRed/255.0;" +
                "dest.g = dest.g*lumGreen/255.0;" +
                "dest.b = dest.b*lumBlue/255.0;" +
                "}" +
                
                "if(fXIndex>=left_x && fXIndex < textureWidth && fYIndex < left_y) {" +
                "x = fXIndex - left_x;" +
                "y = fYIndex + textureHeight - left_y;" +
                
                "temp = texture2D(inputImageTexture, vec2(x/textureWidth,y/textureHeight));" +
                "temp.r = temp.r*255.0;" +
                "temp.g = temp.g*255.0;" +
                "temp.b = temp.b*255.0;" +
                
                "lumRed = setupLum(temp.r);" +
                "lumGreen = setupLum(temp.g);" +
                "lumBlue = setupLum(temp.b);" +
                
                "dest.r = dest.r*lumRed/255.0;" +
                "dest.g = dest.g*lumGreen/255.0;" +
                "dest.b = dest.b*lumBlue/255.0;" +
                "}" +
                
                "if(right < 100.0) {" +
                "if(fYIndex >= right_y && fYIndex < textureHeight && fXIndex >= right_x && fXIndex < textureWidth) {" +
                "x = fXIndex - right_x;" +
                "y = fYIndex - right_y;" +
                
                "vec4 src = texture2D(inputImageTexture, vec2(x/textureWidth, y/textureHeight));" +
                "src.r = src.r*255.0;" +
                "src.g = src.g*255.0;" +
                "src.b = src.b*255.0;" +
                
                "dest.r = setupRightLuma(src.r,temp.r);" +
                "dest.g = setupRightLuma(src.g,temp.g);" +
                "dest.b = setupRightLuma(src.b,temp.b);" +
                "}" +
                "}" +
                
                "dest.r = dest.r/255.0;" +
                "dest.g = dest.g/255.0;" +
                "dest.b = dest.b/255.0;" +
                
                "dest = (fade*vColor+(100.0-fade)*dest)/100.0;" +
                "if(dest.r < 0.0){dest.r = 0.0;} else if(dest.r > 1.0){dest.r = 1.0;}" +
                "if(dest.g < 0.0) {dest.g = 0.0;} else if(dest.g>1.0) {dest.g = 1.0;}" +
                "if(dest.b < 0.0) {dest.b = 0.0;} else if(dest.b > 1.0) {dest.b = 1.0;}" +
                "gl_FragColor = dest;" +
                "}";
    }

    /**
     * Sent to the scaleFactor uniform by setSize; nothing in this class changes it from 1.0.
     */
    private float scaleFactor = 1.0f;
    /**
     * Percentage of the original frame in the final mix; the default 0 shows the effect alone.
     */
    private float fade = 0.0f;
    /**
     * Percentage of the width where the right-region blend starts; the default 25 puts right_x at
     * a quarter of the width, and 100 or more turns that step off.
     */
    private float right = 25.0f;
    /**
     * Percentage that sets the left wrap-around shift; the shader caps it at 99, and the default
     * 25 puts left_x at 75% of the width.
     */
    private float leftU = 25.0f;

    /**
     * Uniform locations cached by initOesProgram or initProgram2D. Both methods write these same
     * fields, so the fields hold the locations of whichever program was initialised last.
     */
    private int fadeLocation;
    private int rightLocation;
    private int leftULocation;
    private int textureWidthLocation;
    private int textureHeightLocation;
    private int scaleFactorLocation;
    /**
     * Location of the second sampler uniform, which setSize points at texture unit 1.
     */
    private int inputImageTexture2Location;
    private int texture2WidthLocation;
    private int texture2HeightLocation;

    /**
     * Runs the base class's OES setup first, then reads each uniform this class writes from
     * oesProgram.
     */
    @Override
    public final void initOesProgram() {
        super.initOesProgram();
        // glGetUniformLocation returns -1 for a name the linked program lacks or has dropped as
        // inactive, and GL ignores uniform writes to -1, so a missing uniform fails silently
        // instead of throwing.
        fadeLocation = GLES20.glGetUniformLocation(oesProgram, "fade");
        rightLocation = GLES20.glGetUniformLocation(oesProgram, "right");
        leftULocation = GLES20.glGetUniformLocation(oesProgram, "leftU");
        textureWidthLocation = GLES20.glGetUniformLocation(oesProgram, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(oesProgram, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(oesProgram, "scaleFactor");
        inputImageTexture2Location = GLES20.glGetUniformLocation(oesProgram, "inputImageTexture2");
        texture2WidthLocation = GLES20.glGetUniformLocation(oesProgram, "texture2Width");
        texture2HeightLocation = GLES20.glGetUniformLocation(oesProgram, "texture2Height");
    }

    /**
     * Same lookups as initOesProgram, made against program2D after the base 2D setup.
     */
    @Override
    public final void initProgram2D() {
        super.initProgram2D();
        
        fadeLocation = GLES20.glGetUniformLocation(program2D, "fade");
        rightLocation = GLES20.glGetUniformLocation(program2D, "right");
        leftULocation = GLES20.glGetUniformLocation(program2D, "leftU");
        textureWidthLocation = GLES20.glGetUniformLocation(program2D, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(program2D, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(program2D, "scaleFactor");
        inputImageTexture2Location = GLES20.glGetUniformLocation(program2D, "inputImageTexture2");
        texture2WidthLocation = GLES20.glGetUniformLocation(program2D, "texture2Width");
        texture2HeightLocation = GLES20.glGetUniformLocation(program2D, "texture2Height");
    }

    /**
     * Re-sends the stored fade, right and leftU through their setters, so the uniforms match the
     * Java fields, including the defaults and any values set earlier. This relies on one of the
     * init methods having filled the location fields already.
     */
    @Override
    public final void onInit() {
        setFade(fade);
        setRight(right);
        setLeftU(leftU);
    }

    /**
     * Sends the frame size that both shaders use to turn texture coordinates into pixel positions
     * and back. The left and right offsets are percentages of these values, so stale sizes move
     * the shifted regions.
     */
    @Override
    public final void setSize(int width, int height) {
        super.setSize(width, height);
        setUniformFloat(textureWidthLocation, width);
        setUniformFloat(textureHeightLocation, height);
        setUniformFloat(scaleFactorLocation, scaleFactor);

        // Without a bitmap the second texture is sized like the frame
        if (bitmap != null) {
            // The inherited bitmap's pixel size becomes the second texture's size.
            setUniformFloat(texture2WidthLocation, bitmap.getWidth());
            setUniformFloat(texture2HeightLocation, bitmap.getHeight());
        } else {
            setUniformFloat(texture2WidthLocation, width);
            setUniformFloat(texture2HeightLocation, height);
        }

        // A sampler uniform takes a texture unit index, so this binds inputImageTexture2 to unit
        // 1.
        setUniformInt(inputImageTexture2Location, 1);
    }

    /**
     * Stores the fade percentage and writes it to the fade uniform. Values outside 0–100 are not
     * rejected here; only the shader's final clamp limits the resulting colour.
     */
    public final void setFade(float value) {
        this.fade = value;
        setUniformFloat(fadeLocation, this.fade);
    }
    
    /**
     * Stores right and sends it; at 100 or more the shader skips the right-region blend.
     */
    public final void setRight(float value) {
        this.right = value;
        setUniformFloat(rightLocation, this.right);
    }
    
    /**
     * Stores leftU and sends it unchanged. The cap at 99 happens only in the shader, so the field
     * itself can hold larger values.
     */
    public final void setLeftU(float value) {
        this.leftU = value;
        setUniformFloat(leftULocation, this.leftU);
    }
}
