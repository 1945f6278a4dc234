/*
 * When the panel animation ends, flips the panel between GONE and VISIBLE. isShown is also false
 * when an ancestor is hidden, so in that case the panel is set to VISIBLE.
 */
package com.renlenex.camera2.view;

import android.view.View;
import android.view.animation.Animation;

import garteto.camera.AnimationListenerAdapter;

final class ToggleAnimationListener extends AnimationListenerAdapter {
    private ToggleOptionsListener outer;

    ToggleAnimationListener(ToggleOptionsListener outer) {
        this.outer = outer;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        if (outer.panel.isShown()) {
            outer.panel.setVisibility(View.GONE);
        } else {
            outer.panel.setVisibility(View.VISIBLE);
        }
    }
}
