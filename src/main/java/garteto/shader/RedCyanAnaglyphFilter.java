/*
 * Builds a red/cyan anaglyph fragment shader as a string, in one variant that samples an external
 * OES camera texture and one that samples an ordinary 2D texture. Each output pixel is made from
 * two horizontally shifted samples of the same image: one recoloured to red hue, one to cyan hue.
 * The two are combined with a hard-light blend and then mixed back toward the untouched pixel by a
 * fade percentage. The Java side looks up uniform locations after the base class creates each
 * program, and pushes width, height, fade and the two shift amounts into them.
 */
package garteto.shader;

import android.opengl.GLES20;

import com.renlenex.camera2.gl.GlFilter;

public class RedCyanAnaglyphFilter extends GlFilter {

    /**
     * Sent as the scaleFactor uniform on every setSize call; nothing in this class changes it from
     * 1.
     */
    private float scaleFactor = 1;

    private int fadeLocation;
    /**
     * Percentage of the original pixel mixed back into the result: 0 shows only the anaglyph and
     * 100 shows only the original.
     */
    private float fade = 0;

    private int rightLocation;
    /**
     * Shift for the cyan sample, as width*right/200 pixels, so the default 3 on a 1000-pixel-wide
     * texture is 15 pixels.
     */
    private float right = 3;

    private int leftULocation;
    /**
     * Shift for the red sample, computed the same way as right: width*leftU/200 pixels.
     */
    private float leftU = 3;

    /**
     * Each location field is overwritten by whichever of initOesProgram or initProgram2D ran last,
     * and the setters write to those locations.
     */
    private int textureWidthLocation;
    private int textureHeightLocation;

    private int scaleFactorLocation;

    /**
     * setSize fills these with the same width and height as the main texture.
     */
    private int texture2WidthLocation;
    private int texture2HeightLocation;

    @Override
    public final String getFragmentShaderOes() {
        // The OES and 2D variants differ only in the sampler type declared for inputImageTexture.
        return buildupCommonShaderPart1("uniform samplerExternalOES inputImageTexture;\n") + buildupCommonShaderPart2();
    }

    @Override
    public final String getFragmentShader2D() {
        return buildupCommonShaderPart1("uniform sampler2D inputImageTexture;\n") + buildupCommonShaderPart2();
    }

