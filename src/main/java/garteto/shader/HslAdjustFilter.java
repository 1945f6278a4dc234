/*
 * Posterizes each frame on the GPU. A fragment shader averages every pixel with its eight
 * neighbours, converts that mean to hue, saturation and lightness, snaps each value to the middle
 * of a fixed-width band, and converts the result back to RGB. There are two copies of the shader
 * text, which differ only in the sampler type: one reads an external OES texture and the other a
 * plain 2D texture. The matching init method looks up the uniform locations in its program and
 * stores them in fields that both paths share. The delta setters and setSize then push values
 * through those locations. Pixels nearer the frame edge than scaleFactor keep their own colour.
 */
package garteto.shader;

import android.opengl.GLES20;
import com.renlenex.camera2.gl.GlFilter;

/**
 * Averages each pixel with its 3x3 neighbourhood and quantizes hue, saturation and lightness into bands.
 */
public final class HslAdjustFilter extends GlFilter {
    /**
     * Width in degrees of each hue band. Hues within this many degrees of 0 or 360 collapse to 0.
     * With 6, a hue of 100 gives 100/6 = 16.67, floors to band 16 (96..102), and becomes the
     * midpoint 99, sent back as 99/360 = 0.275.
     */
    private float hueDelta = 6f;
    /**
     * Width of each saturation band, in percent. With 10, a saturation of 0.43 falls in band
     * 40..50 and becomes 0.45. A saturation of 0 becomes 0.05. A saturation of 1.0 lands in band
     * 100..110, whose midpoint 105 is clamped back to 1.0.
     */
    private float saturationDelta = 10f;
    /**
     * Width of each lightness band, in percent. With 20, a lightness of 0.57 falls in band 40..60
     * and becomes 0.5. A lightness of 0 becomes 0.1. A lightness of 1.0 lands in band 100..120,
     * whose midpoint 110 is clamped to 1.0.
     */
    private float lightnessDelta = 20f;

    /**
     * Neighbour offset in pixels. The shader uses it both to place the eight extra samples of the
     * 3x3 window and to decide which border pixels are left untouched. Nothing in this class
     * assigns it again, so it stays 1 and setSize always uploads 1.
     */
    private float scaleFactor = 1f;

    /**
     * Uniform locations for the three band widths. initOesProgram and initProgram2D both write
     * these same fields, so they hold the locations from whichever of those two methods ran last.
     */
    private int hueDeltaLocation;
    private int saturationDeltaLocation;
    private int lightnessDeltaLocation;

    /**
     * Uniform locations for the frame width and height in pixels and for the neighbour offset. The
     * same two init methods fill them, and setSize writes values through them.
     */
    private int textureWidthLocation;
    private int textureHeightLocation;
    private int scaleFactorLocation;

