/*
 * Receives burst progress reports from the camera and moves each shot count onto the UI thread as
 * a BurstCompleteRunnable. The runnable also carries the startIndex that was recorded when the
 * burst began.
 */
package com.renlenex.camera2.view;

import android.util.Log;

import garteto.camera.PositionListener;

final class BurstCallback implements PositionListener {
    final CaptureClickListener captureClickListener;
    final int startIndex;

    BurstCallback(CaptureClickListener captureClickListener, int startIndex) {
        this.captureClickListener = captureClickListener;
        this.startIndex = startIndex;
    }

    @Override
    public final void onPositionChanged(int burstShots) {

        Log.e("onBurstShotComplete", "burstShots " + burstShots);
        captureClickListener.fragment.getActivity().runOnUiThread(new BurstCompleteRunnable(this, burstShots));
    }
}
