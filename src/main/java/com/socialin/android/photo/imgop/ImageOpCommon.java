package com.socialin.android.photo.imgop;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Pixel-buffer helpers for frames read back from GL (RGBA, 4 bytes a pixel).
 */
public final class ImageOpCommon {
    private ImageOpCommon() {
    }

    public static ByteBuffer allocNativeBuffer(long size) {
        return ByteBuffer.allocateDirect((int) size);
    }

    /** Direct buffers are freed by the garbage collector. */
    public static void freeNativeBuffer(ByteBuffer buffer) {
    }

    /** The four bytes of pixel i as a little-endian int: R in the lowest byte, A in the highest. */
    public static int getPixel(ByteBuffer buffer, int i) {
        return buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(i * 4);
    }

    /** CIE LCH hue in degrees, in (0, 360], of an sRGB colour with 0..255 channels. */
    public static double RGBTOHCL(int r, int g, int b) {
        double red = linear(r / 255.0) * 100, green = linear(g / 255.0) * 100, blue = linear(b / 255.0) * 100;
        double x = labElement((red * 0.4124 + green * 0.3576 + blue * 0.1805) / 95.047);
        double y = labElement((red * 0.2126 + green * 0.7152 + blue * 0.0722) / 100.0);
        double z = labElement((red * 0.0193 + green * 0.1192 + blue * 0.9505) / 108.883);
        double h = Math.atan2(200 * (y - z), 500 * (x - y));
        return h > 0 ? Math.toDegrees(h) : 360 - Math.toDegrees(Math.abs(h));
    }

    private static double linear(double c) {
        return c > 0.04045 ? Math.pow((c + 0.055) / 1.055, 2.4) : c / 12.92;
    }

    private static double labElement(double e) {
        return e > 0.008856 ? Math.pow(e, 1.0 / 3.0) : 7.787 * e + 16.0 / 116.0;
    }

    /** Flips a width x height RGBA image upside down in place (GL rows run bottom-up). */
    public static void reverseBitmap(ByteBuffer buffer, int width, int height) {
        int stride = width * 4;
        byte[] top = new byte[stride], bottom = new byte[stride];
        for (int row = 0; row < height / 2; row++) {
            int other = height - 1 - row;
            buffer.position(row * stride);
            buffer.get(top);
            buffer.position(other * stride);
            buffer.get(bottom);
            buffer.position(other * stride);
            buffer.put(top);
            buffer.position(row * stride);
            buffer.put(bottom);
        }
        buffer.position(0);
    }
}