    /**
     * Returns the fragment shader for frames held in an external OES texture, read through
     * samplerExternalOES. Apart from the sampler declaration, the text is the same as
     * getFragmentShader2D, so any change to the filtering has to be made in both strings to keep
     * the two paths producing the same image.
     */
    @Override
    public final String getFragmentShaderOes() {
        // Inside main, textureCoordinate is multiplied by the frame size to get pixel positions.
        // Only a pixel at least scaleFactor from every edge is filtered; any other pixel is
        // written out as sampled. For a 1280x720 frame with scaleFactor 1, x below 1 or above 1279
        // keeps its colour. A filtered pixel adds eight neighbours, at offsets of minus, zero and
        // plus scaleFactor pixels converted back to texture units, to the centre sample. It then
        // divides each channel sum by 9 and passes the mean to RGBtoHSL.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "uniform float scaleFactor;\n" +
                "uniform float textureSize;\n" +
                "uniform float textureWidth;\n" +
                "uniform float textureHeight;\n" +
                "\n" +
                "uniform float deltaHue;\n" +
                "uniform float deltaSaturation;\n" +
                "uniform float deltaLightness;\n" +
                "\n" +
                "vec2 getMaxMin(float v1,float v2,float v3){" +
                "vec2 maxMin;float min;float max;" +
                "if(v1>v2){max = v1;min = v2;}else{max = v2;min = v1;}" +
                "if(v3>max){max = v3;}" +
                "if(v3<min){min = v3;}" +
                "maxMin.r = max;" +
                "maxMin.g = min;" +
                "return maxMin;" +
                "}" +
                "vec3 RGBtoHSL(float red,float green, float blue){" +
                "vec3 HSL;" +
                "float var_R = red;" +
                "float var_G = green;" +
                "float var_B = blue;" +
                "vec2 maxMin = getMaxMin(red,green,blue);" +
                "float del_Max = maxMin.r - maxMin.g;" +
                "HSL.b = ( maxMin.r + maxMin.g )/2.0;" +
                "if ( del_Max == 0.0 )" +
                "{" +
                "HSL.r = 0.0;" +
                "HSL.g = 0.0;" +
                "}" +
                "else" +
                "{" +
                "if ( HSL.b< 0.50 ) {" +
                "HSL.g = del_Max/( maxMin.r + maxMin.g );" +
                "}" +
                "else {" +
                "HSL.g = del_Max / ( 2.0 - maxMin.r - maxMin.g );" +
                "}" +

                "float del_R = ( ( ( maxMin.r - var_R ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;" +
                "float del_G = ( ( ( maxMin.r - var_G ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;" +
                "float del_B = ( ( ( maxMin.r - var_B ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;" +
                "if( var_R == maxMin.r ){" +
                "HSL.r = del_B - del_G;" +
                "}else{" +
                "if ( var_G == maxMin.r )" +
                "{" +
                "HSL.r = ( 1.0 / 3.0 ) + del_R - del_B;" +
                "}" +
                "else{" +
                "if ( var_B == maxMin.r )" +
                "{" +
                "HSL.r = ( 2.0 / 3.0 ) + del_G - del_R;" +
                "}" +
                "}" +
                "}" +
                "if ( HSL.r < 0.0 ) HSL.r += 1.0;" +
                "if ( HSL.r > 1.0 ) HSL.r -= 1.0;" +
                "}" +
                "return HSL;" +
                "}" +
                "float HSL_Hue_2_RGB(float v1,float v2,float vH ){" +
                "if ( vH < 0.0 ) vH += 1.0;" +
                "if ( vH > 1.0 ) vH -= 1.0;" +
                "if ( ( 6.0 * vH ) < 1.0 ) return ( v1 + ( v2 - v1 ) * 6.0 * vH );" +
                "if ( ( 2.0 * vH ) < 1.0 ) return ( v2 );" +
                "if ( ( 3.0 * vH ) < 2.0 ) return ( v1 + ( v2 - v1 ) * ( ( 2.0 / 3.0 ) - vH ) * 6.0 );" +
                "return v1;" +
                "}" +
                "vec3  HSLtoRGB(vec3 HSL){" +
                "vec3 RGB;" +
                "float H=HSL.r,S = HSL.g,L = HSL.b;" +
                "if(HSL.g == 0.0){" +
                "RGB.r = L;" +
                "RGB.g = L;" +
                "RGB.b = L;" +
                "}else{" +
                "float var_1,var_2;" +
                "if ( L < 0.5 ){" +
                "var_2 = L * ( 1.0 + S );" +
                "}else{" +
                "var_2 = ( L + S ) - ( S * L );" +
                "}" +
                "var_1 = 2.0 * L - var_2;" +
                "RGB.r = HSL_Hue_2_RGB( var_1, var_2, H + ( 1.0 / 3.0 ) );" +
                "RGB.g = HSL_Hue_2_RGB( var_1, var_2, H );" +
                "RGB.b = HSL_Hue_2_RGB( var_1, var_2, H - ( 1.0 / 3.0 ) );" +
                "}" +
                "return RGB;" +
                "}" +
                "void main() {" +
                "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);" +
                "float redSum =  vColor.r;" +
                "float greenSum =  vColor.g;" +
                "float blueSum =  vColor.b;" +
                "float fXIndex = textureCoordinate.x*textureWidth;" +
                "float fYIndex = textureCoordinate.y*textureHeight;" +
                "if(!( fYIndex < scaleFactor || fYIndex > textureHeight - scaleFactor || fXIndex < scaleFactor || fXIndex > textureWidth - scaleFactor )){" +
                "float redXSum = 0.0;" +
                "float redYSum = 0.0;" +
                "float greenXSum = 0.0;" +
                "float greenYSum = 0.0;" +
                "float blueXSum = 0.0;" +
                "float blueYSum = 0.0;" +
                "float fTempX = ( fXIndex  -scaleFactor + 0.5 ) / textureWidth ;" +
                "float fTempY = ( fYIndex  -scaleFactor + 0.5 ) / textureHeight ;" +
                "vec4 vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "redSum += vTempColor.r;" +
                "greenSum += vTempColor.g;" +
                "blueSum += vTempColor.b;" +
                "redXSum = redXSum -  vTempColor.r;" +
                "greenXSum = greenXSum -  vTempColor.g;" +
                "blueXSum = blueXSum -  vTempColor.b;" +
                "redYSum = redYSum + vTempColor.r;" +
                "greenYSum = greenYSum + vTempColor.g;" +
                "blueYSum = blueYSum + vTempColor.b;" +
                "fTempX = ( fXIndex +scaleFactor + 0.5 ) / textureWidth ;" +
                "fTempY = ( fYIndex  -scaleFactor + 0.5 ) / textureHeight ;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "redSum += vTempColor.r;" +
                "greenSum += vTempColor.g;" +
                "blueSum += vTempColor.b;" +
                "redXSum = redXSum + vTempColor.r;" +
                "greenXSum = greenXSum + vTempColor.g;" +
                "blueXSum = blueXSum + vTempColor.b;" +
                "redYSum = redYSum + vTempColor.r;" +
                "greenYSum = greenYSum + vTempColor.g;" +
                "blueYSum = blueYSum + vTempColor.b;" +
                "fTempX = ( fXIndex -scaleFactor + 0.5 ) / textureWidth;" +
                "fTempY = ( fYIndex  + 0.5 ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "redSum += vTempColor.r;" +
                "greenSum += vTempColor.g;" +
                "blueSum += vTempColor.b;" +
                "redXSum = redXSum-2.0*vTempColor.r;" +
                "greenXSum = greenXSum-2.0*vTempColor.g;" +
                "blueXSum = blueXSum-2.0*vTempColor.b;" +
                "fTempX = ( fXIndex +scaleFactor + 0.5 ) / textureWidth;" +
                "fTempY = ( fYIndex  + 0.5 ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "redSum += vTempColor.r;" +
                "greenSum += vTempColor.g;" +
                "blueSum += vTempColor.b;" +
                "redXSum = redXSum+2.0*vTempColor.r;" +
                "greenXSum = greenXSum+2.0*vTempColor.g;" +
                "blueXSum = blueXSum+2.0*vTempColor.b;" +
                "fTempX = ( fXIndex -scaleFactor + 0.5 ) / textureWidth;" +
                "fTempY = ( fYIndex +scaleFactor + 0.5 ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "redSum += vTempColor.r;" +
                "greenSum += vTempColor.g;" +
                "blueSum += vTempColor.b;" +
                "redXSum = redXSum - vTempColor.r;" +
                "greenXSum = greenXSum - vTempColor.g;" +
                "blueXSum = blueXSum - vTempColor.b;" +
                "redYSum = redYSum - vTempColor.r;" +
                "greenYSum = greenYSum - vTempColor.g;" +
                "blueYSum = blueYSum - vTempColor.b;" +
                "fTempX = ( fXIndex +scaleFactor + 0.5 ) / textureWidth;" +
                "fTempY = ( fYIndex +scaleFactor + 0.5 ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "redSum += vTempColor.r;" +
                "greenSum += vTempColor.g;" +
                "blueSum += vTempColor.b;" +
                "redXSum = redXSum + vTempColor.r;" +
                "greenXSum = greenXSum + vTempColor.g;" +
                "blueXSum = blueXSum + vTempColor.b;" +
                "redYSum = redYSum - vTempColor.r;" +
                "greenYSum = greenYSum - vTempColor.g;" +
                "blueYSum = blueYSum - vTempColor.b;" +
                "fTempX = ( fXIndex  + 0.5 ) / textureWidth;" +
                "fTempY = ( fYIndex -scaleFactor + 0.5 ) / textureHeight ;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "redSum += vTempColor.r;" +
                "greenSum += vTempColor.g;" +
                "blueSum += vTempColor.b;" +
                "redYSum = redYSum + 2.0*vTempColor.r;" +
                "greenYSum = greenYSum + 2.0*vTempColor.g;" +
                "blueYSum = blueYSum + 2.0*vTempColor.b;" +
                "fTempX = ( fXIndex  + 0.5 ) / textureWidth;" +
                "fTempY = ( fYIndex +scaleFactor + 0.5 ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "redSum += vTempColor.r;" +
                "greenSum += vTempColor.g;" +
                "blueSum += vTempColor.b;" +
                "redYSum = redYSum - 2.0*vTempColor.r;" +
                "greenYSum = greenYSum - 2.0*vTempColor.g;" +
                "blueYSum = blueYSum - 2.0*vTempColor.b;" +
                "float red = redSum/9.0;" +
                "float green = greenSum/9.0;" +
                "float blue = blueSum/9.0;" +
                "vec3 HSL = RGBtoHSL(red,green,blue);" +
                "float hue = HSL.r*360.0;" +
                "if(hue>=(360.0-deltaHue) || hue<=deltaHue)" +
                "{" +
                "hue = 0.0;" +
                "}else{" +
                "hue = hue/deltaHue;" +
                "float index = floor(hue);" +
                "float minHue = index*deltaHue;" +
                "float maxHue = minHue+deltaHue;" +
                "hue = (minHue+maxHue)/2.0;" +
                "}" +
                "hue /= 360.0;" +
                "HSL.r = hue;" +
                "float saturation = HSL.g*100.0;" +
                "saturation = saturation/deltaSaturation;" +
                "float saturationIndex = floor(saturation);" +
                "float minSaturation = saturationIndex*deltaSaturation;" +
                "float maxSaturation = minSaturation+deltaSaturation;" +
                "saturation = (minSaturation+maxSaturation)/2.0;" +
                "if(saturation>100.0)" +
                "{" +
                "saturation = 100.0;" +
                "}" +
                "HSL.g = saturation/100.0;" +
                "float lightness = HSL.b*100.0;" +
                "lightness = lightness/deltaLightness;" +
                "float lightnessIndex = floor(lightness);" +
                "float minLightness = lightnessIndex*deltaLightness;" +
                "float maxLightness = minLightness+deltaLightness;" +
                "lightness = (minLightness+maxLightness)/2.0;" +
                "if(lightness>100.0)" +
                "{" +
                "lightness = 100.0;" +
                "}" +
                "HSL.b = lightness/100.0;" +
                "vec3 RGB = HSLtoRGB(HSL);" +
                "vColor.r = RGB.r;" +
                "vColor.g = RGB.g;" +
                "vColor.b = RGB.b;" +
                "}" +
                "gl_FragColor = vColor;" +
                "}";
    }

