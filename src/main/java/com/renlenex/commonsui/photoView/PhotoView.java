/*
 * Feeds all touches to a GestureDetector and reports confirmed single taps as fractions of the
 * view's size. For example, a tap at x = 150 in a 600-pixel-wide view is reported as 0.25.
 */
package com.renlenex.commonsui.photoView;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that reports single taps with their place as a fraction of the view's width and height.
 */
public class PhotoView extends ImageView {
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    private OnPhotoTapListener photoTapListener;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector receive the rest of the
                // gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (photoTapListener != null) {
                    photoTapListener.onPhotoTap(PhotoView.this, e.getX() / getWidth(), e.getY() / getHeight());
                }
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The view's result is the detector's, so touches it does not handle go back to the
        // parent.
        return gestureDetector.onTouchEvent(event);
    }
}
