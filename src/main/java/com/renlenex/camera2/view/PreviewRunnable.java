/*
 * Runs on the UI thread after a photo is done. It hides the preview button layout and makes the
 * last-photo image open the photo through an OpenLastPhotoListener bound to this runnable.
 */
package com.renlenex.camera2.view;

import android.view.View;

import com.palabs.camera.R;

final class PreviewRunnable implements Runnable {
    final PhotoDoneCallback outer;

    PreviewRunnable(PhotoDoneCallback outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        CameraFragment.getRootView(outer.fragment).findViewById(R.id.preview_taken_photo_btn_layout).setVisibility(View.GONE);
        CameraFragment.getRootView(outer.fragment).findViewById(R.id.last_taken_photo_image).setOnClickListener(new OpenLastPhotoListener(this));
    }
}
