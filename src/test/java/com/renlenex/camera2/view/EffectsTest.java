/*
 * Exercises the effect, Ghost, Color Splash and mask panels end to end through CameraFragment's
 * views, with CameraHost providing the GLSurfaceView and preview. Host.server is started once per
 * class for the mask download. Tests tap buttons or RecyclerView rows, then call drawn() to render
 * a frame and inspect the renderer's current filter. Private filter fields are read by reflection
 * up the class hierarchy.
 */
package com.renlenex.camera2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.palabs.camera.R;
import com.renlenex.camera2.activity.CameraActivity;
import com.renlenex.camera2.filterToolHelpers.ImageFilterTools;
import com.renlenex.camera2.gl.GlFilter;
import com.renlenex.camera2.masks.Mask;
import com.socialin.android.photo.imgop.ImageOpCommon;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import garteto.shader.HueSelectiveFilter;
import garteto.shader.MaskBlendFilter;
import garteto.shader.MaskBlendFilter2;
import garteto.shader.SketchFilter2;
import standin.CameraHost;
import standin.Host;

/** Effects, Ghost, Color splash and masks, driven through the camera screen's views. */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    private ActivityController<CameraActivity> screen;
    private CameraFragment fragment;
    private GLSurfaceView surface;

    @BeforeClass
    public static void standInServer() {
        // Called once before any test; the mask test downloads its mask from this server.
        Host.server();
    }

    @Before
    public void openScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraHost.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(CameraActivity.class).setup();
        fragment = (CameraFragment) screen.get().getFragmentManager().findFragmentById(R.id.container);
        // The returned surface is kept for drawing frames and dispatching touches.
        surface = CameraHost.runSurface(screen.get());
        assertNotNull(CameraHost.awaitPreview(5000));
    }

    private View view(int id) {
        return fragment.rootView.findViewById(id);
    }

    private void tap(int id) {
        view(id).performClick();
        // Idling lets work posted by the click run before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapRow(int listId, int position) {
        RecyclerView list = (RecyclerView) view(listId);
        // Under Robolectric the list has no laid-out holders until it is measured and laid out at
        // an exact 480 × 800. Without that, findViewHolderForAdapterPosition returns null for the
        // target row.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickEffect(String name) {
        tap(R.id.custom_effects);
        // An unmatched name taps nothing; a name listed twice would be tapped twice.
        for (int i = 0; i < ImageFilterTools.getEffectItems().size(); i++) {
            if (ImageFilterTools.getEffectItems().get(i).name.equals(name)) {
                tapRow(R.id.glEffectsPanel, i);
            }
        }
    }

    /** The renderer's filter after it has drawn a frame. */
    private GlFilter drawn() {
        CameraHost.drawFrame(surface);
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.renderer.filter;
    }

    /**
     * Starts at the runtime class and walks up to superclasses. Once Object, whose superclass is
     * null, has been searched, the NoSuchFieldException is rethrown.
     */
    private static Object get(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private static float number(Object owner, String name) throws Exception {
        // Any numeric field type is widened to float; a field that is not a Number throws
        // ClassCastException.
        return ((Number) get(owner, name)).floatValue();
    }

    /**
     * Unlike CaptureTest's await, this one only runs due main-looper work and never advances the
     * clock, for up to 10 s of real time.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    public void pickedEffectAndMovedBarReachTheRenderersFilter() throws Exception {
        pickEffect("Gouache");
        GlFilter filter = drawn();
        assertTrue(filter instanceof SketchFilter2);
        // the bar's shown value reached the new filter (its own default is 35)
        assertEquals(50f, number(filter, "contrast"), 0f);
        ((SeekBar) view(R.id.SeekBar4)).setProgress(80);
        // setProgress calls the bar's listener straight away, and fade takes the progress
        // unscaled: 80 → 80.
        assertEquals(80f, number(filter, "fade"), 0f);
    }

    @Test
    public void secondClickOnARowNotYetReboundIsIgnored() throws Exception {
        tap(R.id.custom_effects);
        RecyclerView list = (RecyclerView) view(R.id.glEffectsPanel);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        // the first click rebinds the list; the second comes before the next layout
        row.performClick();
        row.performClick();
        // Position 1 is the second effect, which ImageFilterToolsTest maps to HueSelectiveFilter.
        assertTrue(drawn() instanceof HueSelectiveFilter);
    }

    @Test
    public void effectAndPreviewSurvivePauseAndResume() throws Exception {
        pickEffect("Gouache");
        // Two pause/resume cycles check that a resume following an earlier resume also restores
        // both the preview and the effect.
        for (int i = 0; i < 2; i++) {
            // Cleared each round, so the request checked after resume comes from that resume.
            CameraHost.repeatingRequest = null;
            screen.pause().resume();
            assertNotNull(CameraHost.awaitPreview(5000));
            assertTrue(drawn() instanceof SketchFilter2);
        }
        tap(R.id.capture);
        final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera16");
        // Capture still saves exactly one photo while the effect is active.
        await(() -> folder.listFiles() != null && folder.listFiles().length == 1);
    }

    @Test
    public void ghostCaptureAndDoneWriteABlendedPhoto() throws Exception {
        pickEffect("Ghost");
        MaskBlendFilter ghost = (MaskBlendFilter) drawn();
        tap(R.id.capture);
        // The capture tap only flags the request; the next frame produces outputBitmap.
        assertTrue(ghost.captureRequested);
        drawn();
        assertNotNull(ghost.outputBitmap);
        tap(R.id.modeOverlay);
        // The overlay mode button sets blendMode to 2.
        assertEquals(2f, number(ghost, "blendMode"), 0f);
        tap(R.id.doneBtn);
        final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera16");
        await(() -> folder.listFiles() != null && folder.listFiles().length == 1 && folder.listFiles()[0].length() > 0);
        // Writing the blended photo leaves outputBitmap unrecycled.
        assertTrue(!ghost.outputBitmap.isRecycled());
        tap(R.id.resetBtn);
        // Reset hides the effect's parameters panel.
        assertEquals(View.GONE, view(R.id.parameters).getVisibility());
    }

    @Test
    public void tapPicksTheColourSplashHueAndBarsMoveTheRange() throws Exception {
        pickEffect("Color Splash");
        HueSelectiveFilter splash = (HueSelectiveFilter) drawn();
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A down and up at the same point (10, 10) form a tap; the next frame lets the renderer
        // read that pixel.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        drawn();
        // the read pixel (all zero under the GL fakes) gives the hue
        assertEquals(ImageOpCommon.RGBTOHCL(0, 0, 0), number(splash, "selectedHue"), 1e-3);
        // Mode 1 is set once a hue has been picked.
        assertEquals(1f, number(splash, "mode"), 0f);
        Drawable swatch = ((ImageView) view(R.id.selected_color_image)).getDrawable();
        // The swatch is tinted with the filter's selectedColor using SRC_ATOP.
        assertEquals(new PorterDuffColorFilter((Integer) get(splash, "selectedColor"), PorterDuff.Mode.SRC_ATOP), swatch.getColorFilter());
        ((SeekBar) view(R.id.min_delta_hue_seekbar)).setProgress(50);
        // 50% of the 360° circle is 180, taken from the selected hue for the lower edge.
        assertEquals(180f, number(splash, "lowerHueRange"), 0f);
    }

    @Test
    public void maskDownloadedFromServerIsStoredAppliedAndRestoredOnResume() throws Exception {
        tap(R.id.camera_masks);
        tapRow(R.id.glMaskPanel, 0);
        final MaskBlendFilter2 filter = (MaskBlendFilter2) drawn();
        final Mask mask = filter.mask;
        // The mask's bitmap loads asynchronously after the download, so it is polled for.
        await(() -> mask.bitmap != null);
        // A non-empty file shows the download was stored on disk.
        assertTrue(mask.file.length() > 0);
        Bitmap applied = (Bitmap) get(filter, "bitmap");
        // the stand-in draws each mask in one colour taken from its category and name
        int colour = 0xFF000000 | ((mask.category.name + "/" + mask.name).hashCode() & 0xFFFFFF);
        assertEquals(colour, applied.getPixel(0, 0));
        // picking it again toggles its fade control
        tapRow(R.id.glMaskPanel, 0);
        assertEquals(View.VISIBLE, view(R.id.parameters_mask).getVisibility());

        screen.pause().resume();
        GlFilter restored = drawn();
        // After resume the renderer holds a new MaskBlendFilter2, and its pixel shows the same
        // mask was reloaded from storage.
        assertTrue(restored instanceof MaskBlendFilter2 && restored != filter);
        assertEquals(colour, ((Bitmap) get(restored, "bitmap")).getPixel(0, 0));
    }
}
