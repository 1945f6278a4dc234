/*
 * Called when the camera reports it has opened after a switch. It moves the follow-up work onto
 * the UI thread as a SwitchCamRunnable.
 */
package com.renlenex.camera2.view;

import garteto.camera.VoidCallback;

final class SwitchCamCallback implements VoidCallback {

    final SwitchCamClickListener outer;

    SwitchCamCallback(SwitchCamClickListener outer) {
        this.outer = outer;
    }

    @Override
    public final void onComplete() {
        outer.fragment.getActivity().runOnUiThread(new SwitchCamRunnable(this));
    }
}
