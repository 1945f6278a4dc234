/*
 * Waits for the mask category list's first layout with a nonzero size and stores that width and
 * height on the fragment. It then unregisters itself and asks the fragment to relayout its
 * buttons.
 */
package com.renlenex.camera2.view;

import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import garteto.util.UiUtils;

final class LayoutSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private CameraFragment fragment;

    private RecyclerView view;

    LayoutSizeListener(CameraFragment fragment, RecyclerView view) {

        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public final void onGlobalLayout() {
        // Once both sizes are stored, later layouts return at once. A zero width or height in a
        // layout pass leaves the listener registered and waiting.
        if (fragment.masksCategoryListWidth != 0 && fragment.masksCategoryListHeight != 0) {
            return;
        }
        int width = view.getWidth();
        int height = view.getHeight();
        if (width > 0 && height > 0) {
            fragment.masksCategoryListWidth = width;
            fragment.masksCategoryListHeight = height;
            UiUtils.removeGlobalLayoutListener(view, this);
            fragment.relayoutButtons();
        }
    }
}
