/*
 * Shows a just-taken photo as a thumbnail on the UI thread. It reveals the preview button layout,
 * sets the bitmap on the last-photo image and enables the capture button again, undoing the
 * disable done in the NORMAL capture path.
 */
package com.renlenex.camera2.view;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.palabs.camera.R;

final class PreviewBitmapRunnable implements Runnable {

    private CameraFragment fragment;
    private Bitmap bitmap;

    PreviewBitmapRunnable(CameraFragment fragment, Bitmap bitmap) {
        this.fragment = fragment;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        CameraFragment.getRootView(fragment).findViewById(R.id.preview_taken_photo_btn_layout).setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) CameraFragment.getRootView(fragment).findViewById(R.id.last_taken_photo_image);
        imageView.setImageBitmap(bitmap);
        fragment.captureButton.setEnabled(true);
    }
}
