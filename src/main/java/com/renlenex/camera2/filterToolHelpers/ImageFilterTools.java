/*
 * Turns effect names into configured OpenGL filter objects for the camera preview, and maps 0..100
 * slider values onto each filter's own parameters. A caller passes an effect name to createFilter
 * and gets back a GlFilter. It then wraps that filter in a FilterBinding and forwards each slider
 * change as apply(rawValue, seekBarTag), which the binder chosen for that filter type turns into
 * setter calls. Static state is shared across all calls: the applying-filter flag, the camera
 * controller, the current mask filter and the UI callback. setCameraController must be called
 * before createFilter is asked for "Mask" with a non-null mask, because that path reads the
 * preview size.
 */
package com.renlenex.camera2.filterToolHelpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.palabs.camera.R;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.camera2.analytics.CameraEvent;
import com.renlenex.camera2.api.ICamera;
import com.renlenex.camera2.gl.GlFilter;
import com.renlenex.camera2.gl.BitmapGlFilter;
import com.renlenex.camera2.masks.Mask;
import com.renlenex.camera2.masks.MaskDownloadTarget;
import com.renlenex.camera2.view.CameraFragment;
import com.renlenex.camera2.view.ColorSplashForegroundView;
import com.renlenex.commonsui.view.EffectItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import garteto.shader.BrightnessContrastFilter;
import garteto.shader.ConvolutionFilter;
import effects.shader.ContrastFilter;
import garteto.shader.EdgeFadeFilter;
import garteto.shader.EdgePosterizeFilter;
import effects.shader.ExposureFilter;
import effects.shader.HueFilter2;
import garteto.shader.HueSaturationFilter;
import garteto.shader.HueSelectiveFilter;
import garteto.shader.HslAdjustFilter;
import garteto.shader.LeftRightBlendFilter;
import garteto.shader.MaskBlendFilter;
import garteto.shader.MaskBlendFilter2;
import garteto.shader.MirrorFilter;
import garteto.shader.PassThroughFilter;
import garteto.shader.PencilSketchFilter;
import garteto.shader.PencilSketchFilter2;
import garteto.shader.RedCyanAnaglyphFilter;
import effects.shader.SaturationFilter;
import effects.shader.SharpenFilter;
import garteto.shader.SketchFilter;
import garteto.shader.SketchFilter2;
import garteto.shader.SketchFilter3;
import garteto.shader.SwirlFilter;
import garteto.shader.TexturedSketchFilter;
import garteto.shader.VignetteFilter;

public final class ImageFilterTools {
    /**
     * Set by every createFilter call and cleared only when "None" is chosen, so it stays true
     * while any other effect is active.
     */
    private static boolean applyingFilter = false;
    /**
     * Read only on the "Mask" path to get the preview size; a null controller there throws before
     * any mask loading starts.
     */
    private static ICamera cameraController;
    /**
     * Public and shared: each "Mask" request replaces it with a new instance, so earlier holders
     * keep the old filter while this field points to the newest.
     */
    public static BitmapGlFilter maskFilter;
    /**
     * May stay null; createFilter checks it before hiding or showing the mode settings panel.
     */
    private static FilterCallback callback;

