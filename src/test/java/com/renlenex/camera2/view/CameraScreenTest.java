/*
 * Drives CameraActivity under Robolectric, with CameraHost installed before each test, to check
 * the permission flow. On first launch CAMERA is requested with code 101, and CameraFragment
 * appears in R.id.container only after a grant. A denial is not asked again on resume. Once both
 * permissions are granted, the preview session opens on camera "0" after CameraHost supplies a
 * surface.
 */
package com.renlenex.camera2.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.palabs.camera.R;
import com.renlenex.camera2.activity.CameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.CameraHost;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setUp runs before each test, so CameraHost is always installed before any activity is
        // built.
        CameraHost.install(app);
    }

    @Test
    public void asksForCameraThenOpensCameraScreenOnceGranted() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 101 must match the code that the tests pass back into onRequestPermissionsResult.
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // No fragment is added while the request is still unanswered.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.container));

        // The shadow grant comes before the callback, so any permission check made inside
        // onRequestPermissionsResult sees it as granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Fragment transactions run as posted main-looper work, so the looper is idled before the
        // container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof CameraFragment);
    }

    @Test
    public void asksForCameraOnceAndNotAgainAfterDenial() {
        // Only create() runs here, so the request captured is the one made during onCreate, before
        // start and resume.
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).create();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        screen.start().resume();
        screen.get().onRequestPermissionsResult(101, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        screen.pause().resume();
        // assertSame proves that the pause/resume after the denial recorded no new
        // PermissionsRequest.
        assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
    }

    @Test
    public void previewRunsOnBackCameraOnceSurfaceExists() throws Exception {
        // Both permissions are granted up front, so setup() goes straight to the camera screen
        // with no request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        CameraFragment fragment = (CameraFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        assertNotNull(fragment.rootView.findViewById(R.id.capture));

        CameraHost.runSurface(activity);
        // The preview must start within 5000 ms after the surface exists.
        assertNotNull(CameraHost.awaitPreview(5000));
        // The session opens on camera id "0"; the switch tests in CaptureTest expect "1" after
        // flipping.
        assertEquals("0", CameraHost.sessionCamera);
        assertNotNull(fragment.camera.getPreviewSize());
    }
}
