/*
 * Blends a camera or bitmap frame with a second mask texture on the GPU. An integer mode picks
 * alpha, screen, overlay or multiply blending, and a fade percentage then mixes the result back
 * toward the original colour. The same fragment shader is supplied twice, once sampling an
 * external OES texture and once an ordinary 2D texture, and the matching init method looks up
 * uniform locations in the program it just built. onInit pushes the blend mode and fade. setSize
 * pushes the frame dimensions and points the mask sampler at texture unit 1. Until setSize sends a
 * nonzero size, the mask-size uniforms stay at GL's default of 0 and the shader passes frames
 * through unchanged.
 */
package garteto.shader;

import android.opengl.GLES20;

import com.renlenex.camera2.gl.BitmapGlFilter;
import com.renlenex.camera2.masks.Mask;

public class MaskBlendFilter2 extends BitmapGlFilter {

    public Mask mask;
    /**
     * The uniform locations below are shared by both programs. initOesProgram and initProgram2D
     * each overwrite them, so they refer to whichever program was initialized last, and values
     * must be sent after that init.
     */
    private int textureWidthLocation;
    private int textureHeightLocation;
    private int scaleFactorLocation;
    private int texture2WidthLocation;
    private int texture2HeightLocation;
    private int inputImageTexture2Location;
    private int fadeLocation;
    private int blendModeLocation;

    /**
     * Stays at 1 in the shown code and is only sent to the shader from setSize.
     */
    private float scaleFactor = 1f;
    /**
     * Percentage of the original colour kept in the final RGB, normally 0 to 100; with 35 the
     * output is 35% original and 65% blended.
     */
    private float fade = 35f;
    /**
     * Selects the shader branch: 0 passes the frame through, 1 alpha, 2 screen, 3 overlay, 4
     * multiply, and any other value uses the mask colour directly before fading; the default 2 is
     * screen.
     */
    private int blendMode = 2;


