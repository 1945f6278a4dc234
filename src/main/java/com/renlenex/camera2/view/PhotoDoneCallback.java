package com.renlenex.camera2.view;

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
        fragment.getActivity().runOnUiThread(new PreviewRunnable(this));
    }
}
