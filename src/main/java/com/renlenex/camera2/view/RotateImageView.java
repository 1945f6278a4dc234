package com.renlenex.camera2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image button that turns against the device orientation so that its icon stays upright.
 */
public class RotateImageView extends ImageView {

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param degrees device orientation: 0, 90, 180 or 270
     */
    public void setDegree(int degrees) {
        setRotation((360 - degrees) % 360);
    }
}
