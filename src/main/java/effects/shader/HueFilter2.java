/*
 * Fixed hue rotation with no uniforms. The shader converts RGB to YIQ, turns the I/Q chroma pair
 * by 90 degrees and converts back. Y is untouched, so brightness is kept, and greys (I = Q = 0)
 * stay grey.
 */
package effects.shader;

import com.renlenex.camera2.gl.GlFilter;

/**
 * Turns every hue by 90 degrees (rotation about the grey axis in YIQ space).
 */
public class HueFilter2 extends GlFilter {
    @Override
    public String getFragmentShader2D() {
        // GLSL fills mat3 and mat2 column by column, so each group of three numbers here is one
        // column of the matrix.
        return "precision mediump float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "void main() {\n" +
                "vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "float angle = radians(90.0);\nvec3 yiq = mat3(0.299, 0.596, 0.211, 0.587, -0.274, -0.523, 0.114, -0.322, 0.312) * color.rgb;\nyiq.yz = mat2(cos(angle), sin(angle), -sin(angle), cos(angle)) * yiq.yz;\ncolor.rgb = mat3(1.0, 1.0, 1.0, 0.956, -0.272, -1.106, 0.621, -0.647, 1.703) * yiq;\n" +
                "gl_FragColor = color;\n" +
                "}";
    }
}
