/*
 * Opens or closes a RecyclerView panel with an animation when a button is tapped, and spins the
 * tapped button at the same time. Whether to open or close is decided from panel.isShown() at the
 * moment of the tap. ToggleAnimationListener sets the final visibility when the panel animation
 * ends.
 */
package com.renlenex.camera2.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.palabs.camera.R;

final class ToggleOptionsListener implements View.OnClickListener {

    private CameraFragment fragment;

    final RecyclerView panel;

    ToggleOptionsListener(CameraFragment fragment, RecyclerView panel) {

        this.fragment = fragment;
        this.panel = panel;
    }

    @Override
    public final void onClick(View view) {
        Animation animation;
        Animation plusOptionsAnimation;
        ToggleAnimationListener animationListener = new ToggleAnimationListener(this);
        // A shown panel plays the close animation together with the plus button's add rotation. A
        // hidden panel plays the open animation together with the close rotation.
        if (panel.isShown()) {
            animation = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.more_options_close);
            plusOptionsAnimation = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.rotate_plus_button_add);
        } else {
            animation = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.more_options_open);
            plusOptionsAnimation = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.rotate_plus_button_close);

        }
        // Visibility is not changed here, so a closing panel stays visible while it animates out.
        // Only the panel animation gets the listener; the button's animation does not.
        animation.setAnimationListener(animationListener);
        panel.startAnimation(animation);
        view.startAnimation(plusOptionsAnimation);

    }
}