    /**
     * Returns the same shader for an ordinary 2D texture, declaring inputImageTexture as sampler2D
     * rather than samplerExternalOES. The text still starts with the OES extension directive, like
     * the other copy.
     */
    @Override
    public final String getFragmentShader2D() {
        // getMaxMin puts the largest channel in .r and the smallest in .g. RGBtoHSL takes
        // lightness as their mean. Saturation is the range divided by their sum when lightness is
        // under 0.5, and by 2 minus their sum otherwise. Hue comes from the largest channel and is
        // wrapped into 0..1; it is 0 when all channels are equal. For pure red (1,0,0), lightness
        // is 0.5, saturation is 1/(2-1) = 1, and hue is 0.667 - 0.667 = 0. Each value is then
        // banded and rebuilt by HSLtoRGB. Alpha is kept from the centre sample.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float scaleFactor;\n" +
                "uniform float textureSize;\n" +
                "uniform float textureWidth;\n" +
                "uniform float textureHeight;\n" +
                "\n" +
                "uniform float deltaHue;\n" +
                "uniform float deltaSaturation;\n" +
                "uniform float deltaLightness;\n" +
                "\n" +
                "vec2 getMaxMin(float v1,float v2,float v3){" +
                "vec2 maxMin;float min;float max;" +
                "if(v1>v2){max = v1;min = v2;}else{max = v2;min = v1;}" +
                "if(v3>max){max = v3;}" +
                "if(v3<min){min = v3;}" +
                "maxMin.r = max;" +
                "maxMin.g = min;" +
                "return maxMin;" +
                "}" +
                "vec3 RGBtoHSL(float red,float green, float blue){" +
                "vec3 HSL;" +
                "float var_R = red;" +
                "float var_G = green;" +
                "float var_B = blue;" +
                "vec2 maxMin = getMaxMin(red,green,blue);" +
                "float del_Max = maxMin.r - maxMin.g;" +
                "HSL.b = ( maxMin.r + maxMin.g )/2.0;" +
                "if ( del_Max == 0.0 )" +
                "{" +
                "HSL.r = 0.0;" +
                "HSL.g = 0.0;" +
                "}" +
                "else" +
                "{" +
                "if ( HSL.b< 0.50 ) {" +
                "HSL.g = del_Max/( maxMin.r + maxMin.g );" +
                "}" +
                "else {" +
                "HSL.g = del_Max / ( 2.0 - maxMin.r - maxMin.g );" +
                "}" +

                "float del_R = ( ( ( maxMin.r - var_R ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;" +
                "float del_G = ( ( ( maxMin.r - var_G ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;" +
                "float del_B = ( ( ( maxMin.r - var_B ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;" +
                "if( var_R == maxMin.r ){" +
                "HSL.r = del_B - del_G;" +
                "}else{" +
                "if ( var_G == maxMin.r )" +
                "{" +
                "HSL.r = ( 1.0 / 3.0 ) + del_R - del_B;" +
                "}" +
                "else{" +
                "if ( var_B == maxMin.r )" +
                "{" +
                "HSL.r = ( 2.0 / 3.0 ) + del_G - del_R;" +
                "}" +
                "}" +
                "}" +
                "if ( HSL.r < 0.0 ) HSL.r += 1.0;" +
                "if ( HSL.r > 1.0 ) HSL.r -= 1.0;" +
                "}" +
                "return HSL;" +
                "}" +
                "float HSL_Hue_2_RGB(float v1,float v2,float vH ){" +
                "if ( vH < 0.0 ) vH += 1.0;" +
                "if ( vH > 1.0 ) vH -= 1.0;" +
                "if ( ( 6.0 * vH ) < 1.0 ) return ( v1 + ( v2 - v1 ) * 6.0 * vH );" +
                "if ( ( 2.0 * vH ) < 1.0 ) return ( v2 );" +
                "if ( ( 3.0 * vH ) < 2.0 ) return ( v1 + ( v2 - v1 ) * ( ( 2.0 / 3.0 ) - vH ) * 6.0 );" +
                "return v1;" +
                "}" +
                "vec3  HSLtoRGB(vec3 HSL){" +
                "vec3 RGB;" +
                "float H=HSL.r,S = HSL.g,L = HSL.b;" +
                "if(HSL.g == 0.0){" +
                "RGB.r = L;" +
                "RGB.g = L;" +
                "RGB.b = L;" +
                "}else{" +
                "float var_1,var_2;" +
                "if ( L < 0.5 ){" +
                "var_2 = L * ( 1.0 + S );" +
                "}else{" +
                "var_2 = ( L + S ) - ( S * L );" +
                "}" +
                "var_1 = 2.0 * L - var_2;" +
                "RGB.r = HSL_Hue_2_RGB( var_1, var_2, H + ( 1.0 / 3.0 ) );" +
                "RGB.g = HSL_Hue_2_RGB( var_1, var_2, H );" +
                "RGB.b = HSL_Hue_2_RGB( var_1, var_2, H - ( 1.0 / 3.0 ) );" +
                "}" +
                "return RGB;" +
                "}" +
                "void main() {" +
                "vec4 vColor = texture2D(inputImageTexture, textureCoordinate);" +
                "float redSum =  vColor.r;" +
                "float greenSum =  vColor.g;" +
                "float blueSum =  vColor.b;" +
                "float fXIndex = textureCoordinate.x*textureWidth;" +
                "float fYIndex = textureCoordinate.y*textureHeight;" +
                "if(!( fYIndex < scaleFactor || fYIndex > textureHeight - scaleFactor || fXIndex < scaleFactor || fXIndex > textureWidth - scaleFactor )){" +
                "float redXSum = 0.0;" +
                "float redYSum = 0.0;" +
                "float greenXSum = 0.0;" +
                "float greenYSum = 0.0;" +
                "float blueXSum = 0.0;" +
                "float blueYSum = 0.0;" +
                "float fTempX = ( fXIndex  -scaleFactor + 0.5 ) / textureWidth ;" +
                "float fTempY = ( fYIndex  -scaleFactor + 0.5 ) / textureHeight ;" +
                "vec4 vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "redSum += vTempColor.r;" +
                "greenSum += vTempColor.g;" +
                "blueSum += vTempColor.b;" +
                "redXSum = redXSum -  vTempColor.r;" +
                "greenXSum = greenXSum -  vTempColor.g;" +
                "blueXSum = blueXSum -  vTempColor.b;" +
                "redYSum = redYSum + vTempColor.r;" +
                "greenYSum = greenYSum + vTempColor.g;" +
                "blueYSum = blueYSum + vTempColor.b;" +
                "fTempX = ( fXIndex +scaleFactor + 0.5 ) / textureWidth ;" +
                "fTempY = ( fYIndex  -scaleFactor + 0.5 ) / textureHeight ;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "redSum += vTempColor.r;" +
                "greenSum += vTempColor.g;" +
                "blueSum += vTempColor.b;" +
                "redXSum = redXSum + vTempColor.r;" +
                "greenXSum = greenXSum + vTempColor.g;" +
                "blueXSum = blueXSum + vTempColor.b;" +
                "redYSum = redYSum + vTempColor.r;" +
                "greenYSum = greenYSum + vTempColor.g;" +
                "blueYSum = blueYSum + vTempColor.b;" +
                "fTempX = ( fXIndex -scaleFactor + 0.5 ) / textureWidth;" +
                "fTempY = ( fYIndex  + 0.5 ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "redSum += vTempColor.r;" +
                "greenSum += vTempColor.g;" +
                "blueSum += vTempColor.b;" +
                "redXSum = redXSum-2.0*vTempColor.r;" +
                "greenXSum = greenXSum-2.0*vTempColor.g;" +
                "blueXSum = blueXSum-2.0*vTempColor.b;" +
                "fTempX = ( fXIndex +scaleFactor + 0.5 ) / textureWidth;" +
                "fTempY = ( fYIndex  + 0.5 ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "redSum += vTempColor.r;" +
                "greenSum += vTempColor.g;" +
                "blueSum += vTempColor.b;" +
                "redXSum = redXSum+2.0*vTempColor.r;" +
                "greenXSum = greenXSum+2.0*vTempColor.g;" +
                "blueXSum = blueXSum+2.0*vTempColor.b;" +
                "fTempX = ( fXIndex -scaleFactor + 0.5 ) / textureWidth;" +
                "fTempY = ( fYIndex +scaleFactor + 0.5 ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "redSum += vTempColor.r;" +
                "greenSum += vTempColor.g;" +
                "blueSum += vTempColor.b;" +
                "redXSum = redXSum - vTempColor.r;" +
                "greenXSum = greenXSum - vTempColor.g;" +
                "blueXSum = blueXSum - vTempColor.b;" +
                "redYSum = redYSum - vTempColor.r;" +
                "greenYSum = greenYSum - vTempColor.g;" +
                "blueYSum = blueYSum - vTempColor.b;" +
                "fTempX = ( fXIndex +scaleFactor + 0.5 ) / textureWidth;" +
                "fTempY = ( fYIndex +scaleFactor + 0.5 ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "redSum += vTempColor.r;" +
                "greenSum += vTempColor.g;" +
                "blueSum += vTempColor.b;" +
                "redXSum = redXSum + vTempColor.r;" +
                "greenXSum = greenXSum + vTempColor.g;" +
                "blueXSum = blueXSum + vTempColor.b;" +
                "redYSum = redYSum - vTempColor.r;" +
                "greenYSum = greenYSum - vTempColor.g;" +
                "blueYSum = blueYSum - vTempColor.b;" +
                "fTempX = ( fXIndex  + 0.5 ) / textureWidth;" +
                "fTempY = ( fYIndex -scaleFactor + 0.5 ) / textureHeight ;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "redSum += vTempColor.r;" +
                "greenSum += vTempColor.g;" +
                "blueSum += vTempColor.b;" +
                "redYSum = redYSum + 2.0*vTempColor.r;" +
                "greenYSum = greenYSum + 2.0*vTempColor.g;" +
                "blueYSum = blueYSum + 2.0*vTempColor.b;" +
                "fTempX = ( fXIndex  + 0.5 ) / textureWidth;" +
                "fTempY = ( fYIndex +scaleFactor + 0.5 ) / textureHeight;" +
                "vTempColor = texture2D(inputImageTexture, vec2(fTempX,fTempY));" +
                "redSum += vTempColor.r;" +
                "greenSum += vTempColor.g;" +
                "blueSum += vTempColor.b;" +
                "redYSum = redYSum - 2.0*vTempColor.r;" +
                "greenYSum = greenYSum - 2.0*vTempColor.g;" +
                "blueYSum = blueYSum - 2.0*vTempColor.b;" +
                "float red = redSum/9.0;" +
                "float green = greenSum/9.0;" +
                "float blue = blueSum/9.0;" +
                "vec3 HSL = RGBtoHSL(red,green,blue);" +
                "float hue = HSL.r*360.0;" +
                "if(hue>=(360.0-deltaHue) || hue<=deltaHue)" +
                "{" +
                "hue = 0.0;" +
                "}else{" +
                "hue = hue/deltaHue;" +
                "float index = floor(hue);" +
                "float minHue = index*deltaHue;" +
                "float maxHue = minHue+deltaHue;" +
                "hue = (minHue+maxHue)/2.0;" +
                "}" +
                "hue /= 360.0;" +
                "HSL.r = hue;" +
                "float saturation = HSL.g*100.0;" +
                "saturation = saturation/deltaSaturation;" +
                "float saturationIndex = floor(saturation);" +
                "float minSaturation = saturationIndex*deltaSaturation;" +
                "float maxSaturation = minSaturation+deltaSaturation;" +
                "saturation = (minSaturation+maxSaturation)/2.0;" +
                "if(saturation>100.0)" +
                "{" +
                "saturation = 100.0;" +
                "}" +
                "HSL.g = saturation/100.0;" +
                "float lightness = HSL.b*100.0;" +
                "lightness = lightness/deltaLightness;" +
                "float lightnessIndex = floor(lightness);" +
                "float minLightness = lightnessIndex*deltaLightness;" +
                "float maxLightness = minLightness+deltaLightness;" +
                "lightness = (minLightness+maxLightness)/2.0;" +
                "if(lightness>100.0)" +
                "{" +
                "lightness = 100.0;" +
                "}" +
                "HSL.b = lightness/100.0;" +
                "vec3 RGB = HSLtoRGB(HSL);" +
                "vColor.r = RGB.r;" +
                "vColor.g = RGB.g;" +
                "vColor.b = RGB.b;" +
                "}" +
                "gl_FragColor = vColor;" +
                "}";
    }

