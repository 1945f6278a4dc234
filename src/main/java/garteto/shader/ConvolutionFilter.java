/*
 * Applies a 3x3 convolution to each frame on the GPU, with one fragment shader for external OES
 * textures and an otherwise identical one for ordinary 2D textures. After the base class builds a
 * program, the matching init method looks up the fade, mode, size and scaleFactor uniforms and
 * stores their locations in fields that both programs share. setSize sends the frame size and
 * sample spacing, and setFade and setMode store their value in a field and push it as a uniform;
 * onInit pushes the stored fade and mode again. In the shader, each color channel is clamped to
 * 0..1 and then blended with the original pixel by the fade percentage.
 */
package garteto.shader;

import android.opengl.GLES20;

import com.renlenex.camera2.gl.GlFilter;

/**
 * 3x3 convolution filter: sharpen kernel by default, emboss kernel when mode is 1.
 * Border pixels within scaleFactor of the edge are painted white.
 */
final public class ConvolutionFilter extends GlFilter {

    /**
     * Percentage of the original color kept in the output: 0 gives the pure convolution result and
     * 100 the unfiltered pixel. For example, fade 25 with a convolved red of 0.8 and an original
     * red of 0.4 gives (75*0.8 + 25*0.4)/100 = 0.7.
     */
    private float fade = 0.0f;
    /**
     * Picks the kernel: 1 selects the emboss weights, and any other value leaves the sharpen
     * weights in place.
     */
    private int mode = 0;
    /**
     * Distance in pixels from the center sample to each neighbor sample, and also the width of the
     * white band at each edge. Nothing in the class assigns it after construction, so it stays
     * 1.0.
     */
    private float scaleFactor = 1.0f;

    /**
     * Uniform locations. Whichever of initOesProgram or initProgram2D ran most recently overwrites
     * them, so they refer to that program's uniforms.
     */
    private int fadeLocation;
    private int modeLocation;
    private int textureWidthLocation;
    private int textureHeightLocation;
    private int scaleFactorLocation;