    /**
     * Returns the uniform declarations and every helper function (colour-space conversion, the red
     * and cyan recolouring and the blend); main() comes from buildupCommonShaderPart2 and must be
     * appended after this text.
     */
    private String buildupCommonShaderPart1(String samplerDeclaration) {
        // A preprocessor directive runs to the end of its line, so this one needs its newline; the
        // plain statements after it can run together, because GLSL treats line breaks as spaces.
        StringBuilder resultShader = new StringBuilder("#extension GL_OES_EGL_image_external : require\n");
        resultShader.append("precision highp float;");
        resultShader.append("varying highp vec2 textureCoordinate;\n");
        resultShader.append(samplerDeclaration);
        resultShader.append("uniform float scaleFactor;");
        resultShader.append("uniform float textureWidth;");
        resultShader.append("uniform float textureHeight;");
        resultShader.append("uniform sampler2D inputImageTexture2;\n");
        resultShader.append("uniform float texture2Width;");
        resultShader.append("uniform float texture2Height;\n");
        resultShader.append("uniform float fade;");
        resultShader.append("uniform float right;");
        resultShader.append("uniform float leftU; \n");
        // Clamps a channel value into the 0..255 range.
        resultShader.append("float saturate_cast(float v){");
        resultShader.append("if(v<0.0){");
        resultShader.append("v = 0.0;");
        resultShader.append("}else{");
        resultShader.append("if(v>255.0){");
        resultShader.append("v = 255.0;");
        resultShader.append("}");
        resultShader.append("}");
        resultShader.append("return v;");
        resultShader.append("}");
        // Returns the largest of the three values in .r and the smallest in .g.
        resultShader.append("vec2 getMaxMin(float v1,float v2,float v3){");
        resultShader.append("vec2 maxMin;");
        resultShader.append("float min;");
        resultShader.append("float max;");
        resultShader.append("if(v1>v2){");
        resultShader.append("max = v1;");
        resultShader.append("min = v2;");
        resultShader.append("}else{");
        resultShader.append("max = v2;");
        resultShader.append("min = v1;");
        resultShader.append("}");
        resultShader.append("if(v3>max){");
        resultShader.append("max = v3;");
        resultShader.append("}");
        resultShader.append("if(v3<min){");
        resultShader.append("min = v3;");
        resultShader.append("}");
        resultShader.append("maxMin.r = max;");
        resultShader.append("maxMin.g = min;");
        resultShader.append("return maxMin;");
        resultShader.append("}");
        // Converts 0..1 RGB to HSL with hue, saturation and lightness all in 0..1, stored in .r,
        // .g and .b. For pure red (1,0,0): max 1, min 0, lightness 0.5, saturation 1/(2-1-0)=1,
        // and hue del_B-del_G = 0.667-0.667 = 0.
        resultShader.append("vec3 RGBtoHSL(float red,float green, float blue){");
        resultShader.append("vec3 HSL;");
        resultShader.append("float var_R = red;");
        resultShader.append("float var_G = green;");
        resultShader.append("float var_B = blue;");
        resultShader.append("vec2 maxMin = getMaxMin(red,green,blue);");
        resultShader.append("float del_Max = maxMin.r - maxMin.g;");
        resultShader.append("HSL.b = ( maxMin.r + maxMin.g )/2.0;");
        // Gray pixels (max equals min) get hue and saturation 0; this also keeps the del_
        // divisions below from dividing by zero.
        resultShader.append("if ( del_Max == 0.0 )");
        resultShader.append("{");
        resultShader.append("HSL.r = 0.0;");
        resultShader.append("HSL.g = 0.0;");
        resultShader.append("}");
        resultShader.append("else{");
        // The saturation denominator depends on whether lightness is below one half, which keeps
        // saturation within 0..1 at both ends.
        resultShader.append("if ( HSL.b< 0.50 )");
        resultShader.append("{");
        resultShader.append("HSL.g = del_Max/( maxMin.r + maxMin.g );");
        resultShader.append("}");
        resultShader.append("else{");
        resultShader.append("HSL.g = del_Max / ( 2.0 - maxMin.r - maxMin.g );");
        resultShader.append("}");

        // Each del_ value measures how far that channel sits below the maximum; the channel that
        // is the maximum picks the hue sector: 0 for red, 1/3 for green, 2/3 for blue.
        resultShader.append("float del_R = ( ( ( maxMin.r - var_R ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;");
        resultShader.append("float del_G = ( ( ( maxMin.r - var_G ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;");
        resultShader.append("float del_B = ( ( ( maxMin.r - var_B ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;");
        resultShader.append("if( var_R == maxMin.r )");
        resultShader.append("{");
        resultShader.append("HSL.r = del_B - del_G;");
        resultShader.append("}");
        resultShader.append("else{");
        resultShader.append("if ( var_G == maxMin.r )");
        resultShader.append("{");
        resultShader.append("HSL.r = ( 1.0 / 3.0 ) + del_R - del_B;");
        resultShader.append("}");
        resultShader.append("else{if ( var_B == maxMin.r )");
        resultShader.append("{");
        resultShader.append("HSL.r = ( 2.0 / 3.0 ) + del_G - del_R;");
        resultShader.append("}");
        resultShader.append("}");
        resultShader.append("}");
        // Wraps a hue that went slightly outside 0..1 back into the range.
        resultShader.append("if ( HSL.r < 0.0 ) HSL.r += 1.0;");
        resultShader.append("if ( HSL.r > 1.0 ) HSL.r -= 1.0;");
        resultShader.append("}");
        resultShader.append("return HSL;");
        resultShader.append("}");
        // Returns one RGB channel for hue vH, first wrapping vH into 0..1, along a piecewise ramp
        // between v1 and v2.
        resultShader.append("float HSL_Hue_2_RGB(float v1,float v2,float vH )");
        resultShader.append("{");
        resultShader.append("if ( vH < 0.0 ) vH += 1.0;");
        resultShader.append("if ( vH > 1.0 ) vH -= 1.0;");
        resultShader.append("if ( ( 6.0 * vH ) < 1.0 ) return ( v1 + ( v2 - v1 ) * 6.0 * vH );");
        resultShader.append("if ( ( 2.0 * vH ) < 1.0 ) return ( v2 );");
        resultShader.append("if ( ( 3.0 * vH ) < 2.0 ) return ( v1 + ( v2 - v1 ) * ( ( 2.0 / 3.0 ) - vH ) * 6.0 );");
        resultShader.append("return v1;");
        resultShader.append("}");
        // Inverse of RGBtoHSL. For H=0.5, S=1, L=0.5: var_2=1 and var_1=0, so red (vH≈0.833) gives
        // 0, green (vH=0.5) gives 1, and blue (vH≈0.167) gives 1, i.e. pure cyan.
        resultShader.append("vec3  HSLtoRGB(vec3 HSL)");
        resultShader.append("{");
        resultShader.append("vec3 RGB;");
        resultShader.append("float H=HSL.r,S = HSL.g,L = HSL.b;");
        // Zero saturation gives a gray with every channel equal to the lightness.
        resultShader.append("if(HSL.g == 0.0)");
        resultShader.append("{");
        resultShader.append("RGB.r = L;");
        resultShader.append("RGB.g = L;");
        resultShader.append("RGB.b = L;");
        resultShader.append("}");
        resultShader.append("else{");
        resultShader.append("float var_1,var_2;");
        resultShader.append("if ( L < 0.5 )");
        resultShader.append("{");
        resultShader.append("var_2 = L * ( 1.0 + S );");
        resultShader.append("}");
        resultShader.append("else{");
        resultShader.append("var_2 = ( L + S ) - ( S * L );");

        resultShader.append("}");
        resultShader.append("var_1 = 2.0 * L - var_2;");
        resultShader.append("RGB.r = HSL_Hue_2_RGB( var_1, var_2, H + ( 1.0 / 3.0 ) );");
        resultShader.append("RGB.g = HSL_Hue_2_RGB( var_1, var_2, H );");
        resultShader.append("RGB.b = HSL_Hue_2_RGB( var_1, var_2, H - ( 1.0 / 3.0 ) );");
        resultShader.append("}");
        resultShader.append("return RGB;");
        resultShader.append("}");

        // hue set to red, saturation raised by 5%, lightness lowered by 5%
        resultShader.append("vec3 getRed(float x,float y){");
        // Clamps pixel coordinates to the last row or column, so the shifted lookups from main
        // never read outside the texture. With width 1000, x=-4 becomes 0 and x=1003 becomes 999.
        resultShader.append("if(x<0.0){");
        resultShader.append("x = 0.0;");
        resultShader.append("}else if(x>=textureWidth){");
        resultShader.append("x = textureWidth-1.0;");
        resultShader.append("}");
        resultShader.append("if(y<0.0){");
        resultShader.append("y = 0.0;");
        resultShader.append("}else if(y>=textureHeight){");
        resultShader.append("y = textureHeight-1.0;");
        resultShader.append("}");
        // Coordinates are in pixels here, so they are divided back into 0..1 texture space for
        // sampling.
        resultShader.append("vec4 color = texture2D(inputImageTexture, vec2(x/textureWidth,y/textureHeight));");
        resultShader.append("vec3 hsl = RGBtoHSL(color.r,color.g,color.b);");
        resultShader.append("hsl.x = 0.0;");
        // Saturation is worked in percent: 0.30 becomes 35, then 0.35. Lightness below drops by 5
        // points and stops at 0.
        resultShader.append("hsl.y = 100.0*hsl.y+5.0;");
        resultShader.append("if(hsl.y>100.0){");
        resultShader.append("hsl.y = 100.0;");
        resultShader.append("}");
        resultShader.append("hsl.y = hsl.y/100.0;");
        resultShader.append("hsl.z = 100.0*hsl.z-5.0;");
        resultShader.append("if(hsl.z<0.0){");
        resultShader.append("hsl.z = 0.0;");
        resultShader.append("}");
        resultShader.append("hsl.z = hsl.z/100.0;");
        resultShader.append("vec3 red = HSLtoRGB(hsl);");
        resultShader.append("return red;");
        resultShader.append("}");
        // hue set to cyan (180 degrees), saturation raised by 5%
        resultShader.append("vec3 getCyan(float x,float y){");
        resultShader.append("if(x<0.0){");
        resultShader.append("x = 0.0;");
        resultShader.append("}else if(x>=textureWidth){");
        resultShader.append("x = textureWidth-1.0;");
        resultShader.append("}");
        resultShader.append("if(y<0.0){");
        resultShader.append("y = 0.0;");
        resultShader.append("}else if(y>=textureHeight){");
        resultShader.append("y = textureHeight-1.0;");
        resultShader.append("}");

        resultShader.append("vec4 color = texture2D(inputImageTexture, vec2(x/textureWidth,y/textureHeight));");
        resultShader.append("vec3 hsl = RGBtoHSL(color.r,color.g,color.b);");
        // Hue 0.5 is cyan. Unlike getRed, lightness is left as it is. A gray input (saturation 0)
        // still comes out slightly cyan, because the saturation is raised to 0.05.
        resultShader.append("hsl.x = 180.0/360.0;");
        resultShader.append("hsl.y = 100.0*hsl.y+5.0;");
        resultShader.append("if(hsl.y>100.0){");
        resultShader.append("hsl.y = 100.0;");
        resultShader.append("}");
        resultShader.append("hsl.y = hsl.y/100.0;");
        resultShader.append("vec3 cyan = HSLtoRGB(hsl);");
        resultShader.append("return cyan;");
        resultShader.append("}");

        // hard light blend of two channel values in the 0..255 range
        resultShader.append("float hard(float m,float i){");
        resultShader.append("float result = 0.0;");
        // Both arguments are in 0..255. For m=100, i=200 the result is 2*100*200/256 ≈ 156.3. For
        // m=200, i=100 it is 255-(255-144)*155/256 ≈ 187.8.
        resultShader.append("if(m < 128.0){");
        resultShader.append("result = 2.0 * m * i / 256.0;");
        resultShader.append("}");
        resultShader.append("else{result = 255.0 - (255.0 - 2.0 * (m - 128.0)) * (255.0 - i) / 256.0;");
        resultShader.append("}");
        resultShader.append("return result;");
        resultShader.append("}");
        return resultShader.toString();
    }