    /**
     * Every label in this list matches one of createFilter's case names, so a label can be passed
     * straight back as the filter type. Double-brace initialisation makes this an anonymous
     * ArrayList subclass filled once when the class loads.
     */
    private static final List<EffectItem> effectItems = new ArrayList<EffectItem>() {{
        add(new EffectItem(R.drawable.effect_none, "None"));
        add(new EffectItem(R.drawable.effect_color_splash, "Color Splash"));
        add(new EffectItem(R.drawable.effect_grafit, "Graphite"));
        add(new EffectItem(R.drawable.effect_sharp, "Sharpen"));
        add(new EffectItem(R.drawable.effect_light_cross, "LightCross"));
        add(new EffectItem(R.drawable.effect_hue, "Hue"));
        add(new EffectItem(R.drawable.effect_swirl, "Swirl"));
        add(new EffectItem(R.drawable.effect_mirrors, "Mirror"));
        add(new EffectItem(R.drawable.effect_poster, "Poster"));
        add(new EffectItem(R.drawable.effect_sketcher, "Sketcher"));
        add(new EffectItem(R.drawable.effect_pastel, "Pastel"));
        add(new EffectItem(R.drawable.effect_comic, "Comic"));
        add(new EffectItem(R.drawable.effect_contours, "Contour"));
        add(new EffectItem(R.drawable.effect_neon, "Neon"));
        add(new EffectItem(R.drawable.effect_water_color, "WaterColor"));
        add(new EffectItem(R.drawable.effect_gouache, "Gouache"));
        add(new EffectItem(R.drawable.effect_holga_art1, "Holga1"));
        add(new EffectItem(R.drawable.effect_holga_art2, "Holga2"));
        add(new EffectItem(R.drawable.effect_lomo, "Lomo"));
        add(new EffectItem(R.drawable.effect_ghost, "Ghost"));
    }};

    public enum FilterType {NONE, CONTRAST, SHARPEN, POSTERIZE, SATURATION, HUE,
        COLORSPLASH, MIRROR, COMIC, CONTOUR, CONVOLUTION, GHOST, GOUACHE,
        GRAPHITE, LOMO, HUE2, NEON, SWIRL, WATERCOLOR, LIGHTCROSS, POSTER,
        HOLGAART1, HOLGAART2, PASTEL, SKETCHER, MASKFILTER2, UNSHARPEN, MASK
    }

    /**
     * True from the first non-"None" createFilter call until "None" is chosen, including after a
     * call with an unknown name that threw.
     */
    public static boolean isApplyingFilter() {
        return applyingFilter;
    }

    public static void setCameraController(ICamera cameraController) {
        ImageFilterTools.cameraController = cameraController;
    }

