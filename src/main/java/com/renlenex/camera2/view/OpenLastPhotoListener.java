/*
 * Handles a tap on the last-photo thumbnail. It logs an analytics event, requests a camera stop
 * and hides the counter. When a photo path is recorded, it opens ImageViewPagerActivity on that
 * path. The fragment is reached through the PreviewRunnable that installed this listener.
 */
package com.renlenex.camera2.view;

import android.content.Intent;
import android.view.View;

import com.renlenex.analytics.PAanalytics;
import com.renlenex.camera2.activity.ImageViewPagerActivity;
import com.renlenex.camera2.analytics.CameraEvent;
import com.renlenex.camera2.api.ImageSaver;

final class OpenLastPhotoListener implements View.OnClickListener {

    private PreviewRunnable previewRunnable;

    OpenLastPhotoListener(PreviewRunnable previewRunnable) {
        this.previewRunnable = previewRunnable;
    }


    @Override
    public final void onClick(View view) {
        PAanalytics.logEvent(previewRunnable.outer.fragment.getActivity().getApplicationContext(),
                new CameraEvent(previewRunnable.outer.fragment.camera.isFrontCamera()));
        // The stop request and counter hiding happen on every tap, even when there is no photo to
        // open.
        previewRunnable.outer.fragment.camera.setStopRequested(true);
        CameraFragment.hideCounter(previewRunnable.outer.fragment);
        // lastPhotoPath must not be null. An empty string means there is no photo, and nothing is
        // opened.
        if (!previewRunnable.outer.fragment.lastPhotoPath.isEmpty()) {

            ImageSaver saver = previewRunnable.outer.fragment.photoSaver;
            // lastPhotoPath is passed on as the viewer's imageFilePath extra.
            String filePath = previewRunnable.outer.fragment.lastPhotoPath;
            // The viewer is started from the saver's activity, not through the fragment.
            Intent intent = new Intent(saver.activity, ImageViewPagerActivity.class);
            intent.putExtra("imageFilePath", filePath);
            saver.activity.startActivity(intent);
        }
    }
}
