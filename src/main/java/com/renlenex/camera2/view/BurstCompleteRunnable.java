/*
 * Runs on the UI thread for one burst progress report. It passes the shot count to the fragment's
 * countdown display, and it also hides the counter when the stored startIndex is zero.
 */
package com.renlenex.camera2.view;

final class BurstCompleteRunnable implements Runnable {
    private BurstCallback burstCallback;
    private int burstShots;

    BurstCompleteRunnable(BurstCallback burstCallback, int burstShots) {
        this.burstCallback = burstCallback;
        this.burstShots = burstShots;
    }

    @Override
    public final void run() {
        burstCallback.captureClickListener.fragment.onCountdownTick(burstShots);
        if (burstCallback.startIndex == 0) {
            CameraFragment.hideCounter(burstCallback.captureClickListener.fragment);
        }
    }
}
