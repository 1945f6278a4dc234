/*
 * Runs CameraController against the camera set up by CameraHost. Before each test the CAMERA
 * permission is granted and the controller's background thread started, and the thread is stopped
 * after. Tests open a 1080 by 1080 preview, then push capture results straight into
 * captureCallback. They check what reaches the camera: the still request, the shutter-sound count
 * and the crop region of the repeating request.
 */
package com.renlenex.camera2.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.MediaActionSound;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import standin.CameraHost;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    private Application app;
    private CameraController camera;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        CameraHost.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        camera = new CameraController(Robolectric.buildActivity(Activity.class).setup().get());
        camera.startBackgroundThread();
    }

    @After
    public void stop() {
        camera.stopBackgroundThread();
    }

    private void preview() throws InterruptedException {
        // Opens the preview on a SurfaceTexture not attached to any view, and fails unless
        // CameraHost reports a preview within its 5000 wait.
        camera.startPreview(1080, 1080, new SurfaceTexture(0), 0);
        assertNotNull(CameraHost.awaitPreview(5000));
    }

    /** Feeds one result with that focus state (none if null) and, with it, exposure converged. */
    private void result(Integer afState) {
        TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder();
        // When afState is null the result carries no keys at all, so neither focus state nor
        // exposure state is present.
        if (afState != null) {
            result.set(CaptureResult.CONTROL_AF_STATE, afState).set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        }
        // Session and request are passed as null. The idle then runs whatever the callback posted
        // to the main looper.
        camera.captureCallback.onCaptureCompleted(null, null, result.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backCameraShootsOnlyOnceFocusIsLocked() throws Exception {
        preview();
        camera.focusState = 1; // waiting for the focus lock, as a capture starts
        // While focus is still scanning no still may be requested. The locked state, sent with
        // exposure converged, must then trigger it.
        result(CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN);
        assertNull(CameraHost.pictureRequest);
        result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
        assertNotNull(CameraHost.pictureRequest);
    }

    @Test
    public void partialAndFullResultWithoutFocusStateTakeOneStill() throws Exception {
        preview();
        camera.focusState = 1; // waiting for the focus lock, as a capture starts
        TotalCaptureResult partial = TotalCaptureResultBuilder.newBuilder().build();
        // A partial result without a focus state, followed by a full one, must still shoot, and
        // only once, heard as a single shutter click.
        camera.captureCallback.onCaptureProgressed(null, null, partial);
        result(null);
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void openRefusedWithoutPermissionLeavesCameraFreeToOpen() throws Exception {
        // The first open is tried without permission. After granting it, a second open must reach
        // a preview, so the refused attempt must leave the camera free.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        camera.startPreview(1080, 1080, new SurfaceTexture(0), 0);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        preview();
    }

    @Test
    public void zoomOnCameraWithoutDigitalZoomLeavesCropAlone() throws Exception {
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // A maximum digital zoom of 1.0 on camera 0 allows no zoom, so setZoom(1) must not set any
        // crop region.
        shadowOf(manager.getCameraCharacteristics("0")).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1.0f);
        preview();
        camera.setZoom(1);
        assertNull(CameraHost.repeatingRequest.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void zoomCropStaysCentred() throws Exception {
        preview();
        camera.setZoom(5);
        // At zoom 5 the crop's exact centre must be within 20 of x 800 and y 600, so zooming
        // narrows the region without moving it.
        Rect crop = CameraHost.repeatingRequest.get(CaptureRequest.SCALER_CROP_REGION);
        assertEquals(800f, crop.exactCenterX(), 20f);
        assertEquals(600f, crop.exactCenterY(), 20f);
    }
}