    /**
     * Builds a new filter on every call and keeps no cache. The name is matched case-sensitively,
     * and an unknown name ends in IllegalStateException only after the analytics event, the flag
     * and the panel hiding have already run.
     */
    public static GlFilter createFilter(final Context context, Mask mask, final String filterType) {
        // Logged before the name is checked, so unknown names are recorded too.
        PAanalytics.logEvent(context, new CameraEvent(filterType));
        // Set before the switch so that each branch except "None" leaves the flag true and the
        // mode settings hidden.
        applyingFilter = true;
        if(callback != null){
            callback.hideModeSettings();
        }

        switch (filterType) {
            // The only branch that undoes the flag and panel changes made above, because the
            // pass-through filter leaves the image as it is.
            case "None":
                applyingFilter = false;
                if(callback != null){
                    callback.showModeSettings();
                }
                return new PassThroughFilter();
            case "Contrast":
                return new ContrastFilter();
            case "Saturation":
                return new SaturationFilter();
            case "Hue":
                return new HueSaturationFilter();
            case "Swirl":
                return new SwirlFilter();
            case "Poster":
                return new HslAdjustFilter();
            // "Sharpen2" and "Sharpen" are different names: "Sharpen" (the name the effect list
            // uses) builds a ConvolutionFilter below, while this one builds SharpenFilter.
            case "Sharpen2":
                return new SharpenFilter();
            case "LightCross":
                return new BrightnessContrastFilter();
            case "Mirror":
                return new MirrorFilter();
            case "Comic":
                return new PencilSketchFilter();
            case "Lomo":
                return new VignetteFilter();
            case "Neon":
                return new EdgePosterizeFilter();
            case "Hue2":
                return new HueFilter2();
            case "Graphite":
                return new EdgeFadeFilter();
            case "Contour":
                return new SketchFilter();
            case "WaterColor":
                return new SketchFilter3();
            case "Sharpen":
                return new ConvolutionFilter();
            case "Holga1":
                // Resource id 0 makes createBitmapFilter skip setting a bitmap but still call
                // loadTexture; "Ghost" below works the same way.
                return createBitmapFilter(context,LeftRightBlendFilter.class, 0);
            case "Holga2":
                return new RedCyanAnaglyphFilter();
            case "Ghost":
                return createBitmapFilter(context, MaskBlendFilter.class, 0);
            case "Pastel":
                // Pastel and Sketcher share one texture drawable but pair it with different shader
                // classes.
                return createBitmapFilter(context, TexturedSketchFilter.class, R.drawable.texture_3_2048);
            case "Sketcher":
                return createBitmapFilter(context, PencilSketchFilter2.class, R.drawable.texture_3_2048);
            case "Color Splash":
                // The same instance is handed to the foreground view and returned to the pipeline,
                // so changes the view makes to this filter reach the rendered preview.
                HueSelectiveFilter hueSelectiveFilter = new HueSelectiveFilter();
                ColorSplashForegroundView.setColorSplash(hueSelectiveFilter);
                return hueSelectiveFilter;
            case "Gouache":
                return createBitmapFilter(context, SketchFilter2.class, R.drawable.texture_2_2048);
            case "Mask": {
                // The cast requires the context to be an Activity; any other Context throws
                // ClassCastException here.
                Activity activity = (Activity) context;
                try {
                    // A new mask filter is created on every "Mask" call and published through the
                    // static field before any bitmap is attached.
                    maskFilter = MaskBlendFilter2.class.newInstance();
                    if (mask == null) {
                        // No mask given: use the last selected mask file
                        Bitmap bitmap = BitmapFactory.decodeFile(activity.getPreferences(0)
                                .getString("SELECTEDMASK", ""));
                        // The decoded bitmap goes onto the filter and the texture is loaded right
                        // away; the preview-size and download logic below is skipped for this
                        // case.
                        maskFilter.setBitmap(bitmap);
                        maskFilter.loadTexture();
                        return maskFilter;
                    }
                    ((MaskBlendFilter2) maskFilter).mask = mask;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                // A null preview size yields 0 for both sides, which makes the landscape test
                // below false.
                Point previewSize = cameraController.getPreviewSize();
                final int w = previewSize != null ? previewSize.x : 0;
                final int h = previewSize != null ? previewSize.y : 0;

                // One callback object serves all three outcomes below (bitmap already in memory,
                // file on disk, or download), so each one finishes the mask in the same way.
                Mask.LoadCallback loadCallback = new Mask.LoadCallback(context, activity);

                // A bitmap that is still in memory and not recycled is reused without touching
                // disk or network.
                if (mask.bitmap != null && !mask.bitmap.isRecycled()) {
                    loadCallback.onMaskLoaded(mask);
                } else if (mask.resourceType != Mask.ResourceType.RESOURCE) {
                    // Orientation comes from the preview size: 1920x1080 gives landscape true,
                    // 1080x1920 gives false, and a 0x0 size from a null preview gives false.
                    mask.landscape = w > h;
                    // The file path is worked out only once per Mask object; after that, the
                    // stored file is reused on later calls.
                    if (mask.file == null) {
                        String maskDir = mask.getFolderPath();
                        File maskDirFile = new File(maskDir);
                        // The folder is created ahead of time so that the file name resolved below
                        // points into an existing directory.
                        if (!maskDirFile.exists()) {
                            maskDirFile.mkdirs();
                        }
                        mask.file = new File(maskDir, mask.getFileName());
                    }
                    // A cached file on disk is decoded on this thread and passed to the callback
                    // at once, with no network access.
                    if (mask.file.exists()) {
                        if (mask.file != null && mask.file.exists()) {
                            mask.bitmap = BitmapFactory.decodeFile(mask.file.getAbsolutePath());
                            loadCallback.onMaskLoaded(mask);
                        } else {
                            loadCallback.onMaskLoaded(null);
                        }
                    } else {
                        // The download address is built from the "camera.server.masks" system
                        // property (falling back to the built-in default), followed by the mask's
                        // category name, the size folder and the file name, joined by slashes.
                        String maskDownloadUrl = System.getProperty("camera.server.masks", "http://static.camera-cdn.example/masks_ver2/") + mask.category.name + "/" + Mask.getSizeFolder() + "/" + mask.getFileName();
                        Log.e("TEST", "maskDownloadUrl " + maskDownloadUrl);
                        // Glide loads the bitmap asynchronously; MaskDownloadTarget receives it
                        // later along with the mask and the shared callback.
                        Glide.with(context).asBitmap().load(maskDownloadUrl).into(new MaskDownloadTarget(mask, loadCallback));
                    }
                }
                // Returned straight away, even while a download is still running; the mask bitmap
                // arrives later through the callback.
                return maskFilter;
            }
        }
        // Reached only when no case matched, because every case returns.
        throw new IllegalStateException("No filter of that type!");
    }

    /**
     * Returns the shared list itself, not a copy, so changes a caller makes show up in all later
     * calls.
     */
    public static java.util.List<EffectItem> getEffectItems() {
        return effectItems;
    }

    /**
     * Creates the shader class by reflection, so the class needs an accessible no-argument
     * constructor. Any failure, including failures while decoding or loading the texture, makes
     * this return null instead of throwing.
     */
    private static GlFilter createBitmapFilter(Context context, Class<? extends BitmapGlFilter> filterClass, int resourceId) {
        BitmapGlFilter filter = null;
        try {
            filter = filterClass.newInstance();
            if (resourceId != 0) {
                // The drawable is decoded at its resource density and attached before loadTexture,
                // so the texture load can use it.
                filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId));
            }
            // Called even when no bitmap was set (resource id 0), for filters that build their
            // texture some other way.
            filter.loadTexture();
        } catch (Exception e) {
            e.printStackTrace();
            // Discards a filter that was created but failed partway, so callers never get a
            // half-initialised one.
            filter = null;
        }
        return filter;
    }

    public static void setCallback(FilterCallback callback) {
        ImageFilterTools.callback = callback;
    }

    /**
     * Chooses one binder for a filter when it is created, then routes every slider event to that
     * binder. Filters with no binder, such as the pass-through or HueFilter2, accept apply calls
     * and ignore them.
     */
    public final static class FilterBinding {
        private final FilterBinder<? extends GlFilter> binder;

        public FilterBinding(GlFilter filter) {
            // The first matching instanceof branch wins, so a filter class that extends an
            // earlier-listed one would get the earlier binder; keep this order in mind when adding
            // types.
            if (filter instanceof SwirlFilter) {
                binder = new SwirlBinder();
            } else if (filter instanceof HslAdjustFilter) {
                binder = new HslAdjustBinder();
            } else if (filter instanceof PencilSketchFilter) {
                binder = new PencilSketchBinder();
            } else if (filter instanceof EdgePosterizeFilter) {
                binder = new EdgePosterizeBinder();
            } else if (filter instanceof SketchFilter) {
                binder = new SketchFilterBinder();
            } else if (filter instanceof SketchFilter3) {
                binder = new SketchFilter3Binder();
            } else if (filter instanceof ExposureFilter) {
                binder = new ExposureBinder();
            } else if (filter instanceof MirrorFilter) {
                binder = new MirrorBinder();
            } else if (filter instanceof BrightnessContrastFilter) {
                binder = new BrightnessContrastBinder();
            } else if (filter instanceof SharpenFilter) {
                binder = new SharpenBinder();
            } else if (filter instanceof EdgeFadeFilter) {
                binder = new EdgeFadeBinder();
            } else if (filter instanceof HueSaturationFilter) {
                binder = new HueSaturationBinder();
            } else if (filter instanceof VignetteFilter) {
                binder = new VignetteBinder();
            } else if (filter instanceof ContrastFilter) {
                binder = new ContrastBinder();
            } else if (filter instanceof SaturationFilter) {
                binder = new SaturationBinder();
            } else if (filter instanceof ConvolutionFilter) {
                binder = new ConvolutionBinder();
            } else if (filter instanceof LeftRightBlendFilter) {
                binder = new LeftRightBlendBinder();
            } else if (filter instanceof RedCyanAnaglyphFilter) {
                binder = new RedCyanBinder();
            } else if (filter instanceof MaskBlendFilter) {
                binder = new MaskBlendBinder();
            } else if (filter instanceof TexturedSketchFilter) {
                binder = new TexturedSketchBinder();
            } else if (filter instanceof PencilSketchFilter2) {
                binder = new PencilSketch2Binder();
            } else if (filter instanceof MaskBlendFilter2) {
                binder = new MaskBlend2Binder();
            } else if (filter instanceof HueSelectiveFilter) {
                binder = new HueSelectiveBinder();
            } else if (filter instanceof SketchFilter2) {
                binder = new SketchFilter2Binder();
            } else {
                // A null filter also ends up here, because instanceof is false for null.
                binder = null;
            }
            // The raw cast is needed because the field's wildcard type does not allow assigning a
            // GlFilter; the binder's filter field is set only here, right after the binder is
            // built.
            if (binder != null) {
                ((FilterBinder) binder).filter = filter;
            }
        }

        /**
         * Slider values are passed on as they are; the binders do not clamp them, so values
         * outside 0..100 map past the ends of each range.
         */
        public final void apply(int rawValue, String seekBarTag) {
            if (binder != null) {
                binder.apply(rawValue, seekBarTag);
            }
        }

        /**
         * Four sliders each map 0..100 onto 0..100. A null tag throws at the first
         * equalsIgnoreCase call, while a tag that matches nothing is ignored.
         */
        final class SketchFilter2Binder extends FilterBinder<SketchFilter2> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setLines(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar2")) {
                    filter.setContrast(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar3")) {
                    filter.setBrightness(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar4")) {
                    filter.setFade(scale(rawValue, 0f, 100f));
                }
            }
        }

        /**
         * Only two tags are handled; any other tag leaves both hue ranges as they were.
         */
        final class HueSelectiveBinder extends FilterBinder<HueSelectiveFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    // 0..360 degrees of hue below (SeekBar1) or above (SeekBar2) the selected
                    // hue, so rawValue 50 gives 180. Each side is set on its own.
                    filter.setLowerHueRange(scale(rawValue, 0f, 360f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar2")) {
                    filter.setUpperHueRange(scale(rawValue, 0f, 360f));
                }
            }
        }

        /**
         * Only fade is adjustable for the mask blend; 40 gives 40.
         */
        final class MaskBlend2Binder extends FilterBinder<MaskBlendFilter2> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setFade(scale(rawValue, 0f, 100f));
                }
            }
        }

        /**
         * Same three-slider order (contrast, brightness, fade) as the textured sketch binder
         * below, each mapped 0..100 onto itself.
         */
        final class PencilSketch2Binder extends FilterBinder<PencilSketchFilter2> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setContrast(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar2")) {
                    filter.setBrightness(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar3")) {
                    filter.setFade(scale(rawValue, 0f, 100f));
                }
            }
        }

        final class TexturedSketchBinder extends FilterBinder<TexturedSketchFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setContrast(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar2")) {
                    filter.setBrightness(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar3")) {
                    filter.setFade(scale(rawValue, 0f, 100f));
                }
            }
        }

        /**
         * The empty tag carries a blend-mode index that is passed through without scaling, while
         * SeekBar1 is scaled as a fade amount.
         */
        final class MaskBlendBinder extends FilterBinder<MaskBlendFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setFade(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("")) {
                    filter.setBlendMode(rawValue);
                }
            }
        }

        /**
         * The left, right and fade sliders mirror the left/right blend binder, each mapped onto
         * 0..100.
         */
        final class RedCyanBinder extends FilterBinder<RedCyanAnaglyphFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setLeftU(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar2")) {
                    filter.setRight(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar3")) {
                    filter.setFade(scale(rawValue, 0f, 100f));
                }
            }
        }

        final class LeftRightBlendBinder extends FilterBinder<LeftRightBlendFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setLeftU(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar2")) {
                    filter.setRight(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar3")) {
                    filter.setFade(scale(rawValue, 0f, 100f));
                }
            }
        }

        /**
         * As with the mask blend binder, the empty tag selects the convolution mode as a raw
         * integer.
         */
        final class ConvolutionBinder extends FilterBinder<ConvolutionFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setFade(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("")) {
                    filter.setMode(rawValue);
                }
            }
        }

        /**
         * SeekBar1 maps 0..100 onto 0..2, so 50 gives 1.0 and 100 gives 2.0.
         */
        final class SaturationBinder extends FilterBinder<SaturationFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setSaturation(scale(rawValue, 0f, 2f));
                }
            }
        }

        /**
         * Same 0..2 mapping as saturation: 25 gives 0.5 and 75 gives 1.5.
         */
        final class ContrastBinder extends FilterBinder<ContrastFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setContrast(scale(rawValue, 0f, 2f));
                }
            }
        }

        /**
         * Two scaled sliders plus a raw mode on the empty tag; setMode receives the integer
         * unchanged.
         */
        final class VignetteBinder extends FilterBinder<VignetteFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setAmount(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar2")) {
                    filter.setContrast(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("")) {
                    filter.setMode(rawValue);
                }
            }
        }

        /**
         * Hue, saturation delta and fade each map 0..100 onto 0..100.
         */
        final class HueSaturationBinder extends FilterBinder<HueSaturationFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setHue(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar2")) {
                    filter.setDeltaSaturation(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar3")) {
                    filter.setFade(scale(rawValue, 0f, 100f));
                }
            }
        }

        /**
         * A single fade slider; any tag other than SeekBar1 is ignored.
         */
        final class EdgeFadeBinder extends FilterBinder<EdgeFadeFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setFade(scale(rawValue, 0f, 100f));
                }
            }
        }

        final class SharpenBinder extends FilterBinder<SharpenFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    // The range is centred on zero: 0 gives -4, 50 gives -4 + 8*50/100 = 0, and
                    // 100 gives 4.
                    filter.setSharpness(scale(rawValue, -4f, 4f));
                }
            }
        }

        /**
         * Contrast, brightness and fade are set from SeekBar1 to SeekBar3 in that order.
         */
        final class BrightnessContrastBinder extends FilterBinder<BrightnessContrastFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setContrast(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar2")) {
                    filter.setBrightness(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar3")) {
                    filter.setFade(scale(rawValue, 0f, 100f));
                }
            }
        }

        /**
         * The tag is never checked, so any slider (even a null tag) sets the mirror mode to the
         * raw value.
         */
        final class MirrorBinder extends FilterBinder<MirrorFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                filter.setMode(rawValue);
            }
        }

        /**
         * Same four-slider layout (lines, contrast, brightness, fade) as SketchFilter2Binder and
         * SketchFilterBinder.
         */
        final class SketchFilter3Binder extends FilterBinder<SketchFilter3> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setLines(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar2")) {
                    filter.setContrast(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar3")) {
                    filter.setBrightness(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar4")) {
                    filter.setFade(scale(rawValue, 0f, 100f));
                }
            }
        }

        final class SketchFilterBinder extends FilterBinder<SketchFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setLines(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar2")) {
                    filter.setContrast(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar3")) {
                    filter.setBrightness(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar4")) {
                    filter.setFade(scale(rawValue, 0f, 100f));
                }
            }
        }

        /**
         * Lines, contrast, brightness and fade, each mapped 0..100 onto 0..100.
         */
        final class EdgePosterizeBinder extends FilterBinder<EdgePosterizeFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setLines(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar2")) {
                    filter.setContrast(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar3")) {
                    filter.setBrightness(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar4")) {
                    filter.setFade(scale(rawValue, 0f, 100f));
                }
            }
        }

        /**
         * Has no contrast slider: SeekBar2 is brightness here, unlike the textured sketch binders,
         * where it is contrast's neighbour.
         */
        final class PencilSketchBinder extends FilterBinder<PencilSketchFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setLines(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar2")) {
                    filter.setBrightness(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar3")) {
                    filter.setFade(scale(rawValue, 0f, 100f));
                }
            }
        }

        final class HslAdjustBinder extends FilterBinder<HslAdjustFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setHueDelta(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar2")) {
                    filter.setSaturationDelta(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar3")) {
                    // The lower end is 5, not 0: rawValue 0 gives 5, 50 gives 5 + 95*50/100 =
                    // 52.5, and 100 gives 100.
                    filter.setLightnessDelta(scale(rawValue, 5f, 100f));
                }
            }
        }

        final class ExposureBinder extends FilterBinder<ExposureFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    // 0 gives -2, 75 gives -2 + 4*75/100 = 1, and 100 gives 2. The shadow slider
                    // below maps 100 to 0.5.
                    filter.setExposure(scale(rawValue, -2f, 2f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar2")) {
                    filter.setShadow(scale(rawValue, 0f, 0.5f));
                }
            }
        }

        final class SwirlBinder extends FilterBinder<SwirlFilter> {
            @Override
            public final void apply(int rawValue, String seekBarTag) {
                if (seekBarTag.equalsIgnoreCase("SeekBar1")) {
                    filter.setRadiusPercent(scale(rawValue, 0f, 100f));
                } else if (seekBarTag.equalsIgnoreCase("SeekBar2")) {
                    // Spans a full turn centred on zero: 25 gives -180 + 360*25/100 = -90.
                    filter.setAngle(scale(rawValue, -180f, 180f));
                }
            }
        }
    }

    /**
     * Each binder holds the one filter it drives, typed to the concrete class so apply can call
     * that filter's setters directly.
     */
    static abstract class FilterBinder<T extends GlFilter> {
        /**
         * Package-private and assigned by FilterBinding right after construction; it is null until
         * then.
         */
        T filter;

        public abstract void apply(int rawValue, String seekBarTag);

        // Maps a 0..100 slider value linearly onto [rangeMin, rangeMax]
        protected static float scale(int rawValue, float rangeMin, float rangeMax) {
            // The multiply runs in float before the divide, so nothing is truncated. For example,
            // scale(33, 0, 2) gives 0.66, and scale(150, 0, 100) gives 150 because there is no
            // clamp.
            return rangeMin + (rangeMax - rangeMin) * rawValue / 100.0F;
        }
    }

    /**
     * Lets createFilter show or hide the fragment's mode settings panel without holding the view
     * itself; the view is looked up again on every call.
     */
    public static class FilterCallback {
        public CameraFragment fragment;

        public FilterCallback(CameraFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * GONE also removes the panel from layout, so the space it took is given to the other
         * views while a filter is active.
         */
        public void hideModeSettings(){
            View root = CameraFragment.getRootView(fragment);
            root.findViewById(R.id.mode_settings).setVisibility(View.GONE);
        }

        /**
         * Called only from the "None" branch of createFilter.
         */
        public void showModeSettings(){
            View root = CameraFragment.getRootView(fragment);
            root.findViewById(R.id.mode_settings).setVisibility(View.VISIBLE);
        }
    }
}
