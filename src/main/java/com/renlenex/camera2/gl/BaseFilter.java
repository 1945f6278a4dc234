package com.renlenex.camera2.gl;

/**
 * Base of the bitmap-textured sketch filters.
 */
public class BaseFilter extends BitmapGlFilter {
}
