/*
 * Exercises CameraRenderer with null GL arguments at a 64 by 48 surface. Filter changes go through
 * the renderer's pendingTasks queue and take effect on the next onDrawFrame. Through that path the
 * tests check filter setup, frame capture, filter replacement and the colour-splash hue pick from
 * a tap.
 */
package com.renlenex.camera2.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import garteto.shader.HueSelectiveFilter;
import garteto.shader.MaskBlendFilter;
import garteto.shader.PassThroughFilter;

/** The renderer driven as the GL host drives it: surface created, sized, then frames drawn. */
@RunWith(RobolectricTestRunner.class)
public class CameraRendererTest {
    private CameraRenderer renderer;

    @Before
    public void setUp() {
        renderer = new CameraRenderer(RuntimeEnvironment.getApplication(), null);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 64, 48);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void select(final GlFilter filter) {
        // The task is added while holding the list's monitor, and the single draw that follows
        // runs it, so the filter swap happens inside onDrawFrame.
        synchronized (renderer.pendingTasks) {
            renderer.pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    renderer.filter = filter;
                }
            });
        }
        renderer.onDrawFrame(null);
    }

    private static java.util.List<Number[]> queued(GlFilter filter) {
        // Returns the filter's own list, so its size and entries reflect the uniform writes queued
        // up to this call.
        return filter.pendingUniforms;
    }

    @Test
    public void newFilterIsInitialisedAndDrawnThenReplaced() {
        assertNotNull(renderer.surfaceTexture);
        assertTrue(renderer.surfaceAvailable);
        MaskBlendFilter ghost = new MaskBlendFilter();
        ghost.captureRequested = true;
        select(ghost);

        assertTrue(renderer.pendingTasks.isEmpty());
        // One frame after selection the queue is empty, and the filter has a program and the
        // surface width.
        assertTrue(ghost.oesProgram > 0);
        assertEquals(64, ghost.width);
        // init's uniform writes were sent by the draw; onPostDraw then captured the view-sized frame
        assertNotNull(ghost.outputBitmap);
        assertEquals(64, ghost.outputBitmap.getWidth());
        assertEquals(48, ghost.outputBitmap.getHeight());
        assertFalse(ghost.captureRequested);

        PassThroughFilter none = new PassThroughFilter();
        select(none);
        // The replacement gets a higher program id than the old filter, so it was set up on its
        // own draw.
        assertTrue(none.oesProgram > ghost.oesProgram);
        assertSame(none, renderer.filter);
    }

    @Test
    public void tapPicksColourSplashHueAndSliderRangeSurvivesFrames() {
        HueSelectiveFilter splash = new HueSelectiveFilter();
        com.renlenex.camera2.view.ColorSplashForegroundView.setColorSplash(splash);
        select(splash);
        renderer.setOnScreenTappedListener(new CameraRenderer.ScreenTapHandler(new Fragment()));
        // An ACTION_UP at (10, 20) with a tap handler attached must mark a hue pick as pending on
        // the splash filter.
        renderer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0));
        assertTrue(splash.pickPending);

        splash.setLowerHueRange(50f);
        renderer.onDrawFrame(null);
        assertFalse(splash.pickPending);
        // the picked pixel reads back black (hue 360); onPostDraw re-sends max then min from the stored ranges
        int n = queued(splash).size();
        // n - 2 and n - 1 are the last two queued writes, so only what onPostDraw sent at the end
        // of that frame is checked.
        assertEquals(30f, queued(splash).get(n - 2)[1]);
        assertEquals(310f, queued(splash).get(n - 1)[1]);
        assertSame(splash, renderer.filter);
    }
}