    private String buildupCommonShaderPart2() {
        // Shader entry point: takes the red and cyan samples for this pixel, blends them, and then
        // applies fade.
        StringBuilder resultShader = new StringBuilder(" void main()\n");
        resultShader.append("{\n");
        resultShader.append("vec4 vColor = texture2D(inputImageTexture, textureCoordinate);");

        // Converts the shift percentages into pixels. With width 1000 and leftU=right=3, dl=dr=15.
        resultShader.append("float dl = textureWidth * leftU  / 200.0;");
        resultShader.append("float dr = textureWidth * right / 200.0;");

        // The current fragment's position in pixels, matching the units getRed and getCyan expect.
        resultShader.append("float fXIndex = textureCoordinate.x*textureWidth;");
        resultShader.append("float fYIndex = textureCoordinate.y*textureHeight;");
        resultShader.append("vec4 destColor = vColor;");
        // Splits each row into three zones so both lookups wrap around horizontally. With width
        // 1000 and shifts of 15: x=5 takes red from 20 and cyan from 990; x=500 takes red from 515
        // and cyan from 485; x=995 takes red from 10 and cyan from 980.
        resultShader.append("if(fXIndex<dr){");
        resultShader.append("vec3 redColor = getRed((fXIndex+dl),fYIndex);");
        // The helpers return 0..1 colours, but hard works in 0..255, so each channel is scaled up
        // and later divided back.
        resultShader.append("redColor.r = 255.0*redColor.r;");
        resultShader.append("redColor.g = 255.0*redColor.g;");
        resultShader.append("redColor.b = 255.0*redColor.b;");
        // Near the left edge, x-dr would be negative, so cyan is read from the right end of the
        // row instead.
        resultShader.append("vec3 cyan = getCyan((fXIndex+textureWidth-dr),fYIndex);");
        resultShader.append("cyan.r = 255.0*cyan.r;");
        resultShader.append("cyan.g = 255.0*cyan.g;");
        resultShader.append("cyan.b = 255.0*cyan.b;");

        resultShader.append("float red = hard(redColor.r,cyan.r);");
        resultShader.append("float green = hard(redColor.g,cyan.g);");
        resultShader.append("float blue = hard(redColor.b,cyan.b);");
        resultShader.append("red = red/255.0;");
        resultShader.append("green = green/255.0;");
        resultShader.append("blue = blue/255.0;");
        resultShader.append("destColor = vec4(red,green,blue,vColor.a);");
        resultShader.append("}");
        // Middle zone: neither shift leaves the row, so red reads dl to the right and cyan reads
        // dr to the left.
        resultShader.append("else if(fXIndex<textureWidth-dl){");
        resultShader.append("vec3 redColor = getRed((fXIndex+dl),fYIndex);");
        resultShader.append("redColor.r = 255.0*redColor.r;");
        resultShader.append("redColor.g = 255.0*redColor.g;");
        resultShader.append("redColor.b = 255.0*redColor.b;");
        resultShader.append("vec3 cyan = getCyan((fXIndex-dr),fYIndex);");
        resultShader.append("cyan.r = 255.0*cyan.r;");
        resultShader.append("cyan.g = 255.0*cyan.g;");
        resultShader.append("cyan.b = 255.0*cyan.b;");

        resultShader.append("float red = hard(redColor.r,cyan.r);");
        resultShader.append("float green = hard(redColor.g,cyan.g);");
        resultShader.append("float blue = hard(redColor.b,cyan.b);");
        resultShader.append("red = red/255.0;");
        resultShader.append("green = green/255.0;");
        resultShader.append("blue = blue/255.0;");
        resultShader.append("destColor = vec4(red,green,blue,vColor.a);");
        resultShader.append("}");
        resultShader.append("else{");
        // Near the right edge, x+dl would pass the width, so red wraps to the left end of the row.
        resultShader.append("vec3 redColor = getRed((fXIndex-textureWidth+dl),fYIndex);");
        resultShader.append("redColor.r = 255.0*redColor.r;");
        resultShader.append("redColor.g = 255.0*redColor.g;");
        resultShader.append("redColor.b = 255.0*redColor.b;");
        resultShader.append("vec3 cyan = getCyan((fXIndex-dr),fYIndex);");
        resultShader.append("cyan.r = 255.0*cyan.r;");
        resultShader.append("cyan.g = 255.0*cyan.g;");
        resultShader.append("cyan.b = 255.0*cyan.b;");

        resultShader.append("float red = hard(redColor.r,cyan.r);");
        resultShader.append("float green = hard(redColor.g,cyan.g);");
        resultShader.append("float blue = hard(redColor.b,cyan.b);");
        resultShader.append("red = red/255.0;");
        resultShader.append("green = green/255.0;");
        resultShader.append("blue = blue/255.0;");
        resultShader.append("destColor = vec4(red,green,blue,vColor.a);");
        resultShader.append("}");
        // Linear mix by percentage: with fade 25, the result is 0.25 of the original plus 0.75 of
        // the anaglyph.
        resultShader.append("vec4 dest = (fade*vColor+(100.0-fade)*destColor)/100.0;");
        // Only RGB is clamped to 0..1; alpha comes from the original pixel's alpha, run through
        // the same fade mix.
        resultShader.append("if(dest.r<0.0){");
        resultShader.append("dest.r = 0.0;");
        resultShader.append("}else if(dest.r>1.0){");
        resultShader.append("dest.r = 1.0;");
        resultShader.append("}");
        resultShader.append("if(dest.g<0.0){");
        resultShader.append("dest.g = 0.0;");
        resultShader.append("}else if(dest.g>1.0){");
        resultShader.append("dest.g = 1.0;");
        resultShader.append("}");
        resultShader.append("if(dest.b<0.0){");
        resultShader.append("dest.b = 0.0;");
        resultShader.append("}else if(dest.b>1.0){");
        resultShader.append("dest.b = 1.0;");
        resultShader.append("}");
        resultShader.append("gl_FragColor = dest;}");
        return resultShader.toString();
    }

