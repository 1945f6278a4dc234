/*
 * Takes photos through CameraFragment with CameraHost providing the camera and a running preview.
 * Before each test the activity is built with camera and storage granted, the surface is started
 * and the preview awaited. Tests press controls and poll the Pictures/Camera16 folder, the
 * thumbnail, the counter and the shutter state. Saving goes through AsyncTask, as the executor
 * override in saveEndingAfterScreenClosedKeepsThePhoto shows, so results are waited for by pumping
 * the main looper and sleeping. CameraShutter.currentMode is static and is reset after each test.
 */
package com.renlenex.camera2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CaptureRequest;
import android.media.ExifInterface;
import android.media.MediaActionSound;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.palabs.camera.R;
import com.renlenex.camera2.activity.CameraActivity;
import com.renlenex.camera2.activity.ImageViewPagerActivity;
import com.renlenex.camera2.api.CameraShutter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.CameraHost;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private ActivityController<CameraActivity> screen;
    private CameraActivity activity;
    private CameraFragment fragment;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraHost.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() drives the activity through create, start and resume, so the fragment below
        // already exists.
        screen = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = screen.get();
        fragment = (CameraFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        CameraHost.runSurface(activity);
        assertNotNull(CameraHost.awaitPreview(5000));
    }

    @After
    public void normalMode() throws InterruptedException {
        // photos still being saved report to this screen before it goes
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A test may already have destroyed the screen itself, as
        // saveEndingAfterScreenClosedKeepsThePhoto does, so it is only torn down when still alive.
        if (!activity.isDestroyed()) {
            screen.pause().stop().destroy();
        }
        // The static mode outlives the activity; without this reset a timer or burst mode would
        // leak into the next test.
        CameraShutter.currentMode = CameraShutter.ShutterMode.NORMAL;
    }

    private static File[] photos() {
        // listFiles returns null while Camera16 does not exist yet, that is before the first save.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera16").listFiles();
        // Null becomes an empty array, so a missing folder counts as zero photos.
        return files != null ? files : new File[0];
    }

    /**
     * Polls for up to 10 s. Each round advances the main looper's clock by 100 ms, so delayed
     * posts such as timer ticks fire, and sleeps 20 ms of real time so background saves can
     * progress. The final assert re-checks the condition and fails if the time ran out.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the photo's Exif rewrite, then checks that it claims no exposure it never had. */
    private static void assertOwnExif(File photo) throws Exception {
        // An orientation of 1 is the sign that the rewrite has finished. An IOException while the
        // file is still being written counts as not done yet.
        await(() -> {
            try {
                return new ExifInterface(photo.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) == 1;
            } catch (IOException e) {
                return false;
            }
        });
        ExifInterface exif = new ExifInterface(photo.getPath());
        assertNull(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
        assertNull(exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
    }

    @Test
    public void captureSavesPhotoAndShowsThumbnail() throws Exception {
        fragment.captureButton.performClick();
        // The re-enabled capture button is also awaited, because it marks the end of the capture,
        // not just the file's appearance.
        await(() -> photos().length == 1 && fragment.captureButton.isEnabled());
        ImageView thumbnail = (ImageView) fragment.rootView.findViewById(R.id.last_taken_photo_image);
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
        assertEquals(photos()[0].getPath(), fragment.lastPhotoPath);
        // The renderer's output bitmap is 1600 pixels wide; the rotation test below expects it as
        // the photo's height when the device is turned.
        assertEquals(1600, fragment.renderer.outputBitmap.getWidth());
        // The saved path was handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photos()[0].getPath()));
        thumbnail.performClick();
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewPagerActivity.class.getName(), pager.getComponent().getClassName());
        // The pager receives the same path through the "imageFilePath" extra.
        assertEquals(photos()[0].getPath(), pager.getStringExtra("imageFilePath"));
    }

    private TextView counter() {
        return (TextView) fragment.counterView.findViewById(R.id.counter_value);
    }

    @Test
    public void timerCountsDownThenTakesOnePhoto() throws Exception {
        fragment.rootView.findViewById(R.id.timer_mode_btn).performClick();
        fragment.captureButton.performClick();
        // Idling runs only work that is already due, so the counter shows "2" before any photo
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", counter().getText().toString());
        assertEquals(0, photos().length);
        await(() -> photos().length == 1);
        // Five more seconds of looper time with no new file shows that the timer fires only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, photos().length);
    }

    @Test
    public void cancelledTimerTakesNoPhotoAndNormalCaptureFollows() throws Exception {
        fragment.rootView.findViewById(R.id.timer_mode_btn).performClick();
        fragment.captureButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second press during the countdown cancels it. The five seconds that follow prove no
        // delayed capture survives, and the mode falls back to NORMAL.
        fragment.captureButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, photos().length);
        assertEquals(CameraShutter.ShutterMode.NORMAL, CameraShutter.getMode());
        fragment.captureButton.performClick();
        // After the cancel, a normal press still produces exactly one photo.
        await(() -> photos().length == 1 && fragment.captureButton.isEnabled());
    }

    @Test
    public void timeLapseTakesPhotosUntilPressedAgain() throws Exception {
        fragment.rootView.findViewById(R.id.timelapse_mode_btn).performClick();
        fragment.captureButton.performClick();
        // Three photos prove that shots keep repeating until the second press.
        await(() -> photos().length >= 3);
        fragment.captureButton.performClick();
        // One second lets any shot already in flight finish before the count is taken; the next
        // five seconds must add nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int taken = photos().length;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(taken, photos().length);
        assertEquals(CameraShutter.ShutterMode.NORMAL, CameraShutter.getMode());
    }

    @Test
    public void burstTakesItsCount() throws Exception {
        fragment.rootView.findViewById(R.id.burst_mode_btn).performClick();
        // Two taps select the burst setting under which five photos are expected; the front-camera
        // test below taps once and expects two.
        fragment.rootView.findViewById(R.id.burst_mode_btn).performClick();
        fragment.captureButton.performClick();
        // The counter becomes INVISIBLE when the burst is over, so both conditions mark its end.
        await(() -> photos().length == 5 && fragment.counterView.getVisibility() == View.INVISIBLE);
        assertOwnExif(photos()[0]);
    }

    @Test
    public void frontCameraBurstPhotosKeepTheirOwnExif() throws Exception {
        fragment.switchCamButton.performClick();
        // The switch is done once the session runs on "1" and the button is enabled again.
        await(() -> "1".equals(CameraHost.sessionCamera) && fragment.switchCamButton.isEnabled());
        fragment.rootView.findViewById(R.id.burst_mode_btn).performClick();
        fragment.captureButton.performClick();
        await(() -> photos().length == 2);
        assertOwnExif(photos()[1]);
    }

    @Test
    public void saveEndingAfterScreenClosedKeepsThePhoto() throws Exception {
        List<Runnable> saves = new CopyOnWriteArrayList<>();
        // Each save task is collected instead of run, so saving is held until after the screen is
        // destroyed. The copy-on-write list tolerates adds from another thread while the test
        // thread reads it.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        fragment.captureButton.performClick();
        await(() -> !saves.isEmpty());
        screen.pause().stop().destroy();
        // The held saves run only after destroy; idling then delivers their results to the
        // destroyed screen, and the photo must still be on disk.
        saves.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, photos().length);
    }

    @Test
    public void flashModeReachesStillRequest() throws Exception {
        fragment.rootView.findViewById(R.id.btnFlashLightAuto).performClick();
        fragment.captureButton.performClick();
        await(() -> CameraHost.pictureRequest != null);
        // With auto flash chosen, the still request carries FLASH_MODE_SINGLE.
        assertEquals(Integer.valueOf(CaptureRequest.FLASH_MODE_SINGLE), CameraHost.pictureRequest.get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void switchOpensFrontCamera() throws Exception {
        fragment.switchCamButton.performClick();
        await(() -> "1".equals(CameraHost.sessionCamera) && fragment.switchCamButton.isEnabled());
        assertTrue(fragment.camera.isFrontCamera());
        // The flash control is hidden once the front camera is active.
        assertEquals(View.GONE, fragment.rootView.findViewById(R.id.flipperFlash).getVisibility());
    }

    @Test
    public void soundSettingMutesShutter() throws Exception {
        fragment.captureButton.performClick();
        await(() -> photos().length == 1 && fragment.captureButton.isEnabled());
        // The first capture plays one shutter click.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        ListView settings = (ListView) fragment.rootView.findViewById(R.id.settingsContainer);
        // The first settings row is clicked; the test expects this to turn the shutter sound off,
        // so the count stays at 1 after the second photo.
        settings.performItemClick(settings.getAdapter().getView(0, null, settings), 0, 0);
        fragment.captureButton.performClick();
        await(() -> photos().length == 2 && fragment.captureButton.isEnabled());
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void controlsAndPhotoTurnWithDevice() throws Exception {
        // A 90° device turn.
        CameraHost.turn(activity, 90);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90, fragment.rotationDegrees);
        // The controls are counter-rotated: 360 − 90 = 270.
        assertEquals(270f, fragment.captureButton.getRotation(), 0f);
        assertEquals(270f, fragment.rootView.findViewById(R.id.last_taken_photo_image).getRotation(), 0f);
        fragment.captureButton.performClick();
        await(() -> photos().length == 1 && fragment.captureButton.isEnabled());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos()[0].getPath(), size);
        // The turned photo comes out as 1200 × 1600, portrait, against the 1600-wide output of an
        // unturned capture.
        assertEquals(1200, size.outWidth);
        assertEquals(1600, size.outHeight);
    }
}
