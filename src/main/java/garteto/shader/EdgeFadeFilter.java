/*
 * Applies a Sobel edge filter to either an external OES camera texture or an ordinary 2D texture,
 * using two fragment shaders that differ only in their sampler type. Each init method first runs
 * the base initialisation, then looks up the fade, width, height and scale uniforms. Both init
 * methods write those into the same four location fields, so the program initialised last owns
 * them. setSize feeds the pixel dimensions and the neighbour step to the shader, and setFade
 * stores and sends the blend amount; both write through the locations found during initialisation.
 */
package garteto.shader;

import android.opengl.GLES20;
import com.renlenex.camera2.gl.GlFilter;

/**
 * Sobel edge detection filter; the inverted edge map is mixed with the
 * original colour by {@code fade} (0..100). Pixels within {@code scaleFactor}
 * of the border are painted white.
 */
public final class EdgeFadeFilter extends GlFilter {

    /**
     * Location of the fade uniform, filled by whichever of initOesProgram or initProgram2D ran
     * last and written by setFade.
     */
    private int fadeLocation;
    /**
     * Location of textureWidth; the shader multiplies the x texture coordinate by it to get a
     * pixel column, and divides by it to turn neighbour columns back into coordinates.
     */
    private int widthLocation;
    /**
     * Location of textureHeight, used the same way as the width but for rows along y.
     */
    private int heightLocation;

    /**
     * Blend weight kept on the Java side so onInit can resend it. Its default of 0 makes the
     * output the inverted edge map alone, since ((100 - 0) * edge + 0 * original) / 100 = edge,
     * while 100 returns the original colour unchanged.
     */
    private float fade;
    /**
     * Location of scaleFactor; setSize sends it, and setFade does not touch it.
     */
    private int scaleLocation;
    /**
     * Neighbour offset in pixels for every kernel sample and also the width of the white border.
     * At 1.0 the kernel reads the directly adjacent pixels.
     */
    private float scaleFactor = 1.0f;

