/*
 * Recolors a camera frame by converting each pixel to hue, saturation and lightness, then
 * converting back to RGB and blending with the source pixel. Before converting back, the hue is
 * replaced with a fixed value and the saturation is shifted by a set amount. The OES and 2D
 * shaders share identical math and differ only in sampler type. The init methods fill three
 * uniform locations from their program, and onInit uploads the stored hue, saturation shift and
 * fade. Each setter stores and uploads its value, so an init method must have run before setters
 * reach the GPU.
 */
package garteto.shader;

import android.opengl.GLES20;

import com.renlenex.camera2.gl.GlFilter;

public final class HueSaturationFilter extends GlFilter {
    /**
     * Percent weight of the original pixel in the final blend: 0 shows only the recolored pixel
     * and 100 only the source.
     */
    private float fade = 0.0F;
    /**
     * Target hue in degrees; the shader divides by 360, so the default 240 becomes 0.667 on its
     * 0..1 hue scale.
     */
    private float hue = 240.0F;
    /**
     * Added to every pixel's saturation after division by 50, so the default 20 raises saturation
     * by 0.4 before the shader clamps it to 0..1.
     */
    private float deltaSaturation = 20.0F;

    private int hueLocation;
    private int deltaSaturationLocation;
    private int fadeLocation;

    /**
     * RGBtoHSL stores hue, saturation and lightness in the r, g and b components of a vec3.
     * Lightness is (max+min)/2. Saturation divides the channel spread by max+min below lightness
     * 0.5 and by 2-max-min otherwise. Hue is derived from whichever channel is the maximum and
     * wrapped back into 0..1. A gray pixel, with no spread, gets hue and saturation 0, yet the
     * saturation shift still applies. With defaults, a gray of lightness 0.5 gets saturation 0.4
     * and hue 2/3 and comes back as about (0.3, 0.3, 0.7).
     */
    @Override
    public final String getFragmentShaderOes() {
        // HSL_Hue_2_RGB wraps its hue once into 0..1 and evaluates a piecewise linear ramp between
        // var_1 and var_2. HSLtoRGB offsets the hue by plus one third for red and minus one third
        // for blue. main keeps only the source lightness and discards the source hue. It gives the
        // recolored pixel alpha 1.0 and mixes it with the sampled color by fade/100, which mixes
        // the alpha as well.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "uniform float hue;" +
                "uniform float replaceDeltaSaturation;" +
                "uniform float fade;" +
                "vec2 getMaxMin(float v1,float v2,float v3) {" +
                "vec2 maxMin;" +
                "float min;" +
                "float max;" +
                "if(v1>v2){" +
                "max = v1;min = v2;}else {max = v2;min = v1;}" +
                "if(v3>max){max = v3;}" +
                "if(v3<min){min = v3;}" +
                "maxMin.r = max;" +
                "maxMin.g = min;" +
                "return maxMin;}" +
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
                "if (HSL.b < 0.50 ){\n" +
                "HSL.g = del_Max/( maxMin.r + maxMin.g );}\n" +
                "else {\n" +
                "HSL.g = del_Max / ( 2.0 - maxMin.r - maxMin.g );}\n" +
                "float del_R = ( ( ( maxMin.r - var_R ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;" +
                "float del_G = ( ( ( maxMin.r - var_G ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;" +
                "float del_B = ( ( ( maxMin.r - var_B ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;" +
                "if( var_R == maxMin.r ){" +
                "HSL.r = del_B - del_G;}" +
                "else{" +
                "if ( var_G == maxMin.r ){" +
                "HSL.r = ( 1.0 / 3.0 ) + del_R - del_B;}" +
                "else{" +
                "if ( var_B == maxMin.r ){" +
                "HSL.r = ( 2.0 / 3.0 ) + del_G - del_R;" +
                "}}}" +
                "if ( HSL.r < 0.0 ) HSL.r += 1.0;" +
                "if ( HSL.r > 1.0 ) HSL.r -= 1.0;" +
                "}return HSL;}" +
                "float HSL_Hue_2_RGB(float v1,float v2,float vH )" +
                "{" +
                "if ( vH < 0.0 ) vH += 1.0;" +
                "if ( vH > 1.0 ) vH -= 1.0;" +
                "if ( ( 6.0 * vH ) < 1.0 ) return ( v1 + ( v2 - v1 ) * 6.0 * vH );" +
                "if ( ( 2.0 * vH ) < 1.0 ) return ( v2 );" +
                "if ( ( 3.0 * vH ) < 2.0 ) return ( v1 + ( v2 - v1 ) * ( ( 2.0 / 3.0 ) - vH ) * 6.0 );" +
                "return v1;}" +
                "vec3 HSLtoRGB(vec3 HSL)" +
                "{" +
                "vec3 RGB;" +
                "float H=HSL.r,S = HSL.g,L = HSL.b;" +
                "if(HSL.g == 0.0){" +
                "RGB.r = L;" +
                "RGB.g = L;" +
                "RGB.b = L;" +
                "}" +
                "else" +
                "{" +
                "float var_1,var_2;" +
                "if ( L < 0.5 )" +
                "{" +
                "var_2 = L * ( 1.0 + S );" +
                "}" +
                "else" +
                "{" +
                "var_2 = ( L + S ) - ( S * L );" +
                "}" +
                "var_1 = 2.0 * L - var_2;" +
                "RGB.r = HSL_Hue_2_RGB( var_1, var_2, H + ( 1.0 / 3.0 ) );" +
                "RGB.g = HSL_Hue_2_RGB( var_1, var_2, H );" +
                "RGB.b = HSL_Hue_2_RGB( var_1, var_2, H - ( 1.0 / 3.0 ) );" +
                "}" +
                "return RGB;}" +
                "void main() {" +
                "vec4 color = texture2D(inputImageTexture, textureCoordinate);" +
                "vec3 HSL = RGBtoHSL(color.r,color.g,color.b);" +
                "float saturation = HSL.g;" +
                "saturation += replaceDeltaSaturation/50.0;" +
                "if(saturation>1.0){" +
                "saturation = 1.0;} else {" +
                "if(saturation<0.0){" +
                "saturation = 0.0;}}" +
                "HSL.r = hue/360.0;" +
                "HSL.g = saturation;" +
                "vec3 RGB = HSLtoRGB(HSL);" +
                "vec4 destColor = vec4(RGB.r,RGB.g,RGB.b,1.0);" +
                "gl_FragColor = (fade*color+(100.0-fade)*destColor)/100.0;}";
    }

