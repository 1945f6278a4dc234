package com.renlenex.camera2.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import garteto.shader.HueSelectiveFilter;

/**
 * Colour-splash overlay. A tap on the preview (see CameraRenderer.ScreenTapHandler) becomes the
 * pick point; the current HueSelectiveFilter reads that pixel after its next draw and keeps only
 * hues near it. The view marks the picked point with the picked colour.
 */
public class ColorSplashForegroundView extends View {
    private static HueSelectiveFilter colorSplash;
    private static final PointF pickPoint = new PointF();
    private static boolean picked;
    private static int selectedColor;
    private static SelectorRemoveHandler selectorRemoveListener;
    private static ColorSplashForegroundView current;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorSplashForegroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        current = this;
    }

    public static void setColorSplash(HueSelectiveFilter filter) {
        colorSplash = filter;
        picked = false;
    }

    public static PointF getPickPoint() {
        return pickPoint;
    }

    /** Called by the filter on the GL thread once the colour under the pick point is read. */
    public static void setSelectedColor(int color) {
        selectedColor = color;
        picked = true;
        if (selectorRemoveListener != null) {
            selectorRemoveListener.onSelectorRemoved(color);
        }
        if (current != null) {
            current.postInvalidate();
        }
    }

    public static void setOnColorSplashSelectorRemoveListener(SelectorRemoveHandler listener) {
        selectorRemoveListener = listener;
    }

    /** Picks the colour at x, y (preview pixels) and turns the other hues grey. */
    public static void pick(float x, float y) {
        if (colorSplash != null) {
            pickPoint.set(x, y);
            colorSplash.setMode(1);
            colorSplash.pickPending = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (picked) {
            paint.setColor(selectedColor);
            canvas.drawCircle(pickPoint.x, pickPoint.y, 12 * getResources().getDisplayMetrics().density, paint);
        }
    }

    /** Shows the picked colour in the indicator image once the selector has read it. */
    public static class SelectorRemoveHandler {
        private final Fragment fragment;
        private final ImageView indicator;

        public SelectorRemoveHandler(Fragment fragment, ImageView indicator) {
            this.fragment = fragment;
            this.indicator = indicator;
        }

        void onSelectorRemoved(final int color) {
            Activity activity = fragment.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        indicator.setColorFilter(color);
                    }
                });
            }
        }
    }
}