    /**
     * The shader reads the centre and its eight neighbours at distance scaleFactor from the camera
     * texture. For each colour channel it builds an X sum: the right column minus the left, with
     * the middle row weighted 2. It also builds a Y sum: the row at y minus scaleFactor added, the
     * row at y plus scaleFactor subtracted, with the middle column weighted 2. It then takes
     * sqrt(X * X + Y * Y) per channel before clamping and inverting.
     */
    @Override
    public final String getFragmentShaderOes() {
        // A flat area gives X = Y = 0, which becomes 1.0 before the fade mix. A vertical step from
        // 0 on the left to 1 on the right gives X = 1 + 2 + 1 = 4, clamped to 1 and inverted to 0.
        // The fade mix is ((100 - fade) * edge + fade * original) / 100, so fade 25, edge 0.2 and
        // original 0.8 give (15 + 20) / 100 = 0.35. Alpha is never changed and always comes from
        // the centre sample. Pixels closer than scaleFactor to any side skip the kernel and get
        // RGB 1.0, which keeps every neighbour read inside the texture. With scaleFactor 1 and
        // width 640, only x in [1, 639] is filtered. Pixel positions are textureCoordinate times
        // size, e.g. 0.5 * 640 = 320, and the left neighbour is read at (320 - 1) / 640.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "uniform float scaleFactor;\n" +
                "uniform float textureSize;\n" +
                "uniform float textureWidth;\n" +
                "uniform float textureHeight;\n" +
                "uniform float fade;\n" +
                "\n" +
                "void main() {" +
                "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "float fXIndex = textureCoordinate.x*textureWidth;\n" +
                "float fYIndex = textureCoordinate.y*textureHeight;\n" +
                "if( !( fYIndex < scaleFactor || fYIndex > textureHeight - scaleFactor ||" +
                "fXIndex < scaleFactor || fXIndex > textureWidth - scaleFactor )){" +
                "float redXSum = 0.0;" +
                "float redYSum = 0.0;" +
                "float greenXSum = 0.0;" +
                "float greenYSum = 0.0;" +
                "float blueXSum = 0.0;" +
                "float blueYSum = 0.0;" +
                "" +
                "float fTempX = ( fXIndex-scaleFactor ) / textureWidth;" +
                "float fTempY = ( fYIndex-scaleFactor ) / textureHeight;" +
                "vec4 vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "" +
                "redXSum = redXSum -  vTempColor.r;" +
                "greenXSum = greenXSum -  vTempColor.g;" +
                "blueXSum = blueXSum -  vTempColor.b;" +
                "redYSum = redYSum + vTempColor.r;" +
                "greenYSum = greenYSum + vTempColor.g;" +
                "blueYSum = blueYSum + vTempColor.b;" +
                "" +
                "fTempX = ( fXIndex +scaleFactor ) / textureWidth;" +
                "fTempY = ( fYIndex  -scaleFactor ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "" +
                "redXSum = redXSum + vTempColor.r;" +
                "greenXSum = greenXSum + vTempColor.g;" +
                "blueXSum = blueXSum + vTempColor.b;" +
                "redYSum = redYSum + vTempColor.r;" +
                "greenYSum = greenYSum + vTempColor.g;" +
                "blueYSum = blueYSum + vTempColor.b;" +

                "" +
                "fTempX = ( fXIndex -scaleFactor ) / textureWidth;" +
                "fTempY = ( fYIndex  ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "" +
                "redXSum = redXSum-2.0*vTempColor.r;" +
                "greenXSum = greenXSum-2.0*vTempColor.g;" +
                "blueXSum = blueXSum-2.0*vTempColor.b;" +
                "" +
                "fTempX = ( fXIndex +scaleFactor ) / textureWidth;" +
                "fTempY = ( fYIndex  ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "" +
                "redXSum = redXSum+2.0*vTempColor.r;" +
                "greenXSum = greenXSum+2.0*vTempColor.g;" +
                "blueXSum = blueXSum+2.0*vTempColor.b;" +
                "" +
                "fTempX = ( fXIndex -scaleFactor ) / textureWidth;" +
                "fTempY = ( fYIndex +scaleFactor ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "" +
                "redXSum = redXSum - vTempColor.r;" +
                "greenXSum = greenXSum - vTempColor.g;" +
                "blueXSum = blueXSum - vTempColor.b;" +
                "redYSum = redYSum - vTempColor.r;" +
                "greenYSum = greenYSum - vTempColor.g;" +
                "blueYSum = blueYSum - vTempColor.b;" +
                "" +
                "fTempX = ( fXIndex +scaleFactor ) / textureWidth;" +
                "fTempY = ( fYIndex +scaleFactor ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "" +
                "redXSum = redXSum + vTempColor.r;" +
                "greenXSum = greenXSum + vTempColor.g;" +
                "blueXSum = blueXSum + vTempColor.b;" +
                "redYSum = redYSum - vTempColor.r;" +
                "greenYSum = greenYSum - vTempColor.g;" +
                "blueYSum = blueYSum - vTempColor.b;" +
                "" +
                "" +
                "fTempX = ( fXIndex  ) / textureWidth;" +
                "fTempY = ( fYIndex -scaleFactor ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "" +
                "redYSum = redYSum + 2.0*vTempColor.r;" +
                "greenYSum = greenYSum + 2.0*vTempColor.g;" +
                "blueYSum = blueYSum + 2.0*vTempColor.b;" +
                "" +
                "fTempX = ( fXIndex  ) / textureWidth;" +
                "fTempY = ( fYIndex +scaleFactor ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "" +
                "redYSum = redYSum - 2.0*vTempColor.r;" +
                "greenYSum = greenYSum - 2.0*vTempColor.g;" +
                "blueYSum = blueYSum - 2.0*vTempColor.b;" +
                "" +
                "float fRedTotalSum = sqrt(" +
                "(redXSum*redXSum+redYSum*redYSum)" +
                ");" +
                "float fGreenTotalSum = sqrt(" +
                "(greenXSum*greenXSum+greenYSum*greenYSum)" +
                ");" +
                "float fBlueTotalSum = sqrt(" +
                "(blueXSum*blueXSum+blueYSum*blueYSum)" +
                ");" +
                "" +
                "float oneFloat = float(1.0);" +
                "float zeroFloat = float(0.0);" +
                "" +
                "if(fRedTotalSum<zeroFloat){fRedTotalSum = zeroFloat;}" +
                "if(fRedTotalSum>oneFloat){fRedTotalSum = oneFloat;}" +
                "if(fGreenTotalSum<zeroFloat){fGreenTotalSum = zeroFloat;}" +
                "if(fGreenTotalSum>oneFloat){fGreenTotalSum = oneFloat;}" +
                "if(fBlueTotalSum<zeroFloat){fBlueTotalSum = zeroFloat;}" +
                "if(fBlueTotalSum>oneFloat){fBlueTotalSum = oneFloat;}" +
                "" +
                "" +
                "" +
                "" +
                "" +
                "fRedTotalSum = 1.0 - fRedTotalSum;" +
                "fGreenTotalSum = 1.0 - fGreenTotalSum;" +
                "fBlueTotalSum = 1.0 - fBlueTotalSum;" +
                "" +
                "" +
                "float resultRed = ((100.0-fade)*fRedTotalSum+fade*vColor.r)/100.0;" +
                "float resultGreen = ((100.0-fade)*fGreenTotalSum+fade*vColor.g)/100.0;" +
                "float resultBlue = ((100.0-fade)*fBlueTotalSum+fade*vColor.b)/100.0;" +
                "" +
                "vColor.r = resultRed;vColor.g = resultGreen;vColor.b = resultBlue;" +
                "" +
                "" +
                "" +
                "" +
                "}else" +
                "{" +
                "vColor.r=1.0;" +
                "vColor.g = 1.0;" +
                "vColor.b = 1.0;" +
                "}" +
                "" +
                "gl_FragColor = vColor;" +
                "}";
    }

