/*
 * Switches cameras on a tap. It marks the renderer as switching, advances the switch icon,
 * installs SwitchCamCallback and asks the camera to switch. It then shows the flash selector only
 * when the camera has a flash with selectable modes. The button stays disabled, and the renderer
 * flag stays set, until SwitchCamRunnable clears both.
 */
package com.renlenex.camera2.view;

import android.view.View;

import com.palabs.camera.R;

final class SwitchCamClickListener implements View.OnClickListener {
    final CameraFragment fragment;
    private View rootView;

    SwitchCamClickListener(CameraFragment fragment, View rootView) {
        this.fragment = fragment;
        this.rootView = rootView;
    }

    @Override
    public final void onClick(View view) {

        fragment.renderer.switchingCamera = true;
        // Cycles through switchIcons. With two icons the index goes 0, 1, then wraps back via
        // resetSwitchIconIndex.
        fragment.switchIconIndex++;
        if (fragment.switchIconIndex > fragment.switchIcons.length - 1) {
            fragment.resetSwitchIconIndex();
        }
        final RotateImageView imageView = ((RotateImageView) rootView.findViewById(R.id.switchCam));
        // The icon is updated right away, before the switch has completed.
        imageView.setImageDrawable(fragment.getResources().getDrawable(fragment.switchIcons[fragment.switchIconIndex]));

        // Registered before the switch, as the camera may report itself open before this returns.
        fragment.camera.setCameraOpenedListener(new SwitchCamCallback(this));
        fragment.camera.switchCamera();

        // Flash support is checked right after switchCamera returns, and the flipper is hidden
        // when either check fails.
        if (fragment.camera.hasFlash() && fragment.camera.supportsFlashModes()) {
            fragment.getActivity().findViewById(R.id.flipperFlash).setVisibility(View.VISIBLE);
        } else
            fragment.getActivity().findViewById(R.id.flipperFlash).setVisibility(View.GONE);

        // Disabled so that a second tap cannot start another switch before this one reports
        // completion.
        fragment.switchCamButton.setEnabled(false);
    }
}
