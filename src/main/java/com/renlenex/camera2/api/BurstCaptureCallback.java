/*
 * Counts down the frames of one captureBurst, which processResult sends only when the controller
 * reports FULL hardware level, and afterwards hands control back to the preview. Each completed
 * frame plays the shutter click when enabled, lowers burstRemaining and reports the new value, so
 * startBurst(4) gives reports of 3, 2, 1 and 0. At 0 it leaves burst mode, queues one capture
 * carrying the AF cancel trigger, and restarts the repeating previewRequest.
 */
package com.renlenex.camera2.api;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.MediaActionSound;

final class BurstCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private CameraController controller;

    BurstCaptureCallback(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {

        if (this.controller.shutterSoundEnabled) {
            this.controller.shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        }
        this.controller.burstRemaining = this.controller.burstRemaining-1;

        if (this.controller.burstProgressListener != null) {this.controller.burstProgressListener.onPositionChanged(this.controller.burstRemaining);}
        if (this.controller.burstRemaining == 0) {
            this.controller.burstMode = false;
            try {
                this.controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                this.controller.applyFlashMode(this.controller.flashMode);
                if (this.controller.captureSession != null) {
                    this.controller.captureSession.capture(this.controller.previewRequestBuilder.build(), this.controller.captureCallback, this.controller.backgroundHandler);
                    // focusState goes to 0 between the cancel capture and the repeating request,
                    // so captureCallback's state machine does nothing with their results and a new
                    // shot can start from captureWithAutoFocus.
                    this.controller.focusState = 0;
                    this.controller.captureSession.setRepeatingRequest(this.controller.previewRequest, this.controller.captureCallback, this.controller.backgroundHandler);
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
