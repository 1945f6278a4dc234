/*
 * Installed by the TIMER start branch as the camera's ready callback. When the camera reports
 * ready, it only hides the fragment's countdown counter.
 */
package com.renlenex.camera2.view;

import garteto.camera.ReadyCallback;

final class CaptureReadyCallback implements ReadyCallback {
    private CaptureClickListener captureClickListener;

    CaptureReadyCallback(CaptureClickListener captureClickListener) {
        this.captureClickListener = captureClickListener;
    }

    @Override
    public final void onReady() {
        CameraFragment.hideCounter(captureClickListener.fragment);
    }
}
