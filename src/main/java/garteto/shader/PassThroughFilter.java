package garteto.shader;

import com.renlenex.camera2.gl.GlFilter;

/**
 * Draws the frame unchanged (GlFilter's own shaders).
 */
public class PassThroughFilter extends GlFilter {
}
