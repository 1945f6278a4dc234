package com.renlenex.commonsui.photoView;

import android.support.v4.view.PagerAdapter;
import android.view.View;

/**
 * Tap listeners for the photo views.
 */
public final class PhotoTapListeners {
    /**
     * A page's tap listener, kept with the pager adapter of the page; a tap changes nothing.
     */
    public static class PagerTapListener implements PhotoView.OnPhotoTapListener {
        private final PagerAdapter adapter;

        public PagerTapListener(PagerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onPhotoTap(View view, float x, float y) {
        }
    }
}
