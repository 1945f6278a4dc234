/*
 * Turns raw sensor orientation into one of four snapped rotations stored on the fragment. The
 * renderer gets the snapped value on every report, but the view work runs only when the value
 * changes. On a change, each control is rotated through fragment.rotate, and the seek bar and
 * parameter containers and both panel adapters get the negated angle. The buttons are then relaid
 * out, and a RotateItemsRunnable is posted to settle the flipper, the counter and the rotatable
 * views after this pass.
 */
package com.renlenex.camera2.view;

import android.content.Context;
import android.hardware.SensorManager;
import android.support.v7.widget.RecyclerView;
import android.view.OrientationEventListener;

import com.palabs.camera.R;

import garteto.adapter.EffectAdapter;
import garteto.adapter.MaskAdapter;

final class OrientationListener extends OrientationEventListener {
    private CameraFragment fragment;

    OrientationListener(CameraFragment fragment, Context context) {
        // SENSOR_DELAY_GAME gives frequent updates, so this method can run many times a second.
        // The change check below limits the view work to actual 90-degree steps.
        super(context, SensorManager.SENSOR_DELAY_GAME);
        this.fragment = fragment;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        // No usable reading, such as when the device lies near flat, so the stored rotation is
        // kept as it is.
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        // Read before the update so that the new snapped value can be compared with it.
        int prevRotation = CameraFragment.getRotationDegrees(fragment);
        // Snap to the nearest multiple of 90 degrees
        int rotation = ((orientation + 45) / 90) * 90;
        // Wrapped, so the result is always 0, 90, 180 or 270. For example 350 snaps to 360 and
        // becomes 0, and 46 snaps to 90.
        fragment.rotationDegrees = rotation % 360;
        // The renderer may not exist yet. When it does, it receives the rotation on every report,
        // not only on a change.
        if (fragment.renderer != null) {
            fragment.renderer.setCapturedImageRotation(CameraFragment.getRotationDegrees(fragment));
        }
        if (CameraFragment.getRotationDegrees(fragment) != prevRotation) {
            // currentRotation is fixed for the whole block. For example, a turn to 90 sets the
            // containers and both adapters to -90 and posts a runnable carrying 90.
            int currentRotation = CameraFragment.getRotationDegrees(fragment);
            fragment.rotate(CameraFragment.getRootView(fragment).findViewById(R.id.btnFlashLightAuto));
            fragment.rotate(CameraFragment.getRootView(fragment).findViewById(R.id.btnFlashLightDisabled));
            fragment.rotate(CameraFragment.getRootView(fragment).findViewById(R.id.btnFlashLightEnabled));
            fragment.rotate(CameraFragment.getRootView(fragment).findViewById(R.id.switchCam));
            fragment.rotate(CameraFragment.getRootView(fragment).findViewById(R.id.more_settings_btn));
            fragment.rotate(CameraFragment.getRootView(fragment).findViewById(R.id.custom_effects));
            fragment.rotate(CameraFragment.getRootView(fragment).findViewById(R.id.camera_masks));
            fragment.rotate(CameraFragment.getRootView(fragment).findViewById(R.id.scene_modes));
            fragment.rotate(CameraFragment.getRootView(fragment).findViewById(R.id.capture));
            fragment.rotate(CameraFragment.getRootView(fragment).findViewById(R.id.burst_mode_btn));
            fragment.rotate(CameraFragment.getRootView(fragment).findViewById(R.id.timer_mode_btn));
            fragment.rotate(CameraFragment.getRootView(fragment).findViewById(R.id.timelapse_mode_btn));
            fragment.rotate(CameraFragment.getRootView(fragment).findViewById(R.id.camera_settings_select));
            fragment.rotate(CameraFragment.getRootView(fragment).findViewById(R.id.camera_settings));
            fragment.rotateCounter(CameraFragment.getRotationDegrees(fragment));
            // The containers get a fixed negative angle directly, with no animation, so their
            // content stays upright against the device turn.
            CameraFragment.getRootView(fragment).findViewById(R.id.seekBarContainer).setRotation(-currentRotation);
            CameraFragment.getRootView(fragment).findViewById(R.id.seekBarMaskContainer).setRotation(-currentRotation);
            CameraFragment.getRootView(fragment).findViewById(R.id.params_Container).setRotation(-currentRotation);
            // Both panels' adapters get the negated rotation and a full rebind so every visible
            // item is redrawn with it. The casts require these exact adapter types on
            // glEffectsPanel and glMaskPanel.
            RecyclerView recyclerView = (RecyclerView) fragment.getView().findViewById(R.id.glEffectsPanel);
            EffectAdapter effectAdapter = (EffectAdapter) recyclerView.getAdapter();
            effectAdapter.rotation = -currentRotation;
            effectAdapter.notifyDataSetChanged();
            recyclerView = (RecyclerView) fragment.getView().findViewById(R.id.glMaskPanel);
            MaskAdapter maskAdapter = (MaskAdapter) recyclerView.getAdapter();
            maskAdapter.rotation = -currentRotation;
            maskAdapter.notifyDataSetChanged();
            fragment.relayoutButtons();
            // Posted so it runs after the current work on the view's queue. It carries
            // currentRotation, so if a later, different rotation arrives first, this runnable does
            // nothing.
            CameraFragment.getRootView(fragment).post(new RotateItemsRunnable(fragment, currentRotation));
        }
    }
}
