/*
 * Serves as the state callback of the JPEG-only session created when isNexus6P() is true; once
 * configured, it sends the still request prepared in processResult once, and
 * StillCaptureDoneCallback then switches back to the preview.
 */
package com.renlenex.camera2.api;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.widget.Toast;

final class StillSessionCallback extends CameraCaptureSession.StateCallback {
    final CameraController cameraController;
    private CameraCaptureSession.CaptureCallback captureCallback = new StillCaptureDoneCallback(this);

    StillSessionCallback(CameraController cameraController) {
        this.cameraController = cameraController;
    }

    @Override
    public final void onConfigured(CameraCaptureSession captureSession) {
            try {
                captureSession.capture(cameraController.stillRequestBuilder.build(), captureCallback, cameraController.backgroundHandler);
                // The request is built before the target is removed, so it still writes to the
                // ImageReader.
                cameraController.stillRequestBuilder.removeTarget(cameraController.imageReader.getSurface());

                } catch (CameraAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Toast.makeText(cameraController.activity, "onConfigured,Session closed", Toast.LENGTH_SHORT).show();
            }
        }

    @Override
    public final void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
        Toast.makeText(cameraController.activity, "onConfigureFailed---Capture", Toast.LENGTH_SHORT).show();
    }

}