    /**
     * Returns the shader for frames held in an external OES texture. The shader multiplies
     * textureCoordinate by textureWidth and textureHeight to get a pixel position, offsets it by
     * plus or minus scaleFactor, and divides by the size again to sample eight neighbors. With
     * width 1000 and scaleFactor 1, each horizontal step is 0.001 in texture space.
     */
    @Override
    final public String getFragmentShaderOes() {
        // A mat3 literal fills its columns in order, and the shader reads convolutionMatrix[i][j]
        // as the weight for the sample at x offset (j-1)*scaleFactor and y offset
        // (i-1)*scaleFactor. Each group of three numbers in the literal is therefore one row of
        // the grid, with y increasing from group to group. For example, [0][2] weights the sample
        // at x+scaleFactor, y-scaleFactor. The center weight [1][1] seeds the sums before the
        // eight neighbors are added.
        return "#extension GL_OES_EGL_image_external : require\n" +
            "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "uniform lowp float contrast;\n" +
            "\n" +
            "uniform float scaleFactor;\n" +
            "uniform float textureSize;\n" +
            "uniform float textureWidth;\n" +
            "uniform float textureHeight;\n" +
            "uniform int mode;\n" +
            "uniform float fade;\n" +

            "void main() {\n" +
            "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "float fXIndex = textureCoordinate.x*textureWidth;\n" +
            "float fYIndex = textureCoordinate.y*textureHeight;\n" +
            "mat3 convolutionMatrix = mat3(" +
            "  -1.0, -1.0, -1.0," +
            "-1.0,  9.0, -1.0," +
            "-1.0, -1.0, -1.0);" +
            "if(mode == 1){\n" +
            "convolutionMatrix = mat3( -2.0, -1.0,  0.0," +
            "-1.0,  1.0,  1.0," +
            "0.0,  1.0,  2.0);" +
            "}\n" +

            "if(! (" +
            " fYIndex < scaleFactor || fYIndex > textureHeight - scaleFactor ||" +
            "fXIndex < scaleFactor || fXIndex > textureWidth - scaleFactor )) {\n" +
            "float redXSum = vColor.r*convolutionMatrix[1][1];\n" +
            "float greenXSum = vColor.g*convolutionMatrix[1][1];\n" +
            "float blueXSum = vColor.b*convolutionMatrix[1][1];\n" +
            "float fTempX = ( fXIndex  -scaleFactor ) / textureWidth;\n" +
            "float fTempY = ( fYIndex  -scaleFactor ) / textureHeight;\n" +
            "vec4 vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));\n" +
            "redXSum = redXSum + convolutionMatrix[0][0]*vTempColor.r;\n" +
            "greenXSum = greenXSum + convolutionMatrix[0][0]*vTempColor.g;\n" +
            "blueXSum = blueXSum +  convolutionMatrix[0][0]*vTempColor.b;\n" +

            "fTempX = ( fXIndex +scaleFactor ) / textureWidth;\n" +
            "fTempY = ( fYIndex  -scaleFactor ) / textureHeight;\n" +
            "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));\n" +
            "redXSum = redXSum + convolutionMatrix[0][2]*vTempColor.r;\n" +
            "greenXSum = greenXSum + convolutionMatrix[0][2]*vTempColor.g;\n" +
            "blueXSum = blueXSum + convolutionMatrix[0][2]*vTempColor.b;\n" +

            "fTempX = ( fXIndex -scaleFactor ) / textureWidth;\n" +
            "fTempY = ( fYIndex  ) / textureHeight;\n" +
            "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));\n" +
            "redXSum = redXSum+convolutionMatrix[1][0]*vTempColor.r;\n" +
            "greenXSum = greenXSum+convolutionMatrix[1][0]*vTempColor.g;\n" +
            "blueXSum = blueXSum+convolutionMatrix[1][0]*vTempColor.b;\n" +

            "fTempX = ( fXIndex + scaleFactor ) / textureWidth;\n" +
            "fTempY = ( fYIndex  ) / textureHeight;\n" +
            "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));\n" +
            "redXSum = redXSum+convolutionMatrix[1][2]*vTempColor.r;\n" +
            "greenXSum = greenXSum+convolutionMatrix[1][2]*vTempColor.g;\n" +
            "blueXSum = blueXSum+convolutionMatrix[1][2]*vTempColor.b;\n" +

            "fTempX = ( fXIndex -scaleFactor ) / textureWidth;\n" +
            "fTempY = ( fYIndex +scaleFactor ) / textureHeight ;\n" +
            "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));\n" +
            "redXSum = redXSum +convolutionMatrix[2][0]*vTempColor.r;\n" +
            "greenXSum = greenXSum +convolutionMatrix[2][0]*vTempColor.g;\n" +
            "blueXSum = blueXSum + +convolutionMatrix[2][0]*vTempColor.b;\n" +

            "fTempX = ( fXIndex +scaleFactor ) / textureWidth ;\n" +
            "fTempY = ( fYIndex +scaleFactor ) / textureHeight ;\n" +
            "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));\n" +
            "redXSum = redXSum +convolutionMatrix[2][2]*vTempColor.r;\n" +
            "greenXSum = greenXSum +convolutionMatrix[2][2]*vTempColor.g;\n" +
            "blueXSum = blueXSum +convolutionMatrix[2][2]*vTempColor.b;\n" +

            "fTempX = ( fXIndex  ) / textureWidth ;\n" +
            "fTempY = ( fYIndex -scaleFactor ) / textureHeight ;\n" +
            "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));\n" +
            "redXSum = redXSum + convolutionMatrix[0][1]*vTempColor.r;\n" +
            "greenXSum = greenXSum + convolutionMatrix[0][1]*vTempColor.g;\n" +
            "blueXSum = blueXSum + convolutionMatrix[0][1]*vTempColor.b;\n" +

            "fTempX = ( fXIndex  ) / textureWidth ;\n" +
            "fTempY = ( fYIndex +scaleFactor ) / textureHeight ;\n" +
            "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));\n" +
            "redXSum = redXSum + convolutionMatrix[2][1]*vTempColor.r;\n" +
            "greenXSum = greenXSum + convolutionMatrix[2][1]*vTempColor.g;\n" +
            "blueXSum = blueXSum + convolutionMatrix[2][1]*vTempColor.b;\n" +
            "float oneFloat = float(1.0);\n" +
            " float zeroFloat = float(0.0);\n" +

            "if(redXSum<zeroFloat){\n" +
            "redXSum = zeroFloat;\n" +
            "}\n" +
            "if(redXSum>oneFloat){\n" +
            "redXSum = oneFloat;\n" +
            "}\n" +

            "if(greenXSum<zeroFloat){\n" +
            "greenXSum = zeroFloat;\n" +
            "}\n" +
            "if(greenXSum>oneFloat){\n" +
            "greenXSum = oneFloat;\n" +
            "}\n" +


            "if(blueXSum<zeroFloat){\n" +
            "blueXSum = zeroFloat;\n" +
            "}\n" +
            "if(blueXSum>oneFloat){\n" +
            "blueXSum = oneFloat;\n" +
            "}\n" +

            "vColor.r = ((100.0-fade)*redXSum+fade*vColor.r)/100.0;\n" +
            "vColor.g = ((100.0-fade)*greenXSum+fade*vColor.g)/100.0;\n" +
            "vColor.b = ((100.0-fade)*blueXSum+fade*vColor.b)/100.0;\n" +
            "} else {\n" +
            "vColor.r=1.0;\n" +
            "vColor.g = 1.0;\n" +
            "vColor.b = 1.0;\n" +
            "}\n" +
            "gl_FragColor = vColor;}";
    }

