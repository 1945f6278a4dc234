package com.renlenex.commonsui.utils;

import android.graphics.Bitmap;

/**
 * Bitmap creation helpers.
 */
public final class BitmapManager {
    private BitmapManager() {
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    /** An independent copy, so the caller may recycle the source right away. */
    public static Bitmap copy(Bitmap bitmap) {
        return bitmap.copy(bitmap.getConfig(), false);
    }
}