    /**
     * Shader for frames held in an external OES texture. The frame and the mask are sampled at the
     * same coordinate, so the mask is stretched over the whole frame. Screen example: frame 0.5
     * and mask 0.5 give 255 - 127.5*127.5/255 = 191.25, that is 0.75, and with fade 35 the channel
     * becomes (35*0.5 + 65*0.75)/100 = 0.6625.
     */
    @Override
    public final String getFragmentShaderOes() {
        // When blendMode is 0 or either mask dimension is not positive, the frame is output
        // unchanged. Otherwise the fade mix touches only RGB, so alpha comes from the blend: frame
        // alpha for screen, overlay and multiply, combined alpha for alpha blend, and mask alpha
        // for any other mode.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;" +
                "varying vec2 textureCoordinate;" +
                "varying vec2 textureCoordinate2;\n" +
                "uniform samplerExternalOES inputImageTexture;" +
                "uniform sampler2D inputImageTexture2;" +
                "uniform float scaleFactor;" +
                "uniform float textureSize;" +
                "uniform float textureWidth;" +
                "uniform float textureHeight;\n" +
                "uniform float texture2Size;" +
                "uniform float texture2Width;" +
                "uniform float texture2Height;" +
                "uniform int blendMode;" +
                "uniform float fade;" +
                "vec4 alphaBlend(vec4 src, vec4 dst){" +
                "vec4 result;" +
                "float resultA = dst.a+src.a*(1.0-dst.a);" +
                "if(resultA == 0.0){" +
                "result = vec4(0.0,0.0,0.0,0.0);" +
                "}else{" +
                "result.r = (dst.r*dst.a+src.r*src.a*(1.0-dst.a))/resultA;" +
                "result.g = (dst.g*dst.a+src.g*src.a*(1.0-dst.a))/resultA;" +
                "result.b = (dst.b*dst.a+src.b*src.a*(1.0-dst.a))/resultA;" +
                "result.a = resultA;" +
                "}" +
                "return result;" +
                "}" +
                "float screenValuesBlend(float srcValue, float destValue){" +
                "srcValue *= 255.0;" +
                "destValue *= 255.0;" +
                "float resultValue = (255.0 - (((255.0 - srcValue)*(255.0-destValue))/255.0));" +
                "return resultValue/255.0;" +
                "}" +
                "vec4 screenBlend(vec4 originColor, vec4 maskColor){" +
                "vec4 result;" +
                "result.r = screenValuesBlend(originColor.r,maskColor.r);" +
                "result.g = screenValuesBlend(originColor.g,maskColor.g);" +
                "result.b = screenValuesBlend(originColor.b,maskColor.b);" +
                "result.a = originColor.a;" +
                "return result;" +
                "}" +
                "float overlayValuesBlend(float srcValue, float destValue){" +
                "srcValue *= 255.0;" +
                "destValue *= 255.0;" +
                "float resultValue;" +
                "if(srcValue>127.5) {" +
                "float unitValue = (255.0-srcValue)/127.5;" +
                "float minValue = srcValue - (255.0-srcValue);" +
                "resultValue =  ((destValue * unitValue) + minValue);" +
                "} else {" +
                "float unitValue =srcValue/127.5;" +
                "resultValue =  (destValue * unitValue);" +
                "}" +
                "return resultValue/255.0;" +
                "}" +
                "vec4 overlayBlend(vec4 originColor, vec4 maskColor) {" +
                "vec4 result;" +
                "result.r = overlayValuesBlend(originColor.r,maskColor.r);" +
                "result.g = overlayValuesBlend(originColor.g,maskColor.g);" +
                "result.b = overlayValuesBlend(originColor.b,maskColor.b);" +
                "result.a = originColor.a;" +
                "return result;" +
                "}" +
                "float multiplyValuesBlend(float srcValue, float destValue) {" +
                "float result = srcValue*destValue;" +
                "if(result<0.0){" +
                "result = 0.0;" +
                "} else if(result>1.0){" +
                "result = 1.0;" +
                "}" +
                "return result;" +
                "}" +
                "vec4 multiplyBlend(vec4 originColor, vec4 maskColor) {" +
                "vec4 result;" +
                "result.r = multiplyValuesBlend(originColor.r,maskColor.r);" +
                "result.g = multiplyValuesBlend(originColor.g,maskColor.g);" +
                "result.b = multiplyValuesBlend(originColor.b,maskColor.b);" +
                "result.a = originColor.a;" +
                "return result;" +
                "}" +
                "void main() { \n" +
                "vec4 origColor = texture2D(inputImageTexture, textureCoordinate);" +
                "vec4 destColor;" +
                "if(blendMode == 0){" +
                "destColor = origColor;" +
                "} else {" +
                "if(texture2Width>0.0 && texture2Height>0.0){" +
                "float fXIndex = textureCoordinate.x*textureWidth;" +
                "float fYIndex = textureCoordinate.y*textureHeight;" +
                "float xInBlendTexture = fXIndex/textureWidth*texture2Width/texture2Height;" +
                "float yInBlendTexture = fYIndex/textureHeight*texture2Height/texture2Width;" +
                "vec4 maskColor = texture2D(inputImageTexture2, vec2(textureCoordinate.x, textureCoordinate.y));" +
                "if(blendMode == 1){" +
                "destColor = alphaBlend(origColor,maskColor);" +
                "}else if(blendMode == 2){" +
                "destColor = screenBlend(origColor,maskColor);" +
                "}else if(blendMode == 3){" +
                "destColor = overlayBlend(origColor,maskColor);" +
                "}else if(blendMode == 4){" +
                "destColor = multiplyBlend(origColor,maskColor);" +
                "}else{" +
                "destColor = maskColor;" +
                "}" +
                "float red = (fade*origColor.r+(100.0-fade)*destColor.r)/100.0;" +
                "float green = (fade*origColor.g+(100.0-fade)*destColor.g)/100.0;" +
                "float blue = (fade*origColor.b+(100.0-fade)*destColor.b)/100.0;" +
                "destColor.r = red;" +
                "destColor.g = green;" +
                "destColor.b = blue;" +
                "} else {" +
                "destColor = origColor;" +
                "}" +
                "}" +
                "gl_FragColor = destColor;" +
                "}";
    }

