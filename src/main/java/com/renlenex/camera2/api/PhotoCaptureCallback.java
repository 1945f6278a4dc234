/*
 * Finishes a single still taken on the shared session, the path processResult takes unless burst
 * mode is on at FULL level or isNexus6P() is true. It plays the click when enabled and calls
 * finishListener for each completed shot. In the stepwise burst, burstSaved stays false until all
 * frames are collected, so burstMode stays on, the preview is not resumed here, and
 * imageAvailableListener asks for the next frame instead.
 */
package com.renlenex.camera2.api;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.MediaActionSound;

final class PhotoCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private CameraController controller;

    PhotoCaptureCallback(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public final void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        super.onCaptureProgressed(session, request, partialResult);
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        super.onCaptureCompleted(session, request, result);

        if (this.controller.shutterSoundEnabled) {
            this.controller.shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        }

        if (this.controller.finishListener != null) {
            this.controller.finishListener.onReady();
        }
        if (this.controller.burstSaved) {
            this.controller.burstMode = false;
        }

        if (!this.controller.burstMode) {
            try {
                this.controller.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                // applyFlashMode acts on stillRequestBuilder, so the preview request is not changed
                // here.
                this.controller.applyFlashMode(this.controller.flashMode);
                if (this.controller.captureSession != null) {
                    this.controller.captureSession.capture(this.controller.previewRequestBuilder.build(), this.controller.captureCallback, this.controller.backgroundHandler);
                    // With focusState at 0, the state machine does nothing with the results of the
                    // cancel capture and of the resumed preview.
                    this.controller.focusState = 0;
                    this.controller.captureSession.setRepeatingRequest(this.controller.previewRequest, this.controller.captureCallback, this.controller.backgroundHandler);
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

    }
}