    /**
     * Identical to the OES shader except for its sampler2D input, so color math changes must be
     * copied to both.
     */
    @Override
    public final String getFragmentShader2D() {
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision highp float;\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float hue;" +
                "uniform float replaceDeltaSaturation;" +
                "uniform float fade;" +
                "vec2 getMaxMin(float v1,float v2,float v3){" +
                "vec2 maxMin;" +
                "float min;" +
                "float max;" +
                "if(v1>v2){" +
                "max = v1;min = v2;}else{max = v2;min = v1;}" +
                "if(v3>max){max = v3;}" +
                "if(v3<min){min = v3;}" +
                "maxMin.r = max;" +
                "maxMin.g = min;" +
                "return maxMin;}" +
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
                "if (HSL.b < 0.50 ){\n" +
                "HSL.g = del_Max/( maxMin.r + maxMin.g );}\n" +
                "else {\n" +
                "HSL.g = del_Max / ( 2.0 - maxMin.r - maxMin.g );}\n" +
                "float del_R = ( ( ( maxMin.r - var_R ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;" +
                "float del_G = ( ( ( maxMin.r - var_G ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;" +
                "float del_B = ( ( ( maxMin.r - var_B ) / 6.0 ) + ( del_Max / 2.0 ) ) / del_Max;" +
                "if( var_R == maxMin.r ){" +
                "HSL.r = del_B - del_G;}" +
                "else{" +
                "if ( var_G == maxMin.r ){" +
                "HSL.r = ( 1.0 / 3.0 ) + del_R - del_B;}" +
                "else{" +
                "if ( var_B == maxMin.r ){" +
                "HSL.r = ( 2.0 / 3.0 ) + del_G - del_R;" +
                "}}}" +
                "if ( HSL.r < 0.0 ) HSL.r += 1.0;" +
                "if ( HSL.r > 1.0 ) HSL.r -= 1.0;" +
                "}return HSL;}" +
                "float HSL_Hue_2_RGB(float v1,float v2,float vH )" +
                "{" +
                "if ( vH < 0.0 ) vH += 1.0;" +
                "if ( vH > 1.0 ) vH -= 1.0;" +
                "if ( ( 6.0 * vH ) < 1.0 ) return ( v1 + ( v2 - v1 ) * 6.0 * vH );" +
                "if ( ( 2.0 * vH ) < 1.0 ) return ( v2 );" +
                "if ( ( 3.0 * vH ) < 2.0 ) return ( v1 + ( v2 - v1 ) * ( ( 2.0 / 3.0 ) - vH ) * 6.0 );" +
                "return v1;}" +
                "vec3 HSLtoRGB(vec3 HSL)" +
                "{" +
                "vec3 RGB;" +
                "float H=HSL.r,S = HSL.g,L = HSL.b;" +
                "if(HSL.g == 0.0){" +
                "RGB.r = L;" +
                "RGB.g = L;" +
                "RGB.b = L;" +
                "}" +
                "else" +
                "{" +
                "float var_1,var_2;" +
                "if ( L < 0.5 )" +
                "{" +
                "var_2 = L * ( 1.0 + S );" +
                "}" +
                "else" +
                "{" +
                "var_2 = ( L + S ) - ( S * L );" +
                "}" +
                "var_1 = 2.0 * L - var_2;" +
                "RGB.r = HSL_Hue_2_RGB( var_1, var_2, H + ( 1.0 / 3.0 ) );" +
                "RGB.g = HSL_Hue_2_RGB( var_1, var_2, H );" +
                "RGB.b = HSL_Hue_2_RGB( var_1, var_2, H - ( 1.0 / 3.0 ) );" +
                "}" +
                "return RGB;}" +
                "void main() {" +
                "vec4 color = texture2D(inputImageTexture, textureCoordinate);" +
                "vec3 HSL = RGBtoHSL(color.r,color.g,color.b);" +
                "float saturation = HSL.g;" +
                "saturation += replaceDeltaSaturation/50.0;" +
                "if(saturation>1.0){" +
                "saturation = 1.0;}else{" +
                "if(saturation<0.0){" +
                "saturation = 0.0;}}" +
                "HSL.r = hue/360.0;" +
                "HSL.g = saturation;" +
                "vec3 RGB = HSLtoRGB(HSL);" +
                "vec4 destColor = vec4(RGB.r,RGB.g,RGB.b,1.0);" +
                "gl_FragColor = (fade*color+(100.0-fade)*destColor)/100.0;}";
    }