    /**
     * Same shader as the OES one except that the frame sampler is a sampler2D, for bitmap or
     * framebuffer input, so blend changes must be made in both strings. Overlay example: frame 0.8
     * (204) is above the 127.5 midpoint, so unit = 51/127.5 = 0.4 and min = 204 - 51 = 153; mask
     * 0.5 gives 127.5*0.4 + 153 = 204, that is 0.8.
     */
    @Override
    public final String getFragmentShader2D() {
        // alphaBlend treats the mask as the top layer. Mask alpha 1 returns the mask colour, mask
        // alpha 0 returns the frame colour, and both alphas 0 give transparent black instead of
        // dividing by zero. Multiply clamps each product to the range 0 to 1.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;" +
                "varying vec2 textureCoordinate;" +
                "varying vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;" +
                "uniform sampler2D inputImageTexture2;" +
                "uniform float scaleFactor;" +
                "uniform float textureSize;" +
                "uniform float textureWidth;" +
                "uniform float textureHeight;\n" +
                "uniform float texture2Size;" +
                "uniform float texture2Width;" +
                "uniform float texture2Height;" +
                "uniform int blendMode;" +
                "uniform float fade;" +
                "vec4 alphaBlend(vec4 src, vec4 dst){" +
                "vec4 result;" +
                "float resultA = dst.a+src.a*(1.0-dst.a);" +
                "if(resultA == 0.0){" +
                "result = vec4(0.0,0.0,0.0,0.0);" +
                "}else{" +
                "result.r = (dst.r*dst.a+src.r*src.a*(1.0-dst.a))/resultA;" +
                "result.g = (dst.g*dst.a+src.g*src.a*(1.0-dst.a))/resultA;" +
                "result.b = (dst.b*dst.a+src.b*src.a*(1.0-dst.a))/resultA;" +
                "result.a = resultA;" +
                "}" +
                "return result;" +
                "}" +
                "float screenValuesBlend(float srcValue, float destValue){" +
                "srcValue *= 255.0;" +
                "destValue *= 255.0;" +
                "float resultValue = (255.0 - (((255.0 - srcValue)*(255.0-destValue))/255.0));" +
                "return resultValue/255.0;" +
                "}" +
                "vec4 screenBlend(vec4 originColor, vec4 maskColor){" +
                "vec4 result;" +
                "result.r = screenValuesBlend(originColor.r,maskColor.r);" +
                "result.g = screenValuesBlend(originColor.g,maskColor.g);" +
                "result.b = screenValuesBlend(originColor.b,maskColor.b);" +
                "result.a = originColor.a;" +
                "return result;" +
                "}" +
                "float overlayValuesBlend(float srcValue, float destValue){" +
                "srcValue *= 255.0;" +
                "destValue *= 255.0;" +
                "float resultValue;" +
                "if(srcValue>127.5) {" +
                "float unitValue = (255.0-srcValue)/127.5;" +
                "float minValue = srcValue - (255.0-srcValue);" +
                "resultValue =  ((destValue * unitValue) + minValue);" +
                "} else {" +
                "float unitValue =srcValue/127.5;" +
                "resultValue =  (destValue * unitValue);" +
                "}" +
                "return resultValue/255.0;" +
                "}" +
                "vec4 overlayBlend(vec4 originColor, vec4 maskColor) {" +
                "vec4 result;" +
                "result.r = overlayValuesBlend(originColor.r,maskColor.r);" +
                "result.g = overlayValuesBlend(originColor.g,maskColor.g);" +
                "result.b = overlayValuesBlend(originColor.b,maskColor.b);" +
                "result.a = originColor.a;" +
                "return result;" +
                "}" +
                "float multiplyValuesBlend(float srcValue, float destValue) {" +
                "float result = srcValue*destValue;" +
                "if(result<0.0){" +
                "result = 0.0;" +
                "} else if(result>1.0){" +
                "result = 1.0;" +
                "}" +
                "return result;" +
                "}" +
                "vec4 multiplyBlend(vec4 originColor, vec4 maskColor) {" +
                "vec4 result;" +
                "result.r = multiplyValuesBlend(originColor.r,maskColor.r);" +
                "result.g = multiplyValuesBlend(originColor.g,maskColor.g);" +
                "result.b = multiplyValuesBlend(originColor.b,maskColor.b);" +
                "result.a = originColor.a;" +
                "return result;" +
                "}" +
                "void main() { \n" +
                "vec4 origColor = texture2D(inputImageTexture, textureCoordinate);" +
                "vec4 destColor;" +
                "if(blendMode == 0){" +
                "destColor = origColor;" +
                "} else {" +
                "if(texture2Width>0.0 && texture2Height>0.0){" +
                "float fXIndex = textureCoordinate.x*textureWidth;" +
                "float fYIndex = textureCoordinate.y*textureHeight;" +
                "float xInBlendTexture = fXIndex/textureWidth*texture2Width/texture2Height;" +
                "float yInBlendTexture = fYIndex/textureHeight*texture2Height/texture2Width;" +
                "vec4 maskColor = texture2D(inputImageTexture2, vec2(textureCoordinate.x, textureCoordinate.y));" +
                "if(blendMode == 1){" +
                "destColor = alphaBlend(origColor,maskColor);" +
                "}else if(blendMode == 2){" +
                "destColor = screenBlend(origColor,maskColor);" +
                "}else if(blendMode == 3){" +
                "destColor = overlayBlend(origColor,maskColor);" +
                "}else if(blendMode == 4){" +
                "destColor = multiplyBlend(origColor,maskColor);" +
                "}else{" +
                "destColor = maskColor;" +
                "}" +
                "float red = (fade*origColor.r+(100.0-fade)*destColor.r)/100.0;" +
                "float green = (fade*origColor.g+(100.0-fade)*destColor.g)/100.0;" +
                "float blue = (fade*origColor.b+(100.0-fade)*destColor.b)/100.0;" +
                "destColor.r = red;" +
                "destColor.g = green;" +
                "destColor.b = blue;" +
                "} else {" +
                "destColor = origColor;" +
                "}" +
                "}" +
                "gl_FragColor = destColor;" +
                "}";
    }