    /**
     * Returns the same filter for an ordinary sampler2D texture. Any change to the kernel, the
     * border test or the fade math must be made in both shader strings to keep the two paths
     * matching.
     */
    @Override
    final public String getFragmentShader2D() {
        // The sharpen weights sum to 1 (9 minus 8), so flat areas keep their color. A center of
        // 0.5 with all neighbors at 0.5 gives 4.5 - 4.0 = 0.5, while neighbors at 0.4 give 4.5 -
        // 3.2 = 1.3, which is clamped to 1.0. The emboss weights also sum to 1 (-2 - 1 - 1 + 1 + 1
        // + 1 + 2), weighting lower x and y negatively and higher x and y positively. Pixels whose
        // position is within scaleFactor of any edge skip the kernel and get white RGB but keep
        // their original alpha.
        return "#extension GL_OES_EGL_image_external : require\n" +
            "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float contrast;\n" +
            "\n" +
            "uniform float scaleFactor;\n" +
            "uniform float textureSize;\n" +
            "uniform float textureWidth;\n" +
            "uniform float textureHeight;\n" +
            "uniform int mode;\n" +
            "uniform float fade;\n" +
            "void main() {\n" +
            "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "float fXIndex = textureCoordinate.x*textureWidth;\n" +
            "float fYIndex = textureCoordinate.y*textureHeight;\n" +
            "mat3 convolutionMatrix = mat3(" +
            "  -1.0, -1.0, -1.0," +
            "-1.0,  9.0, -1.0," +
            "-1.0, -1.0, -1.0);" +
            "if(mode == 1){\n" +
            "convolutionMatrix = mat3( -2.0, -1.0,  0.0," +
            "-1.0,  1.0,  1.0," +
            "0.0,  1.0,  2.0);" +
            "}\n" +

            "if(! (" +
            " fYIndex < scaleFactor || fYIndex > textureHeight - scaleFactor ||" +
            "fXIndex < scaleFactor || fXIndex > textureWidth - scaleFactor )) {\n" +
            "float redXSum = vColor.r*convolutionMatrix[1][1];\n" +
            "float greenXSum = vColor.g*convolutionMatrix[1][1];\n" +
            "float blueXSum = vColor.b*convolutionMatrix[1][1];\n" +
            "float fTempX = ( fXIndex  -scaleFactor ) / textureWidth;\n" +
            "float fTempY = ( fYIndex  -scaleFactor ) / textureHeight;\n" +
            "vec4 vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));\n" +
            "redXSum = redXSum + convolutionMatrix[0][0]*vTempColor.r;\n" +
            "greenXSum = greenXSum + convolutionMatrix[0][0]*vTempColor.g;\n" +
            "blueXSum = blueXSum +  convolutionMatrix[0][0]*vTempColor.b;\n" +

            "fTempX = ( fXIndex +scaleFactor ) / textureWidth;\n" +
            "fTempY = ( fYIndex  -scaleFactor ) / textureHeight;\n" +
            "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));\n" +
            "redXSum = redXSum + convolutionMatrix[0][2]*vTempColor.r;\n" +
            "greenXSum = greenXSum + convolutionMatrix[0][2]*vTempColor.g;\n" +
            "blueXSum = blueXSum + convolutionMatrix[0][2]*vTempColor.b;\n" +

            "fTempX = ( fXIndex -scaleFactor ) / textureWidth;\n" +
            "fTempY = ( fYIndex  ) / textureHeight;\n" +
            "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));\n" +
            "redXSum = redXSum+convolutionMatrix[1][0]*vTempColor.r;\n" +
            "greenXSum = greenXSum+convolutionMatrix[1][0]*vTempColor.g;\n" +
            "blueXSum = blueXSum+convolutionMatrix[1][0]*vTempColor.b;\n" +

            "fTempX = ( fXIndex + scaleFactor ) / textureWidth;\n" +
            "fTempY = ( fYIndex  ) / textureHeight;\n" +
            "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));\n" +
            "redXSum = redXSum+convolutionMatrix[1][2]*vTempColor.r;\n" +
            "greenXSum = greenXSum+convolutionMatrix[1][2]*vTempColor.g;\n" +
            "blueXSum = blueXSum+convolutionMatrix[1][2]*vTempColor.b;\n" +

            "fTempX = ( fXIndex -scaleFactor ) / textureWidth;\n" +
            "fTempY = ( fYIndex +scaleFactor ) / textureHeight ;\n" +
            "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));\n" +
            "redXSum = redXSum +convolutionMatrix[2][0]*vTempColor.r;\n" +
            "greenXSum = greenXSum +convolutionMatrix[2][0]*vTempColor.g;\n" +
            "blueXSum = blueXSum + +convolutionMatrix[2][0]*vTempColor.b;\n" +

            "fTempX = ( fXIndex +scaleFactor ) / textureWidth ;\n" +
            "fTempY = ( fYIndex +scaleFactor ) / textureHeight ;\n" +
            "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));\n" +
            "redXSum = redXSum +convolutionMatrix[2][2]*vTempColor.r;\n" +
            "greenXSum = greenXSum +convolutionMatrix[2][2]*vTempColor.g;\n" +
            "blueXSum = blueXSum +convolutionMatrix[2][2]*vTempColor.b;\n" +

            "fTempX = ( fXIndex  ) / textureWidth ;\n" +
            "fTempY = ( fYIndex -scaleFactor ) / textureHeight ;\n" +
            "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));\n" +
            "redXSum = redXSum + convolutionMatrix[0][1]*vTempColor.r;\n" +
            "greenXSum = greenXSum + convolutionMatrix[0][1]*vTempColor.g;\n" +
            "blueXSum = blueXSum + convolutionMatrix[0][1]*vTempColor.b;\n" +

            "fTempX = ( fXIndex  ) / textureWidth ;\n" +
            "fTempY = ( fYIndex +scaleFactor ) / textureHeight ;\n" +
            "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));\n" +
            "redXSum = redXSum + convolutionMatrix[2][1]*vTempColor.r;\n" +
            "greenXSum = greenXSum + convolutionMatrix[2][1]*vTempColor.g;\n" +
            "blueXSum = blueXSum + convolutionMatrix[2][1]*vTempColor.b;\n" +
            "float oneFloat = float(1.0);\n" +
            " float zeroFloat = float(0.0);\n" +

            "if(redXSum<zeroFloat){\n" +
            "redXSum = zeroFloat;\n" +
            "}\n" +
            "if(redXSum>oneFloat){\n" +
            "redXSum = oneFloat;\n" +
            "}\n" +

            "if(greenXSum<zeroFloat){\n" +
            "greenXSum = zeroFloat;\n" +
            "}\n" +
            "if(greenXSum>oneFloat){\n" +
            "greenXSum = oneFloat;\n" +
            "}\n" +


            "if(blueXSum<zeroFloat){\n" +
            "blueXSum = zeroFloat;\n" +
            "}\n" +
            "if(blueXSum>oneFloat){\n" +
            "blueXSum = oneFloat;\n" +
            "}\n" +

            "vColor.r = ((100.0-fade)*redXSum+fade*vColor.r)/100.0;\n" +
            "vColor.g = ((100.0-fade)*greenXSum+fade*vColor.g)/100.0;\n" +
            "vColor.b = ((100.0-fade)*blueXSum+fade*vColor.b)/100.0;\n" +
            "} else {\n" +
            "vColor.r=1.0;\n" +
            "vColor.g = 1.0;\n" +
            "vColor.b = 1.0;\n" +
            "}\n" +
            "gl_FragColor = vColor;}";
    }

