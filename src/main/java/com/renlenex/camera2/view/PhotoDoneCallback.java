package com.renlenex.camera2.view;

import android.app.Activity;

import garteto.camera.DoneCallback;

/**
 * Moves post-save UI updates onto the UI thread.
 */
final class PhotoDoneCallback implements DoneCallback {
    final CameraFragment fragment;

    PhotoDoneCallback(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDone() {
        Activity activity = fragment.getActivity();
        // Null once the fragment has left its activity; there is no screen to update then.
        if (activity != null) {
            activity.runOnUiThread(new PreviewRunnable(this));
        }
    }
}