    /**
     * Runs the superclass setup for the OES path first, then queries oesProgram for the six
     * uniforms this filter writes. The band widths, frame size and offset can only reach this
     * program once these fields hold its locations.
     */
    @Override
    public final void initOesProgram() {
        super.initOesProgram();
        // Each name must match a uniform declaration in the shader text exactly.
        // glGetUniformLocation returns -1 for a name the linked program does not expose, and GL
        // ignores uploads to location -1.
        hueDeltaLocation = GLES20.glGetUniformLocation(oesProgram, "deltaHue");
        saturationDeltaLocation = GLES20.glGetUniformLocation(oesProgram, "deltaSaturation");
        lightnessDeltaLocation = GLES20.glGetUniformLocation(oesProgram, "deltaLightness");
        textureWidthLocation = GLES20.glGetUniformLocation(oesProgram, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(oesProgram, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(oesProgram, "scaleFactor");
    }

    /**
     * Same lookup as initOesProgram, but against program2D after the superclass has set up the 2D
     * path. Both methods write the same six fields.
     */
    @Override
    public final void initProgram2D() {
        super.initProgram2D();
        // These assignments replace any locations taken earlier from oesProgram. The fields
        // therefore describe whichever program was initialized most recently, and later setter
        // calls target that program's uniforms.
        hueDeltaLocation = GLES20.glGetUniformLocation(program2D, "deltaHue");
        saturationDeltaLocation = GLES20.glGetUniformLocation(program2D, "deltaSaturation");
        lightnessDeltaLocation = GLES20.glGetUniformLocation(program2D, "deltaLightness");
        textureWidthLocation = GLES20.glGetUniformLocation(program2D, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(program2D, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(program2D, "scaleFactor");
    }

    /**
     * Sends the stored band widths through their setters, so the defaults 6, 10 and 20, or values
     * set earlier, are uploaded again. The setters use whatever the location fields hold at that
     * moment, so an init method has to have run for the values to land on the intended program.
     */
    @Override
    public final void onInit() {
        setHueDelta(hueDelta);
        setSaturationDelta(saturationDelta);
        setLightnessDelta(lightnessDelta);
    }

    /**
     * Passes the frame size to the superclass, then uploads width and height. The shader needs
     * them to move between texture coordinates and pixel positions, both for the border test and
     * for the neighbour offsets. scaleFactor is uploaded here as well, because no other method in
     * this class sends it.
     */
    @Override
    public final void setSize(int width, int height) {
        super.setSize(width, height);
        // The int to float conversion is exact for sizes up to 16777216. The shader multiplies
        // textureCoordinate by these values to get pixel positions, and divides offset pixel
        // positions by them to get back to texture coordinates.
        setUniformFloat(textureWidthLocation, width);
        setUniformFloat(textureHeightLocation, height);
        setUniformFloat(scaleFactorLocation,scaleFactor);
    }

    /**
     * Stores the hue band width and uploads it straight away; the stored copy lets onInit send it
     * again. The value is a divisor in the shader, so it must be positive. With 30, hues within 30
     * degrees of 0 or 360 become 0, and a hue of 100 falls in band 90..120 and becomes 105.
     */
    public final void setHueDelta(float hueDelta) {
        this.hueDelta = hueDelta;
        setUniformFloat(hueDeltaLocation,this.hueDelta);
    }

    /**
     * Stores and uploads the saturation band width, which the shader also divides by. With 25, a
     * saturation of 0.6 gives 60/25 = 2.4, floors to band 2 (50..75), and becomes 0.625.
     */
    public final void setSaturationDelta(float saturationDelta) {
        this.saturationDelta = saturationDelta;
        setUniformFloat(saturationDeltaLocation,this.saturationDelta);
    }

    /**
     * Stores and uploads the lightness band width, which the shader also divides by. With 10, a
     * lightness of 0.57 falls in band 50..60 and becomes 0.55. A width that does not divide 100
     * evenly, such as 30, makes the top band 90..120, whose midpoint 105 is clamped to 1.0.
     */
    public final void setLightnessDelta(float lightnessDelta) {
        this.lightnessDelta = lightnessDelta;
        setUniformFloat(lightnessDeltaLocation,this.lightnessDelta);
    }
}
