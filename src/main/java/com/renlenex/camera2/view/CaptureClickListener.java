/*
 * Starts or stops a capture on a shutter button click, choosing the path from the global shutter
 * mode read from CameraShutter. In NORMAL mode it either raises a mask filter's capture flag or
 * locks the capture button and starts the shutter once. TIMER, TIME_LAPSE and BURST each register
 * a camera callback (CaptureReadyCallback, TimeLapseDoneCallback or BurstCallback), which reaches
 * back through the public fragment field. fragment.sequenceRunning is the state shared across
 * clicks. Every stop branch sets the mode back to NORMAL before calling resetCameraMode.
 */
package com.renlenex.camera2.view;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.palabs.camera.R;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.camera2.analytics.CameraEvent;
import com.renlenex.camera2.analytics.MiscCameraEvent;
import com.renlenex.camera2.analytics.TimeCapturedEvent;
import com.renlenex.camera2.api.CameraShutter;
import com.renlenex.camera2.gl.GlFilter;

import garteto.shader.MaskBlendFilter;

/**
 * Handles capture for each shutter mode. In timer, time-lapse and burst, sequenceRunning acts as
 * a toggle: the first tap starts a run and a second tap stops it and returns to NORMAL.
 */
final class CaptureClickListener implements View.OnClickListener {
    final CameraFragment fragment;

    CaptureClickListener(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Without a camera there is nothing to capture with.
        if (null == fragment.camera) {
            Log.e("ex1", "capture() mCameraDevice == null");
            return;
        }
        // The permission request is only issued here. The click goes on to capture in this same
        // call, because requestPermissions returns without waiting for the user's answer.
        if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(fragment.getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
        }

        // As in the fragment's toggleShutter: a mode switch is over, so the shutter's completion
        // takes the photo again.
        fragment.shutterChanging = false;
        if (CameraShutter.getShutterMode() == CameraShutter.ShutterMode.NORMAL) {
            GlFilter f = fragment.renderer.filter;
            // A mask filter does not use the shutter here. The click raises the filter's
            // captureRequested flag and shows the parameters container and the ghost effect view,
            // and shutter.start is not called on this path.
            if (f instanceof MaskBlendFilter) {
                MaskBlendFilter maskFilter = (MaskBlendFilter) f;
                fragment.getView().findViewById(R.id.params_Container).setVisibility(View.VISIBLE);
                fragment.getActivity().findViewById(R.id.camera_effect_ghost).setVisibility(View.VISIBLE);
                maskFilter.captureRequested = true;
            } else {
                // Other filters take a normal shot. The capture button stays disabled until
                // PreviewBitmapRunnable enables it again. The options and effect panels are hidden
                // and the settings view is swapped out for its container before the shutter
                // starts.
                fragment.captureButton.setEnabled(false);
                if (fragment.doneButton != null) {
                    fragment.doneButton.setEnabled(true);
                }
                fragment.cameraSettingsContainer.setVisibility(View.VISIBLE);
                fragment.cameraSettingsView.setVisibility(View.GONE);
                fragment.hideOptions();
                fragment.hideCameraEffects();
                fragment.shutter.start();
            }

        } else if (CameraShutter.getShutterMode() == CameraShutter.ShutterMode.TIMER) {
            // Each mode logs its analytics event on every click, both when a run starts and when
            // it stops, with the current shutter count and camera facing.
            PAanalytics.logEvent(fragment.getActivity().getApplicationContext(),
                    new TimeCapturedEvent(fragment.shutter.getCount(),
                            fragment.camera.isFrontCamera()));
            Log.e("TEST", "capture listener TIMER");

            if (!fragment.sequenceRunning) {
                fragment.sequenceRunning = true;
                fragment.shutter.start();
                // The stop flag is cleared before the ready callback is installed. Setting it to
                // true is how the second-tap branch and OpenLastPhotoListener end a run.
                fragment.camera.setStopRequested(false);
                fragment.camera.setReadyCallback(new CaptureReadyCallback(this));
            } else {
                // Second tap: the mode is set to NORMAL here, so the check at the end of the
                // method sees NORMAL, refreshes the shutter and hides the counter.
                fragment.sequenceRunning = false;
                fragment.shutter.setMode(CameraShutter.ShutterMode.NORMAL);
                fragment.resetCameraMode();
                fragment.camera.setStopRequested(true);
            }
        } else if (CameraShutter.getShutterMode() == CameraShutter.ShutterMode.TIME_LAPSE) {
            PAanalytics.logEvent(fragment.getActivity().getApplicationContext(),
                    new MiscCameraEvent(fragment.shutter.getCount(),
                            fragment.camera.isFrontCamera()));
            Log.e("TEST", "capture listener TIME_LAPSE 1");

            if (!fragment.sequenceRunning) {
                fragment.sequenceRunning = true;
                // The counter is shown for the run, and TimeLapseDoneCallback calls shutter.start
                // again on each ready report, so the shutter keeps restarting until the run is
                // stopped.
                fragment.enableCounter();
                fragment.shutter.start();
                fragment.camera.setReadyCallback(new TimeLapseDoneCallback(this));
            } else {
                // Stopping clears shutter.running and removes the ready callback, so a late ready
                // report can no longer restart the shutter.
                fragment.sequenceRunning = false;
                fragment.shutter.running = false;
                fragment.camera.setReadyCallback(null);
                fragment.shutter.setMode(CameraShutter.ShutterMode.NORMAL);
                fragment.resetCameraMode();
            }
        } else if (CameraShutter.getShutterMode() == CameraShutter.ShutterMode.BURST) {
            PAanalytics.logEvent(fragment.getActivity().getApplicationContext(),
                    new CameraEvent(fragment.shutter.getCount(),
                            fragment.camera.isFrontCamera()));
            Log.e("TEST", "capture listener BURST");

            if (!fragment.sequenceRunning) {

                // The count read here becomes BurstCallback's startIndex, and the same value is
                // passed to startBurst. The progress listener is set before startBurst so that no
                // report arrives before it is in place.
                final int burstShots = fragment.shutter.getCount();
                fragment.sequenceRunning = true;
                fragment.camera.setBurstProgressListener(new BurstCallback(this, burstShots));
                fragment.camera.startBurst(fragment.shutter.getCount());
                fragment.camera.setStopRequested(false);
            } else {
                fragment.sequenceRunning = false;
                fragment.camera.setStopRequested(true);
                fragment.shutter.setMode(CameraShutter.ShutterMode.NORMAL);
                fragment.resetCameraMode();
            }
        }

        // This runs after every branch except a burst still in BURST mode. A burst that was just
        // stopped has already been set to NORMAL, so it too gets the shutter refresh and the
        // counter hidden.
        if (CameraShutter.getShutterMode() != CameraShutter.ShutterMode.BURST) {
            fragment.shutter.refresh();
            CameraFragment.hideCounter(fragment);
        }
    }
}
