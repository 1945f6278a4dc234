package com.renlenex.camera2.view;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ViewFlipper;

import garteto.util.UiUtils;

/**
 * Records a flipper child's measured size in flipperChildSizes the first time it is nonzero.
 */
final class FlipperLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private CameraFragment fragment;
    private View view;
    private int index;
    private ViewFlipper flipper;

    FlipperLayoutListener(CameraFragment fragment, View view, int index, ViewFlipper flipper) {
        this.fragment = fragment;
        this.view = view;
        this.index = index;
        this.flipper = flipper;
    }

    @Override
    public final void onGlobalLayout() {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width > 0 && height > 0) {
            // Removed first so this listener runs only once. flipperChildSizes must already hold an
            // entry at index.
            UiUtils.removeGlobalLayoutListener(view, this);
            fragment.flipperChildSizes.get(index).set(width, height);
            // Direction is re-adjusted only if this child is the one currently displayed.
            if (flipper.getVisibility() == View.VISIBLE && flipper.getDisplayedChild() == index)
                fragment.adjustCameraEffectChildDirection(index, CameraFragment.getRotationDegrees(fragment));
        }
    }
}
