/*
 * Sorts sizes by pixel count, so 1280x720 (921,600) comes before 1920x1080 (2,073,600).
 */
package com.renlenex.commonsui.utils;

import android.util.Size;

import java.util.Comparator;

/**
 * Orders sizes by area, smallest first.
 */
public class SizeComparator implements Comparator<Size> {

    @Override
    public int compare(Size a, Size b) {
        // Long products avoid int overflow, and signum fits the difference into an int.
        return Long.signum((long) a.getWidth() * a.getHeight() - (long) b.getWidth() * b.getHeight());
    }
}