    /**
     * The base init runs first so oesProgram exists before its uniforms are queried. Any name
     * absent from the linked program makes glGetUniformLocation return -1.
     */
    @Override
    public final void initOesProgram() {
        super.initOesProgram();
        fadeLocation = GLES20.glGetUniformLocation(oesProgram, "fade");
        blendModeLocation = GLES20.glGetUniformLocation(oesProgram, "blendMode");
        textureWidthLocation = GLES20.glGetUniformLocation(oesProgram, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(oesProgram, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(oesProgram, "scaleFactor");
        inputImageTexture2Location = GLES20.glGetUniformLocation(oesProgram, "inputImageTexture2");
        texture2WidthLocation = GLES20.glGetUniformLocation(oesProgram, "texture2Width");
        texture2HeightLocation = GLES20.glGetUniformLocation(oesProgram, "texture2Height");
    }

    /**
     * Same lookups against program2D, replacing any locations taken from the OES program.
     */
    @Override
    public final void initProgram2D() {
        super.initProgram2D();
        fadeLocation = GLES20.glGetUniformLocation(program2D, "fade");
        blendModeLocation = GLES20.glGetUniformLocation(program2D, "blendMode");
        textureWidthLocation = GLES20.glGetUniformLocation(program2D, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(program2D, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(program2D, "scaleFactor");
        inputImageTexture2Location = GLES20.glGetUniformLocation(program2D, "inputImageTexture2");
        texture2WidthLocation = GLES20.glGetUniformLocation(program2D, "texture2Width");
        texture2HeightLocation = GLES20.glGetUniformLocation(program2D, "texture2Height");
    }

    /**
     * Resends the stored blend mode and, through setFade, the stored fade, so a rebuilt program
     * keeps the current settings without the caller repeating them.
     */
    @Override
    public final void onInit() {
        setUniformInt(blendModeLocation, blendMode);

        setFade(fade);
    }

    /**
     * Passes the frame size as both the frame and the mask dimensions, so the mask is treated as
     * matching the frame. The shader's blend branch is enabled only when both values are above
     * zero; a zero width or height sends every fragment down the pass-through branch.
     */
    @Override
    public final void setSize(int width, int height) {
        super.setSize(width, height);
        // Sent as floats because the shader declares these uniforms as float.
        setUniformFloat(textureWidthLocation, width);
        setUniformFloat(textureHeightLocation, height);
        setUniformFloat(scaleFactorLocation, scaleFactor);
        setUniformFloat(texture2WidthLocation, width);
        setUniformFloat(texture2HeightLocation, height);
        // the mask sampler reads from texture unit 1
        setUniformInt(inputImageTexture2Location, 1);
    }

    /**
     * Stores the value as well as sending it, so onInit can resend it later. Values outside 0 to
     * 100 extrapolate rather than clamp: 150 gives 1.5 times the original minus 0.5 times the
     * blended colour per channel.
     */
    public final void setFade(float fade) {
        this.fade = fade;
        setUniformFloat(fadeLocation, this.fade);
    }
}
