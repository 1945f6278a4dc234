/*
 * Installed by the TIME_LAPSE start branch as the camera's ready callback. Each ready report
 * starts the shutter again, until the stop branch removes this callback.
 */
package com.renlenex.camera2.view;

import garteto.camera.ReadyCallback;

final class TimeLapseDoneCallback implements ReadyCallback {
    private CaptureClickListener captureClickListener;

    TimeLapseDoneCallback(CaptureClickListener captureClickListener) {
        this.captureClickListener = captureClickListener;
    }

    @Override
    public final void onReady() {
        captureClickListener.fragment.shutter.start();
    }
}
