/*
 * Blends each incoming frame, from an external OES camera texture or a 2D texture, with a second
 * texture made from a snapshot of the framebuffer. It uses one of five per-channel blend modes and
 * an optional fade back toward the source. Settings live in fields: their setters push them as
 * shader uniforms, and onInit pushes them again once the program exists. setSize gives the shader
 * the frame size and a positive textureSize, which switches blending on. Setting captureRequested
 * makes the next onPostDraw read the framebuffer into a bitmap, upload it as texture2 on unit 1,
 * pass it to the listener and point the shader at it.
 */
package garteto.shader;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.renlenex.camera2.gl.BitmapGlFilter;
import com.renlenex.commonsui.utils.BitmapManager;
import com.socialin.android.photo.imgop.ImageOpCommon;
import garteto.mask.GlTextureUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MaskBlendFilter extends BitmapGlFilter {
    /**
     * Receives each captured frame; the same bitmap is also left in outputBitmap.
     */
    public interface BitmapCallback {
        void onBitmapCaptured(Bitmap outputBitmap);
    }

    /**
     * Latest captured frame, replaced on every capture; null until the first one.
     */
    public Bitmap outputBitmap;


    /**
     * Percentage of the source colour kept after blending, 0 to 100; 0 or less skips the fade step
     * in the shader.
     */
    private float fade = 0.0f;
    /**
     * Selects the shader blend: 0 average, 1 screen, 2 overlay, 3 difference, 4 multiply. Any
     * other value leaves the frame unchanged, since the fade step then mixes the source with
     * itself.
     */
    private int blendMode;
    /**
     * When 1, the shader reflects the x it uses for the mask lookup; onInit is where this value
     * reaches the program.
     */
    private int invertXCoord;

    /**
     * Bitmap from the last capture; its size is what onPostDraw sends as texture2Width and
     * texture2Height.
     */
    private Bitmap resultBitmap;
    private float resultWidth = 0;
    private float resultHeight = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * -1 until setSize stores 1024; the shader blends only while the textureSize uniform is above
     * 0.
     */
    private int textureSizeValue = -1;


    /**
     * Uniform locations read from oesProgram in initOesProgram; a name the compiled shader does
     * not use yields -1, and GL ignores uniform writes to location -1.
     */
    private int textureSizeHandle;
    private int textureWidthHandle;
    private int textureHeightHandle;
    private int texture2WidthHandle;
    private int texture2HeightHandle;
    private int fadeHandle;
    private int blendModeHandle;
    private int invertXCoordHandle;
    private int sTexture2Handle;


    /**
     * Set by callers to ask for one capture; onPostDraw clears it after handling it, so each
     * request covers one draw.
     */
    public boolean captureRequested = false;
    /**
     * Starts true and is never cleared here, so every request reads the framebuffer again.
     */
    private boolean needsCapture = true;

    /**
     * Set by onRelease; onPostDraw then calls onRelease once more after the next draw and clears
     * it.
     */
    private boolean needsReset = false;

    /**
     * GL name of the uploaded snapshot texture; -1 means nothing has been uploaded, and onPostDraw
     * binds it only when it is 0 or more.
     */
    private int texture2Id = -1;

    /**
     * Optional; checked for null before each call.
     */
    public BitmapCallback listener;



    /**
     * Fragment shader for frames arriving as an external OES texture. It samples the frame; when
     * textureSize is above 0 it also samples sTexture2 at a mapped position, combines the two with
     * the selected mode and then mixes the source back in by fade. Screen and overlay lift values
     * to a 0 to 255 scale and divide back, while difference and multiply work on 0 to 1 and clamp.
     * Alpha comes from the source in every mode. Overlay below the midpoint: source 0.4 is 102,
     * unit is 0.8, mask 0.5 gives 127.5 times 0.8 = 102, so 0.4.
     */
    @Override
    public final String getFragmentShaderOes() {
        // When texture2 is the same size as the view, as setSize and every capture arrange, scale
        // is 1 and both offsets are 0. Then xInBlendTexture = u * textureSize / textureWidth *
        // textureWidth / textureSize = u. So the mask is sampled at the frame's own coordinate,
        // whatever textureSize is. Screen on 0.5 and 0.5 gives 255 - 127.5 * 127.5 / 255 = 191.25,
        // which is 0.75. Overlay with a source of 0.8 and a mask of 0.5: 204 is above 127.5, so
        // unit is 0.4, min is 153 and the result is 204, which is 0.8.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "uniform float textureSize;\n" +
                "uniform float textureWidth;\n" +
                "uniform float textureHeight;\n" +
                "\n" +
                "uniform float fade;\n" +
                "uniform int blendMode;\n" +
                "uniform int invertXCoord;\n" +
                "uniform sampler2D sTexture2;\n" +
                "uniform float texture2Size;\n" +
                "uniform float texture2Width;\n" +
                "uniform float texture2Height;\n" +
                "\n" +
                "float screenValuesBlend(float srcValue,float destValue){" +
                "srcValue *= 255.0;\n"+
                "destValue *= 255.0;\n"+
                "float resultValue = (255.0 - (((255.0 - srcValue)*(255.0-destValue))/255.0));\n" +
                "return resultValue/255.0;\n" +
                "}\n" +
                "vec4 screenBlend(vec4 originColor,vec4 maskColor){" +
                "vec4 result;\n" +
                "result.r = screenValuesBlend(originColor.r,maskColor.r);\n" +
                "result.g = screenValuesBlend(originColor.g,maskColor.g);\n" +
                "result.b = screenValuesBlend(originColor.b,maskColor.b);\n" +
                "result.a = originColor.a;\n" +
                "return result;\n" +
                "}\n"+
                "float overlayValuesBlend(float srcValue,float destValue){" +
                "srcValue *= 255.0;\n"+
                "destValue *= 255.0;\n"+
                "float resultValue;\n"+
                "if(srcValue>127.5) {" +
                "float unitValue = (255.0-srcValue)/127.5;\n" +
                        "float minValue = srcValue - (255.0-srcValue);\n" +
                "resultValue =  ((destValue * unitValue) + minValue);\n" +
                "} else { \n" +
                "float unitValue =srcValue/127.5;\n" +
                "resultValue =  (destValue * unitValue);\n" +
                "}\n"+
                "return resultValue/255.0;\n" +
                "}\n" +
                "vec4 overlayBlend(vec4 originColor,vec4 maskColor) {" +
                "vec4 result;\n" +
                "result.r = overlayValuesBlend(originColor.r,maskColor.r);\n" +
                "result.g = overlayValuesBlend(originColor.g,maskColor.g);\n" +
                "result.b = overlayValuesBlend(originColor.b,maskColor.b);\n" +
                "result.a = originColor.a;\n" +
                "return result;\n" +
                "}\n" +
                "float multiplyValuesBlend(float srcValue,float destValue){" +
                "float result = srcValue*destValue;\n" +
                "if(result<0.0){" +
                "result = 0.0;\n" +
                "}else if(result>1.0){" +
                "result = 1.0;\n" +
                "}\n" +
                "return result;\n" +
                "}\n" +
                "vec4 multiplyBlend(vec4 originColor,vec4 maskColor){" +
                "vec4 result;\n" +
                "result.r = multiplyValuesBlend(originColor.r,maskColor.r);\n" +
                "result.g = multiplyValuesBlend(originColor.g,maskColor.g);\n" +
                "result.b = multiplyValuesBlend(originColor.b,maskColor.b);\n" +
                "result.a = originColor.a;\n" +
                "return result;\n" +
                "}\n" +
                "float differenceValuesBlend(float srcValue,float destValue){" +
                "float result = abs(srcValue - destValue);\n" +
                "if(result<0.0){" +
                "result = 0.0;\n" +
                "}else if(result>1.0){" +
                "result = 1.0;\n" +
                "}\n" +
                "return result;\n" +
                "}\n" +
                "vec4 differenceBlend(vec4 originColor,vec4 maskColor){" +
                "vec4 result;\n" +
                "result.r = differenceValuesBlend(originColor.r,maskColor.r);\n" +
                "result.g = differenceValuesBlend(originColor.g,maskColor.g);\n" +
                "result.b = differenceValuesBlend(originColor.b,maskColor.b);\n" +
                "result.a = originColor.a;\n" +
                "return result;\n" +
                "}\n" +
                "void main() {" +
                "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "vec4 destColor = vColor;\n" +
                "if(textureSize > 0.0 ){" +
                "float fXIndex = textureCoordinate.x*textureSize;\n" +
                        "float fYIndex = textureCoordinate.y*textureSize;\n" +
                "if(textureSize > 0.0){" +
                        "float scale1 = texture2Width/textureWidth;\n" +
                        "float scale2 =  texture2Height/textureHeight;\n" +
                        "float scale = scale2;\n" +
                        "if(scale1 < scale2){" +
                            "scale = scale1;\n" +
                        "}\n"+
                        "float scaledWidth = scale*textureWidth;\n" +
                        "float scaledHeight = scale*textureHeight;\n" +
                        "float resizeScaleX = scaledWidth/texture2Width;\n" +
                        "float resizeScaleY = scaledHeight/texture2Height;\n" +
                        "float resizeWidth = texture2Width*resizeScaleX;\n" +
                        "float resizeHeight = texture2Height*resizeScaleY;\n" +
                        "float offsetX = (texture2Width - resizeWidth)/2.0;\n" +
                        "float offsetY = (texture2Height - resizeHeight)/2.0;\n" +
                        "float x = fXIndex;\n" +
                        "if(invertXCoord == 1){" +
                         "x = textureWidth - fXIndex;\n" +
                        "}\n"+
                        "float xInBlendTexture =  x/textureWidth*(offsetX + resizeWidth)/textureSize;\n" +
                        "float yInBlendTexture =  fYIndex/textureHeight*(offsetY + resizeHeight)/textureSize;\n" +
                        "vec4 maskColor = texture2D(sTexture2, vec2(xInBlendTexture,yInBlendTexture));\n" +
                        "if(blendMode == 0){" +
                        "destColor.r = (vColor.r + maskColor.r)/2.0;\n" +
                        "destColor.g = (vColor.g + maskColor.g)/2.0;\n" +
                        "destColor.b = (vColor.b + maskColor.b)/2.0;\n" +
                        "}else if(blendMode == 1){" +
                            "destColor = screenBlend(vColor,maskColor);\n" +
                        "}else if(blendMode == 2){" +
                                "destColor = overlayBlend(vColor,maskColor);\n"+
                        "}else if(blendMode == 3){" +
                                "destColor = differenceBlend(vColor,maskColor);\n"+
                        "}else if(blendMode == 4){" +
                                "destColor = multiplyBlend(vColor,maskColor);\n"+
                        "}\n" +
                        "if(fade >0.0){" +
                        "float red = (fade*vColor.r+(100.0-fade)*destColor.r)/100.0;\n" +
                        "float green = (fade*vColor.g+(100.0-fade)*destColor.g)/100.0;\n" +
                        "float blue = (fade*vColor.b+(100.0-fade)*destColor.b)/100.0;\n" +
                        "destColor.r = red;\n" +
                        "destColor.g = green;\n" +
                        "destColor.b = blue;\n" +
                        "}\n"+
                        "}\n"+
                "}\n"+
                "gl_FragColor = destColor;\n" +
                "}\n";
    }

    /**
     * Same shader as getFragmentShaderOes except that inputImageTexture is a sampler2D, for frames
     * that are ordinary 2D textures; a change to the blend code has to be made in both strings to
     * keep the two paths matching.
     */
    @Override
    public final String getFragmentShader2D() {
        // The mask mapping fits the frame's aspect inside texture2: scale is the smaller of the
        // two size ratios, resizeWidth reduces to scale times textureWidth, and offsetX is half of
        // the width left over. For texture2 1000 by 500 and a 500 by 500 frame, scale is min(2, 1)
        // = 1, resizeWidth is 500, offsetX is 250 and offsetY is 0. Fade 25 then gives 0.25 of the
        // source plus 0.75 of the blend; fade 100 returns the source alone.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float textureSize;\n" +
                "uniform float textureWidth;\n" +
                "uniform float textureHeight;\n" +
                "\n" +
                "uniform float fade;\n" +
                "uniform int blendMode;\n" +
                "uniform int invertXCoord;\n" +
                "uniform sampler2D sTexture2;\n" +
                "uniform float texture2Size;\n" +
                "uniform float texture2Width;\n" +
                "uniform float texture2Height;\n" +
                "\n" +
                "float screenValuesBlend(float srcValue,float destValue){" +
                "srcValue *= 255.0;\n"+
                "destValue *= 255.0;\n"+
                "float resultValue = (255.0 - (((255.0 - srcValue)*(255.0-destValue))/255.0));\n" +
                "return resultValue/255.0;\n" +
                "}\n" +
                "vec4 screenBlend(vec4 originColor,vec4 maskColor){" +
                "vec4 result;\n" +
                "result.r = screenValuesBlend(originColor.r,maskColor.r);\n" +
                "result.g = screenValuesBlend(originColor.g,maskColor.g);\n" +
                "result.b = screenValuesBlend(originColor.b,maskColor.b);\n" +
                "result.a = originColor.a;\n" +
                "return result;\n" +
                "}\n"+
                "float overlayValuesBlend(float srcValue,float destValue){" +
                "srcValue *= 255.0;\n"+
                "destValue *= 255.0;\n"+
                "float resultValue;\n"+
                "if(srcValue>127.5) {" +
                "float unitValue = (255.0-srcValue)/127.5;\n" +
                "float minValue = srcValue - (255.0-srcValue);\n" +
                "resultValue =  ((destValue * unitValue) + minValue);\n" +
                "} else { \n" +
                "float unitValue =srcValue/127.5;\n" +
                "resultValue =  (destValue * unitValue);\n" +
                "}\n"+
                "return resultValue/255.0;\n" +
                "}\n" +
                "vec4 overlayBlend(vec4 originColor,vec4 maskColor) {" +
                "vec4 result;\n" +
                "result.r = overlayValuesBlend(originColor.r,maskColor.r);\n" +
                "result.g = overlayValuesBlend(originColor.g,maskColor.g);\n" +
                "result.b = overlayValuesBlend(originColor.b,maskColor.b);\n" +
                "result.a = originColor.a;\n" +
                "return result;\n" +
                "}\n" +
                "float multiplyValuesBlend(float srcValue,float destValue){" +
                "float result = srcValue*destValue;\n" +
                "if(result<0.0){" +
                "result = 0.0;\n" +
                "}else if(result>1.0){" +
                "result = 1.0;\n" +
                "}\n" +
                "return result;\n" +
                "}\n" +
                "vec4 multiplyBlend(vec4 originColor,vec4 maskColor){" +
                "vec4 result;\n" +
                "result.r = multiplyValuesBlend(originColor.r,maskColor.r);\n" +
                "result.g = multiplyValuesBlend(originColor.g,maskColor.g);\n" +
                "result.b = multiplyValuesBlend(originColor.b,maskColor.b);\n" +
                "result.a = originColor.a;\n" +
                "return result;\n" +
                "}\n" +
                "float differenceValuesBlend(float srcValue,float destValue){" +
                "float result = abs(srcValue - destValue);\n" +
                "if(result<0.0){" +
                "result = 0.0;\n" +
                "}else if(result>1.0){" +
                "result = 1.0;\n" +
                "}\n" +
                "return result;\n" +
                "}\n" +
                "vec4 differenceBlend(vec4 originColor,vec4 maskColor){" +
                "vec4 result;\n" +
                "result.r = differenceValuesBlend(originColor.r,maskColor.r);\n" +
                "result.g = differenceValuesBlend(originColor.g,maskColor.g);\n" +
                "result.b = differenceValuesBlend(originColor.b,maskColor.b);\n" +
                "result.a = originColor.a;\n" +
                "return result;\n" +
                "}\n" +
                "void main() {" +
                "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "vec4 destColor = vColor;\n" +
                "if(textureSize > 0.0 ){" +
                "float fXIndex = textureCoordinate.x*textureSize;\n" +
                "float fYIndex = textureCoordinate.y*textureSize;\n" +
                "if(textureSize > 0.0){" +
                "float scale1 = texture2Width/textureWidth;\n" +
                "float scale2 =  texture2Height/textureHeight;\n" +
                "float scale = scale2;\n" +
                "if(scale1 < scale2){" +
                "scale = scale1;\n" +
                "}\n"+
                "float scaledWidth = scale*textureWidth;\n" +
                "float scaledHeight = scale*textureHeight;\n" +
                "float resizeScaleX = scaledWidth/texture2Width;\n" +
                "float resizeScaleY = scaledHeight/texture2Height;\n" +
                "float resizeWidth = texture2Width*resizeScaleX;\n" +
                "float resizeHeight = texture2Height*resizeScaleY;\n" +
                "float offsetX = (texture2Width - resizeWidth)/2.0;\n" +
                "float offsetY = (texture2Height - resizeHeight)/2.0;\n" +
                "float x = fXIndex;\n" +
                "if(invertXCoord == 1){" +
                "x = textureWidth - fXIndex;\n" +
                "}\n"+
                "float xInBlendTexture =  x/textureWidth*(offsetX + resizeWidth)/textureSize;\n" +
                "float yInBlendTexture =  fYIndex/textureHeight*(offsetY + resizeHeight)/textureSize;\n" +
                "vec4 maskColor = texture2D(sTexture2, vec2(xInBlendTexture,yInBlendTexture));\n" +
                "if(blendMode == 0){" +
                "destColor.r = (vColor.r + maskColor.r)/2.0;\n" +
                "destColor.g = (vColor.g + maskColor.g)/2.0;\n" +
                "destColor.b = (vColor.b + maskColor.b)/2.0;\n" +
                "}else if(blendMode == 1){" +
                "destColor = screenBlend(vColor,maskColor);\n" +
                "}else if(blendMode == 2){" +
                "destColor = overlayBlend(vColor,maskColor);\n"+
                "}else if(blendMode == 3){" +
                "destColor = differenceBlend(vColor,maskColor);\n"+
                "}else if(blendMode == 4){" +
                "destColor = multiplyBlend(vColor,maskColor);\n"+
                "}\n" +
                "if(fade >0.0){" +
                "float red = (fade*vColor.r+(100.0-fade)*destColor.r)/100.0;\n" +
                "float green = (fade*vColor.g+(100.0-fade)*destColor.g)/100.0;\n" +
                "float blue = (fade*vColor.b+(100.0-fade)*destColor.b)/100.0;\n" +
                "destColor.r = red;\n" +
                "destColor.g = green;\n" +
                "destColor.b = blue;\n" +
                "}\n"+
                "}\n"+
                "}\n"+
                "gl_FragColor = destColor;\n" +
                "}\n";
    }

    /**
     * Looks up every uniform this filter sets, after the base class has built oesProgram; until
     * this runs the handle fields hold 0, so setSize, onInit and the setters depend on it running
     * first.
     */
    @Override
    public final void initOesProgram(){
        super.initOesProgram();
        Log.e("ttt","onInit");
        textureWidthHandle = GLES20.glGetUniformLocation(oesProgram, "textureWidth");
        textureHeightHandle = GLES20.glGetUniformLocation(oesProgram, "textureHeight");
        texture2WidthHandle = GLES20.glGetUniformLocation(oesProgram, "texture2Width");
        texture2HeightHandle = GLES20.glGetUniformLocation(oesProgram, "texture2Height");
        // sTexture2 is a sampler, so the value later written to it is a texture unit number, not a
        // texture name.
        sTexture2Handle = GLES20.glGetUniformLocation(oesProgram, "sTexture2");
        // textureSize gates the whole blend in the shader; only setSize writes this uniform.
        textureSizeHandle = GLES20.glGetUniformLocation(oesProgram, "textureSize");

        fadeHandle = GLES20.glGetUniformLocation(oesProgram, "fade");

        blendModeHandle = GLES20.glGetUniformLocation(oesProgram, "blendMode");
        invertXCoordHandle = GLES20.glGetUniformLocation(oesProgram, "invertXCoord");
    }

    /**
     * Runs after the program exists and resends fade, blend mode and invertXCoord, so values
     * chosen before GL setup are not lost.
     */
    @Override
    public final void onInit() {
        Log.e("ttt","onInitialized");
        setFade(fade);
        setBlendMode(blendMode);
        setUniformInt(invertXCoordHandle, this.invertXCoord);

    }
    /**
     * Sends the frame size and gives texture2 the same size, so the mask maps one to one; a later
     * capture also takes its size from the view, which keeps that mapping.
     */
    @Override
    public final void setSize(int width, int height) {
        super.setSize(width,height);
        setUniformFloat(textureWidthHandle, width);
        setUniformFloat(textureHeightHandle, height);

        viewWidth = width;
        viewHeight = height;

        // Unit 1 matches GL_TEXTURE1, where onPostDraw binds the captured texture.
        setUniformInt(sTexture2Handle, 1);

        setUniformFloat(texture2WidthHandle, viewWidth);
        setUniformFloat(texture2HeightHandle, viewHeight);

        // Any positive value turns blending on; until it is sent the uniform holds GL's link-time
        // default of 0, and the shader passes frames through unchanged.
        textureSizeValue = 1024;
        setUniformFloat(textureSizeHandle, textureSizeValue);


    }

    /**
     * Runs the base hook first, then a pending capture and then a pending release; a capture reads
     * whatever the framebuffer holds at this point.
     */
    @Override
    protected final void onPostDraw() {
        super.onPostDraw();
        
        if(captureRequested) {
            if (needsCapture) {
                // The same view size is used for preparing, reading and the texture2 size sent
                // below, so all three agree.
                GlTextureUtils.prepareCapture(viewWidth, viewHeight);
                resultBitmap = captureImage(viewWidth,viewHeight);
                resultWidth = viewWidth;
                resultHeight = viewHeight;
                // The returned name replaces texture2Id, which the bind below checks.
                texture2Id = GlTextureUtils.loadTexture(resultBitmap,texture2Id);
                // drain pending GL errors
                while (true) {
                    // glGetError reports and clears one error flag per call, so the loop keeps
                    // calling until GL_NO_ERROR; errors raised by the upload do not linger into
                    // later checks.
                    int error = GLES20.glGetError();
                    if (error == GLES20.GL_NO_ERROR)
                        break;
                    Log.e("ex", "glTexSubImage2D: glError " + error);
                }
                // outputBitmap and the listener get the very bitmap that was uploaded.
                outputBitmap = resultBitmap;


                // Called inside this draw hook, before the new texture is bound below.
                if(listener != null){
                    listener.onBitmapCaptured(outputBitmap);
                }
            }

            // Skipped while texture2Id is still -1.
            if (texture2Id >= 0) {
                // Unit 1 is made active and stays active after this block.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
                Log.e("ex12","texture2 WxH "+ resultWidth + " " + resultHeight);
                setUniformInt(sTexture2Handle, 1);
                // resultWidth and resultHeight equal the view size from the capture, so texture2
                // keeps the frame's size and the lookup stays one to one.
                setUniformFloat(texture2WidthHandle, resultWidth);
                setUniformFloat(texture2HeightHandle, resultHeight);
            }
            // Cleared whether or not a texture was bound, so another capture happens only when a
            // caller sets the flag again.
            captureRequested = false;
        }

        // onRelease sets this flag and calling it here sets it again, so it is cleared right
        // after; an outside release is thus repeated once, on the next draw.
        if(needsReset){
            onRelease();
            needsReset = false;
        }


    }

    // reads the current framebuffer into a bitmap
    private Bitmap captureImage(int width, int height) {
        // Four bytes per RGBA pixel; 1080 by 1920 needs 8,294,400 bytes.
        ByteBuffer buffer = ImageOpCommon.allocNativeBuffer(width * height * 4);
        buffer.order(ByteOrder.nativeOrder());
        ((Buffer) buffer).position(0);
        // glReadPixels fills rows from the bottom-left origin upward; the buffer then goes to
        // reverseBitmap with the same size before it is copied.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        ImageOpCommon.reverseBitmap(buffer, width, height);
        Bitmap bitmap = BitmapManager.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ((Buffer) buffer).position(0);
        // copyPixelsFromBuffer reads from the buffer's current position, hence the reset to 0 just
        // above; ARGB_8888 also uses four bytes per pixel, so the sizes match.
        bitmap.copyPixelsFromBuffer(buffer);
        // Freed once the copy is done; the bitmap holds its own pixels from here on.
        ImageOpCommon.freeNativeBuffer(buffer);
        return bitmap;
    }

    /**
     * Stores the percentage so onInit can resend it; 0 leaves the blend result as is.
     */
    public final void setFade(float fade) {
        this.fade = fade;
        setUniformFloat(fadeHandle, this.fade);
    }

    /**
     * Stored for onInit as well; see the blendMode field for the values.
     */
    public final void setBlendMode(int blendMode) {
        this.blendMode = blendMode;
        setUniformInt(blendModeHandle, this.blendMode);
    }
    /**
     * Unbinds the 2D texture on unit 1 and leaves that unit active; it also marks needsReset, so
     * onPostDraw runs this once more after the next draw.
     */
    @Override
    public final void onRelease() {
        needsReset = true;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
