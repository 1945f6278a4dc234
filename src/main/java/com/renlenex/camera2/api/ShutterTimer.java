/*
 * Waits the given delay with one-second ticks that do nothing, then takes one picture through
 * captureWithAutoFocus and calls finishListener; if stopRequested was set meanwhile, onFinish does
 * neither.
 */
package com.renlenex.camera2.api;

import android.os.CountDownTimer;

final class ShutterTimer extends CountDownTimer {
    private CameraController controller;

    ShutterTimer(CameraController controller, long millisInFuture) {
        super(millisInFuture, 1000);
        this.controller = controller;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
    }

    @Override
    public final void onFinish() {
        if (!this.controller.stopRequested) {
            this.controller.captureWithAutoFocus();
            if (this.controller.finishListener != null) {
                this.controller.finishListener.onReady();
            }
        }
    }
}
