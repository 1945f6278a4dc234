/*
 * Ends a still taken in the JPEG-only session that StillSessionCallback runs when isNexus6P() is
 * true. It plays the click when enabled, sets the AF cancel trigger on the preview builder, resets
 * focusState, and opens a new preview-only session. That session reports to sessionStateCallback,
 * whose onConfigured builds a fresh previewRequest and restarts the repeating preview.
 */
package com.renlenex.camera2.api;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.MediaActionSound;

import java.util.Arrays;

final class StillCaptureDoneCallback extends CameraCaptureSession.CaptureCallback {
  private StillSessionCallback sessionCallback;

    StillCaptureDoneCallback(StillSessionCallback sessionCallback) {
        this.sessionCallback = sessionCallback;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        super.onCaptureCompleted(session, request, result);
        if (this.sessionCallback.cameraController.shutterSoundEnabled) {
            this.sessionCallback.cameraController.shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        }
        try {
            this.sessionCallback.cameraController.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            this.sessionCallback.cameraController.focusState = 0;
            // Creating a session on the same device closes the JPEG-only one, so no separate close
            // is needed.
            this.sessionCallback.cameraController.cameraDevice.createCaptureSession(Arrays.asList(this.sessionCallback.cameraController.previewSurface), this.sessionCallback.cameraController.sessionStateCallback, this.sessionCallback.cameraController.backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