    /**
     * Runs the same kernel, border test and fade blend as the OES shader, but reads through a
     * sampler2D instead of samplerExternalOES, so both paths compute the same result for the same
     * pixels.
     */
    @Override
    public final String getFragmentShader2D() {
        // A horizontal step, with 1 in the row at smaller y and 0 in the row at larger y, gives Y
        // = 1 + 2 + 1 = 4 and X = 0. The magnitude clamps to 1 and is inverted to 0 before fading.
        // A diagonal giving X = Y = 0.5 yields sqrt(0.5) ≈ 0.71, which is inverted to about 0.29.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float scaleFactor;\n" +
                "uniform float textureSize;\n" +
                "uniform float textureWidth;\n" +
                "uniform float textureHeight;\n" +
                "uniform float fade;\n" +
                "\n" +
                "void main() {" +
                "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "float fXIndex = textureCoordinate.x*textureWidth;\n" +
                "float fYIndex = textureCoordinate.y*textureHeight;\n" +
                "if( !( fYIndex < scaleFactor || fYIndex > textureHeight - scaleFactor ||" +
                "fXIndex < scaleFactor || fXIndex > textureWidth - scaleFactor )){" +
                "float redXSum = 0.0;" +
                "float redYSum = 0.0;" +
                "float greenXSum = 0.0;" +
                "float greenYSum = 0.0;" +
                "float blueXSum = 0.0;" +
                "float blueYSum = 0.0;" +
                "" +
                "float fTempX = ( fXIndex-scaleFactor ) / textureWidth;" +
                "float fTempY = ( fYIndex-scaleFactor ) / textureHeight;" +
                "vec4 vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "" +
                "redXSum = redXSum -  vTempColor.r;" +
                "greenXSum = greenXSum -  vTempColor.g;" +
                "blueXSum = blueXSum -  vTempColor.b;" +
                "redYSum = redYSum + vTempColor.r;" +
                "greenYSum = greenYSum + vTempColor.g;" +
                "blueYSum = blueYSum + vTempColor.b;" +
                "" +
                "fTempX = ( fXIndex +scaleFactor ) / textureWidth;" +
                "fTempY = ( fYIndex  -scaleFactor ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "" +
                "redXSum = redXSum + vTempColor.r;" +
                "greenXSum = greenXSum + vTempColor.g;" +
                "blueXSum = blueXSum + vTempColor.b;" +
                "redYSum = redYSum + vTempColor.r;" +
                "greenYSum = greenYSum + vTempColor.g;" +
                "blueYSum = blueYSum + vTempColor.b;" +

                "" +
                "fTempX = ( fXIndex -scaleFactor ) / textureWidth;" +
                "fTempY = ( fYIndex  ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "" +
                "redXSum = redXSum-2.0*vTempColor.r;" +
                "greenXSum = greenXSum-2.0*vTempColor.g;" +
                "blueXSum = blueXSum-2.0*vTempColor.b;" +
                "" +
                "fTempX = ( fXIndex +scaleFactor ) / textureWidth;" +
                "fTempY = ( fYIndex  ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "" +
                "redXSum = redXSum+2.0*vTempColor.r;" +
                "greenXSum = greenXSum+2.0*vTempColor.g;" +
                "blueXSum = blueXSum+2.0*vTempColor.b;" +
                "" +
                "fTempX = ( fXIndex -scaleFactor ) / textureWidth;" +
                "fTempY = ( fYIndex +scaleFactor ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "" +
                "redXSum = redXSum - vTempColor.r;" +
                "greenXSum = greenXSum - vTempColor.g;" +
                "blueXSum = blueXSum - vTempColor.b;" +
                "redYSum = redYSum - vTempColor.r;" +
                "greenYSum = greenYSum - vTempColor.g;" +
                "blueYSum = blueYSum - vTempColor.b;" +
                "" +
                "fTempX = ( fXIndex +scaleFactor ) / textureWidth;" +
                "fTempY = ( fYIndex +scaleFactor ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "" +
                "redXSum = redXSum + vTempColor.r;" +
                "greenXSum = greenXSum + vTempColor.g;" +
                "blueXSum = blueXSum + vTempColor.b;" +
                "redYSum = redYSum - vTempColor.r;" +
                "greenYSum = greenYSum - vTempColor.g;" +
                "blueYSum = blueYSum - vTempColor.b;" +
                "" +
                "" +
                "fTempX = ( fXIndex  ) / textureWidth;" +
                "fTempY = ( fYIndex -scaleFactor ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "" +
                "redYSum = redYSum + 2.0*vTempColor.r;" +
                "greenYSum = greenYSum + 2.0*vTempColor.g;" +
                "blueYSum = blueYSum + 2.0*vTempColor.b;" +
                "" +
                "fTempX = ( fXIndex  ) / textureWidth;" +
                "fTempY = ( fYIndex +scaleFactor ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "" +
                "redYSum = redYSum - 2.0*vTempColor.r;" +
                "greenYSum = greenYSum - 2.0*vTempColor.g;" +
                "blueYSum = blueYSum - 2.0*vTempColor.b;" +
                "" +
                "float fRedTotalSum = sqrt(" +
                "(redXSum*redXSum+redYSum*redYSum)" +
                ");" +
                "float fGreenTotalSum = sqrt(" +
                "(greenXSum*greenXSum+greenYSum*greenYSum)" +
                ");" +
                "float fBlueTotalSum = sqrt(" +
                "(blueXSum*blueXSum+blueYSum*blueYSum)" +
                ");" +
                "" +
                "float oneFloat = float(1.0);" +
                "float zeroFloat = float(0.0);" +
                "" +
                "if(fRedTotalSum<zeroFloat){fRedTotalSum = zeroFloat;}" +
                "if(fRedTotalSum>oneFloat){fRedTotalSum = oneFloat;}" +
                "if(fGreenTotalSum<zeroFloat){fGreenTotalSum = zeroFloat;}" +
                "if(fGreenTotalSum>oneFloat){fGreenTotalSum = oneFloat;}" +
                "if(fBlueTotalSum<zeroFloat){fBlueTotalSum = zeroFloat;}" +
                "if(fBlueTotalSum>oneFloat){fBlueTotalSum = oneFloat;}" +
                "" +
                "" +
                "" +
                "" +
                "" +
                "fRedTotalSum = 1.0 - fRedTotalSum;" +
                "fGreenTotalSum = 1.0 - fGreenTotalSum;" +
                "fBlueTotalSum = 1.0 - fBlueTotalSum;" +
                "" +
                "" +
                "float resultRed = ((100.0-fade)*fRedTotalSum+fade*vColor.r)/100.0;" +
                "float resultGreen = ((100.0-fade)*fGreenTotalSum+fade*vColor.g)/100.0;" +
                "float resultBlue = ((100.0-fade)*fBlueTotalSum+fade*vColor.b)/100.0;" +
                "" +
                "vColor.r = resultRed;vColor.g = resultGreen;vColor.b = resultBlue;" +
                "" +
                "" +
                "" +
                "" +
                "}else" +
                "{" +
                "vColor.r=1.0;" +
                "vColor.g = 1.0;" +
                "vColor.b = 1.0;" +
                "}" +
                "" +
                "gl_FragColor = vColor;" +
                "}";
    }