    /**
     * Builds the OES program through the base class first, because oesProgram must exist before
     * its uniform locations can be queried.
     */
    @Override
    final public void initOesProgram() {
        super.initOesProgram();
        // Each name must match a uniform declared in getFragmentShaderOes. glGetUniformLocation
        // returns -1 for a name that is not an active uniform in the linked program.
        fadeLocation = GLES20.glGetUniformLocation(oesProgram, "fade");
        modeLocation = GLES20.glGetUniformLocation(oesProgram, "mode");
        textureWidthLocation = GLES20.glGetUniformLocation(oesProgram, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(oesProgram, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(oesProgram, "scaleFactor");
    }

    /**
     * Builds the 2D program through the base class first, so program2D exists before the lookups
     * below run.
     */
    @Override
    final public void initProgram2D() {
        super.initProgram2D();
        // These lookups replace any locations stored by initOesProgram, since both programs share
        // the same fields.
        fadeLocation = GLES20.glGetUniformLocation(program2D, "fade");
        modeLocation = GLES20.glGetUniformLocation(program2D, "mode");
        textureWidthLocation = GLES20.glGetUniformLocation(program2D, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(program2D, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(program2D, "scaleFactor");
    }

    /**
     * Re-sends the stored fade and mode so the uniforms match the fields. With the defaults of
     * fade 0 and mode 0, the shader starts as a full-strength sharpen.
     */
    @Override
    final public void onInit() {
        // Goes through setFade rather than setting the uniform directly, so the field and the
        // uniform are written together.
        setFade(fade);
        setMode(mode);
    }

    /**
     * Sends the size as floats because the shader multiplies texture coordinates by it and divides
     * offsets by it. It relies on the location fields that the init methods fill in.
     */
    @Override
    final public void setSize(int width, int height) {
        super.setSize(width, height);
        // The width also sets the right-hand border test: a pixel whose position exceeds width
        // minus scaleFactor is painted white.
        setUniformFloat(textureWidthLocation, width);
        setUniformFloat(textureHeightLocation, height);
        // scaleFactor is sent together with the size because both enter the shader's
        // pixel-position math, and this is the only place it is sent.
        setUniformFloat(scaleFactorLocation, scaleFactor);
    }

    /**
     * Stores fade and sends it to the shader. The shader does not clamp fade, so the blend stays
     * between the convolved and the original color only for values from 0 to 100.
     */
    final public void setFade(float value) {
        fade = value;
        // Sends the value held in the field, so later calls to onInit re-send the same value.
        setUniformFloat(fadeLocation, fade);
    }

    /**
     * Stores mode and sends it as an int uniform. The shader compares it with 1, so any other
     * value, including negative ones, selects sharpen.
     */
    final public void setMode(int value) {
        mode = value;
        // Uses setUniformInt because the shader declares mode as an int, not a float.
        setUniformInt(modeLocation, mode);
    }
}