    @Override
    public final void initOesProgram() {
        // Must follow super.initOesProgram(), which creates the oesProgram being queried; the
        // saturation shift lives under the uniform name replaceDeltaSaturation.
        super.initOesProgram();
        fadeLocation = GLES20.glGetUniformLocation(oesProgram, "fade");
        hueLocation = GLES20.glGetUniformLocation(oesProgram, "hue");
        deltaSaturationLocation = GLES20.glGetUniformLocation(oesProgram, "replaceDeltaSaturation");
    }

    @Override
    public final void initProgram2D() {
        super.initProgram2D();
        // Writes the same location fields as the OES variant, so they point into whichever program
        // was initialized last.
        fadeLocation = GLES20.glGetUniformLocation(program2D, "fade");
        hueLocation = GLES20.glGetUniformLocation(program2D, "hue");
        deltaSaturationLocation = GLES20.glGetUniformLocation(program2D, "replaceDeltaSaturation");
    }

    /**
     * Reapplies the stored values so the defaults or earlier setter calls reach a newly created
     * program.
     */
    @Override
    public final void onInit() {
        setFade(fade);
        setHue(hue);
        setDeltaSaturation(deltaSaturation);
    }

    /**
     * Hue value from 0.0 to 360.0.
     *
     * @param hue value from 0.0 to 360.0.
     */
    public final void setHue(final float hue) {
        // No wrapping or clamping happens here; the shader uses hue/360 directly as the HSL hue.
        this.hue = hue;
        setUniformFloat(hueLocation, this.hue);
    }

    /**
     * Stored and uploaded unchanged. For example, fade 30 keeps 30% of the source pixel and 70% of
     * the recolored one.
     */
    public final void setFade(final float fade) {
        this.fade = fade;
        setUniformFloat(fadeLocation, this.fade);
    }

    /**
     * Values are not range-checked. Because the shader clamps the summed saturation to 0..1, a
     * shift of 50 or more drives every pixel to full saturation, and -50 or less turns every pixel
     * gray.
     */
    public final void setDeltaSaturation(final float deltaSaturation) {
        this.deltaSaturation = deltaSaturation;
        setUniformFloat(deltaSaturationLocation, this.deltaSaturation);
    }
}