    /**
     * Runs the base initialisation first and only then reads oesProgram, so the lookups use
     * whatever program handle that call left in place. Afterwards the four location fields refer
     * to the OES program.
     */
    @Override
    public final void initOesProgram() {
        super.initOesProgram();
        // If the linked program has no active uniform by a name, glGetUniformLocation returns -1,
        // and GL ignores uniform writes to location -1.
        fadeLocation = GLES20.glGetUniformLocation(oesProgram, "fade");
        widthLocation = GLES20.glGetUniformLocation(oesProgram, "textureWidth");
        heightLocation = GLES20.glGetUniformLocation(oesProgram, "textureHeight");
        scaleLocation = GLES20.glGetUniformLocation(oesProgram, "scaleFactor");
    }

    /**
     * Mirrors initOesProgram for program2D and overwrites the same four location fields. If both
     * init methods run, later uniform writes go to the program that was initialised last.
     */
    @Override
    public final void initProgram2D() {
        super.initProgram2D();
        fadeLocation = GLES20.glGetUniformLocation(program2D, "fade");
        widthLocation = GLES20.glGetUniformLocation(program2D, "textureWidth");
        heightLocation = GLES20.glGetUniformLocation(program2D, "textureHeight");
        scaleLocation = GLES20.glGetUniformLocation(program2D, "scaleFactor");
    }

