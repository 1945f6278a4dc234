/*
 * Posted by OrientationListener to finish a rotation after its main pass. It sets the direction of
 * the displayed effect flipper child, the counter, and every view listed in rotatableIds to match
 * the rotation it was created with.
 */
package com.renlenex.camera2.view;

import android.view.View;
import android.widget.ViewFlipper;

import com.palabs.camera.R;

/**
 * rotation is the device rotation at the time this was posted.
 */
final class RotateItemsRunnable implements Runnable {
    private CameraFragment fragment;
    private int rotation;

    RotateItemsRunnable(CameraFragment fragment, int rotation) {
        this.fragment = fragment;
        this.rotation = rotation;
    }

    @Override
    public final void run() {
        // A stale post is dropped here. If the device has turned again since this was posted, the
        // stored rotation no longer matches, and the newer post does the work instead.
        if (rotation == CameraFragment.getRotationDegrees(fragment)) {
            ViewFlipper mainFlipper = (ViewFlipper) CameraFragment.getRootView(fragment).findViewById(R.id.selectedCategoryItemsFlipper);

            if (mainFlipper != null && mainFlipper.getVisibility() == View.VISIBLE) {
                int displayedChild = mainFlipper.getDisplayedChild();
                fragment.adjustCameraEffectChildDirection(displayedChild, rotation);
            }
            if (fragment.counterView != null) {
                // 360 - rotation is the same angle as -rotation; for example, 90 gives 270. The
                // same counter-rotation is applied to each rotatable view below.
                fragment.counterView.setRotation(360 - rotation);
            }

            for (int i = 0; i < fragment.rotatableIds.length; i++) {
                int id = fragment.rotatableIds[i];
                View view = CameraFragment.getRootView(fragment).findViewById(id);
                if (view != null) {
                    // Any running view animation is cleared first so that its transform no longer
                    // applies on top of the fixed rotation set next.
                    view.clearAnimation();
                    view.setRotation(360 - rotation);
                }
            }
        }
    }
}
