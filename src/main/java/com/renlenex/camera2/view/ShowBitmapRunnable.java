/*
 * Shows a bitmap captured by the mask filter, on the UI thread. The bitmap is set into the
 * last-taken image, the parameters view is made visible, and the done button is enabled when the
 * layout has one.
 */
package com.renlenex.camera2.view;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.palabs.camera.R;

final class ShowBitmapRunnable implements Runnable {
    private PhotoBitmapCallback outer;
    private Bitmap bitmap;

    ShowBitmapRunnable(PhotoBitmapCallback outer, Bitmap bitmap) {
        this.outer = outer;
        this.bitmap = bitmap;
    }


    @Override
    public final void run() {
        ImageView imageView = (ImageView) CameraFragment.getRootView(outer.fragment).findViewById(R.id.lastTakenImage);
        imageView.setImageBitmap(bitmap);
        CameraFragment.getRootView(outer.fragment).findViewById(R.id.parameters).setVisibility(View.VISIBLE);
        if (outer.fragment.doneButton != null) {
            outer.fragment.doneButton.setEnabled(true);
        }
    }
}
