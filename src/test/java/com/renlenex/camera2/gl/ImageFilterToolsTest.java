/*
 * Runs ImageFilterTools under Robolectric with the application context and checks it from outside.
 * Each label from getEffectItems is fed back into createFilter and matched, in list order, against
 * an expected simple class name. FilterBinding results are read from the newest entry in a
 * filter's pendingUniforms. A null second argument is passed to createFilter in every call.
 */
package com.renlenex.camera2.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.renlenex.camera2.filterToolHelpers.ImageFilterTools;
import com.renlenex.commonsui.view.EffectItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The effect list through createFilter, and seek-bar values through FilterBinding to the queued uniforms. */
@RunWith(RobolectricTestRunner.class)
public class ImageFilterToolsTest {
    /**
     * One application context, shared by every createFilter call in both tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads entry [1] of the last queued uniform, so it only sees the most recent apply. An empty
     * pendingUniforms would make get(-1) throw IndexOutOfBoundsException.
     */
    private static float lastFloat(GlFilter filter) {
        return filter.pendingUniforms.get(filter.pendingUniforms.size() - 1)[1].floatValue();
    }

    @Test
    public void everyEffectLabelYieldsItsFilter() {
        // Twenty simple names, in the same order as getEffectItems. Only simple names are
        // compared, so the package of each filter is not checked.
        List<String> expected = Arrays.asList("PassThroughFilter", "HueSelectiveFilter", "EdgeFadeFilter",
                "ConvolutionFilter", "BrightnessContrastFilter", "HueSaturationFilter", "SwirlFilter", "MirrorFilter",
                "HslAdjustFilter", "PencilSketchFilter2", "TexturedSketchFilter", "PencilSketchFilter", "SketchFilter",
                "EdgePosterizeFilter", "SketchFilter3", "SketchFilter2", "LeftRightBlendFilter",
                "RedCyanAnaglyphFilter", "VignetteFilter", "MaskBlendFilter");
        List<EffectItem> items = ImageFilterTools.getEffectItems();
        // The size check comes first, so an item added or removed fails here rather than as a
        // confusing name mismatch at some index.
        assertEquals(expected.size(), items.size());
        for (int i = 0; i < items.size(); i++) {
            GlFilter filter = ImageFilterTools.createFilter(context, null, items.get(i).name);
            // The item's label is the failure message, which names the effect whose filter
            // differs.
            assertEquals(items.get(i).name, expected.get(i), filter.getClass().getSimpleName());
        }
        // the textured effects got their texture bitmaps
        BitmapGlFilter gouache = (BitmapGlFilter) ImageFilterTools.createFilter(context, null, "Gouache");
        // A positive width shows that a bitmap was really decoded, not just referenced.
        assertTrue(gouache.bitmap.getWidth() > 0);
        try {
            ImageFilterTools.createFilter(context, null, "Unknown");
            fail();
        } catch (IllegalStateException expectedException) {
            // The test expects isApplyingFilter to still report true after the failed createFilter
            // call.
            assertTrue(ImageFilterTools.isApplyingFilter());
        }
    }

    @Test
    public void seekBarValuesReachTheUniforms() {
        GlFilter swirl = ImageFilterTools.createFilter(context, null, "Swirl");
        // The second argument names the bar that moved; for Swirl, SeekBar2 is the one that sets
        // the angle checked below (π/4 ≈ 0.785).
        new ImageFilterTools.FilterBinding(swirl).apply(75, "SeekBar2");
        // 75 -> 90 degrees -> sent as half the angle in radians
        assertEquals(Math.PI / 4, lastFloat(swirl), 1e-6);

        GlFilter lomo = ImageFilterTools.createFilter(context, null, "Lomo");
        new ImageFilterTools.FilterBinding(lomo).apply(45, "SeekBar1");
        // 45 arrives as 0.45, the progress divided by 100.
        assertEquals(0.45f, lastFloat(lomo), 1e-6);

        GlFilter splash = ImageFilterTools.createFilter(context, null, "Color Splash");
        // One binding is reused, so both bars act on the same filter and the same selected hue of
        // 240.
        ImageFilterTools.FilterBinding binding = new ImageFilterTools.FilterBinding(splash);
        binding.apply(25, "SeekBar1");
        // the band's lower edge: selected hue 240 minus 25% of 360
        assertEquals(150f, lastFloat(splash), 1e-6);
        binding.apply(50, "SeekBar2");
        // 60 equals 240 + 50% of 360 = 420, less 360.
        assertEquals(60f, lastFloat(splash), 1e-6);
    }
}