    @Override
    public final void initOesProgram() {
        super.initOesProgram();
        // Looks up locations on the OES program after the base class has built it; initProgram2D
        // fills the same fields from program2D.
        fadeLocation = GLES20.glGetUniformLocation(oesProgram, "fade");
        rightLocation = GLES20.glGetUniformLocation(oesProgram, "right");
        leftULocation = GLES20.glGetUniformLocation(oesProgram, "leftU");
        textureWidthLocation = GLES20.glGetUniformLocation(oesProgram, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(oesProgram, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(oesProgram, "scaleFactor");
        texture2WidthLocation = GLES20.glGetUniformLocation(oesProgram, "texture2Width");
        texture2HeightLocation = GLES20.glGetUniformLocation(oesProgram, "texture2Height");
    }

    @Override
    public final void initProgram2D() {
        super.initProgram2D();
        // Same lookups as initOesProgram, but on the 2D program, replacing any locations stored
        // before.
        fadeLocation = GLES20.glGetUniformLocation(program2D, "fade");
        rightLocation = GLES20.glGetUniformLocation(program2D, "right");
        leftULocation = GLES20.glGetUniformLocation(program2D, "leftU");
        textureWidthLocation = GLES20.glGetUniformLocation(program2D, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(program2D, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(program2D, "scaleFactor");
        texture2WidthLocation = GLES20.glGetUniformLocation(program2D, "texture2Width");
        texture2HeightLocation = GLES20.glGetUniformLocation(program2D, "texture2Height");
    }

    /**
     * Re-sends the stored fade, right and leftU through their setters, so values chosen before
     * this point reach the locations now held.
     */
    @Override
    public final void onInit() {
        setFade(fade);
        setRight(right);
        setLeftU(leftU);
    }

    @Override
    public final void setSize(int width, int height) {
        // Pushes the new dimensions into both sets of width and height uniforms, together with
        // scaleFactor, after the base class has handled the size.
        super.setSize(width, height);
        setUniformFloat(textureWidthLocation, width);
        setUniformFloat(textureHeightLocation, height);
        setUniformFloat(scaleFactorLocation, scaleFactor);
        setUniformFloat(texture2WidthLocation, width);
        setUniformFloat(texture2HeightLocation, height);
    }

    /**
     * Keeps the value so onInit can send it again, then writes it to the uniform location
     * currently held.
     */
    public final void setFade(float fade) {
        this.fade = fade;
        setUniformFloat(fadeLocation, this.fade);
    }

    /**
     * Larger values move the cyan sample farther left; the shader converts the value into pixels
     * as width*right/200.
     */
    public final void setRight(float right) {
        this.right = right;
        setUniformFloat(rightLocation, this.right);
    }

    /**
     * Larger values move the red sample farther right; the shader converts the value into pixels
     * as width*leftU/200.
     */
    public final void setLeftU(float leftU) {
        this.leftU = leftU;
        setUniformFloat(leftULocation, this.leftU);
    }
}
