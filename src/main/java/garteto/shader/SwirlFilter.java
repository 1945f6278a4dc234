/*
 * Twists the image around its centre. Pixels inside a circle, whose radius is a percentage of half
 * the shorter side, are sampled from a rotated position. The rotation is largest at the centre and
 * falls to zero at the rim, and pixels outside the circle pass through unchanged. Angle and radius
 * are kept in fields and uploaded through onInit and the setters. setSize supplies the pixel size
 * the shader works in, so the circle stays round on non-square frames.
 */
package garteto.shader;

import android.opengl.GLES20;
import com.renlenex.camera2.gl.GlFilter;

public final class SwirlFilter extends GlFilter {

    /**
     * Sent as a uniform by setSize; there is no setter, so it stays 1.0.
     */
    private float scaleFactor = 1.0f;
    private float angle = 20;
    /**
     * Percent of half the shorter side: with 50 on a 1080x1920 frame the swirl radius is 540*0.5 =
     * 270 pixels.
     */
    private float radiusPercent = 50;

    private int angleLocation;
    private int radiusPercentLocation;

    private int textureWidthLocation, textureHeightLocation;
    private int scaleFactorLocation;

    /**
     * Works in pixel units centred on the frame. With percent = (radius - dist)/radius, the twist
     * is percent^2 * angle * 8, so it is strongest at the centre and eases to 0 at the rim. With
     * the default 20 degrees the uniform is about 0.1745, which gives about 1.40 radians at the
     * centre and 0.35 radians halfway out. The two dot products form the rotation (c*x - s*y, s*x
     * + c*y) before the position is moved back and normalised to texture coordinates.
     */
    @Override
    public final String getFragmentShaderOes() {
        return "#extension GL_OES_EGL_image_external : require\n"
            + "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n\n"

            + "uniform samplerExternalOES inputImageTexture;\n\n"

            + "uniform float radiusPercent;\n"
            + "uniform float angle;\n\n"

            + "uniform float scaleFactor;\n"
            + "uniform float textureWidth;\n"
            + "uniform float textureHeight;\n\n"

            + "void main()\n"
            + "{\n"

            + "float radius = min(textureWidth, textureHeight)/2.0*radiusPercent/100.0;"
            + "vec2 center = vec2(textureWidth, textureHeight)/2.0;"
            + "vec2 texSize = vec2(textureWidth, textureHeight);"

            + "vec2 tc = textureCoordinate * texSize;"
            + "tc -= center;"
            + "float dist = length(tc);"
            + "if (dist < radius)"
            + "{"
            + "float percent = (radius - dist) / radius;"
            + "float theta = percent * percent * angle * 8.0;"
            + "float s = sin(theta);"
            + "float c = cos(theta);"
            + "tc = vec2(dot(tc, vec2(c, -s)), dot(tc, vec2(s, c)));"
            + "}"

            + "tc += center;"
            + "gl_FragColor = texture2D(inputImageTexture, tc / texSize);"
            + "}";
    }

    /**
     * Same math with a sampler2D input for frames in an ordinary texture; both strings have to
     * stay in step.
     */
    @Override
    public final String getFragmentShader2D() {
        return "#extension GL_OES_EGL_image_external : require\n"
            + "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n\n"

            + "uniform sampler2D inputImageTexture;\n\n"

            + "uniform float radiusPercent;\n"
            + "uniform float angle;\n\n"

            + "uniform float scaleFactor;\n"
            + "uniform float textureWidth;\n"
            + "uniform float textureHeight;\n\n"

            + "void main()\n"
            + "{\n"

            + "float radius = min(textureWidth, textureHeight)/2.0*radiusPercent/100.0;"
            + "vec2 center = vec2(textureWidth, textureHeight)/2.0;"
            + "vec2 texSize = vec2(textureWidth, textureHeight);"

            + "vec2 tc = textureCoordinate * texSize;"
            + "tc -= center;"
            + "float dist = length(tc);"
            + "if (dist < radius)"
            + "{"
            + "float percent = (radius - dist) / radius;"
            + "float theta = percent * percent * angle * 8.0;"
            + "float s = sin(theta);"
            + "float c = cos(theta);"
            + "tc = vec2(dot(tc, vec2(c, -s)), dot(tc, vec2(s, c)));"
            + "}"

            + "tc += center;"
            + "gl_FragColor = texture2D(inputImageTexture, tc / texSize);"
            + "}";
    }

    /**
     * Runs the parent first so oesProgram is built; both init methods write the same location
     * fields.
     */
    @Override
    public final void initOesProgram() {
        super.initOesProgram();
        angleLocation = GLES20.glGetUniformLocation(oesProgram, "angle");
        radiusPercentLocation = GLES20.glGetUniformLocation(oesProgram, "radiusPercent");
        textureWidthLocation = GLES20.glGetUniformLocation(oesProgram, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(oesProgram, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(oesProgram, "scaleFactor");
    }

    @Override
    public final void initProgram2D() {
        super.initProgram2D();
        angleLocation = GLES20.glGetUniformLocation(program2D, "angle");
        radiusPercentLocation = GLES20.glGetUniformLocation(program2D, "radiusPercent");
        textureWidthLocation = GLES20.glGetUniformLocation(program2D, "textureWidth");
        textureHeightLocation = GLES20.glGetUniformLocation(program2D, "textureHeight");
        scaleFactorLocation = GLES20.glGetUniformLocation(program2D, "scaleFactor");
    }

    @Override
    public final void onInit() {
        setRadiusPercent(radiusPercent);
        setAngle(angle);
    }

    /**
     * The shader divides by textureWidth and textureHeight, so these values must be sent before
     * drawing.
     */
    @Override
    public final void setSize(int width, int height) {
        super.setSize(width, height);
        setUniformFloat(textureWidthLocation, width);
        setUniformFloat(textureHeightLocation, height);
        setUniformFloat(scaleFactorLocation, scaleFactor);
    }

    public final void setRadiusPercent(float radiusPercent) {
        this.radiusPercent = radiusPercent;
        setUniformFloat(radiusPercentLocation, this.radiusPercent);
    }

    /**
     * The field keeps degrees and only the uploaded value is converted, so onInit can resend the
     * field and convert it again.
     */
    public final void setAngle(float angle) {
        this.angle = angle;
        // degrees to radians, halved
        setUniformFloat(angleLocation, (float) (this.angle * Math.PI / 180 / 2));
    }

}