    /**
     * Resends the stored fade through setFade. A value saved before this point reaches the shader
     * as soon as onInit runs with valid locations.
     */
    @Override
    public final void onInit() {
        setFade(fade);
    }

    /**
     * Sends the size as floats for the shader's pixel maths. At 1280 x 720 with scaleFactor 1,
     * texture coordinate (0.5, 0.5) maps to pixel (640, 360), which is inside the border and gets
     * filtered. At (0.0005, 0.5) the column is 0.64, below 1, so the pixel is painted white.
     */
    @Override
    public final void setSize(int width, int height) {
        // The base call runs before the uniform writes, so the base class handles its own size
        // state first.
        super.setSize(width, height);
        // Width and height are converted from int to float here because the shader declares them
        // as float uniforms.
        setUniformFloat(widthLocation, width);
        setUniformFloat(heightLocation, height);
        // scaleFactor is sent again on every size change; setSize is the only method here that
        // writes it to the shader.
        setUniformFloat(scaleLocation, scaleFactor);

    }

    /**
     * Accepts any float, because nothing here clamps it. For example, 150 gives (-50 * edge + 150
     * * original) / 100, so an edge value of 1 with an original of 0.5 yields 0.25.
     */
    public final void setFade(float fade) {
        // Keeping the value in the field lets onInit push it again after the program's uniforms
        // are looked up.
        this.fade = fade;
        // Writes through fadeLocation, so the value lands in whichever program last filled that
        // field.
        setUniformFloat(fadeLocation, this.fade);
    }


}
