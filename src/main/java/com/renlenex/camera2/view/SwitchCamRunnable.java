/*
 * Ends a camera switch on the UI thread. The switch button is enabled again, and the renderer's
 * switchingCamera flag, set at the tap, is cleared.
 */
package com.renlenex.camera2.view;

final class SwitchCamRunnable implements Runnable {

    private SwitchCamCallback outer;

    SwitchCamRunnable(SwitchCamCallback outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.outer.fragment.switchCamButton.setEnabled(true);
        outer.outer.fragment.renderer.switchingCamera = false;
    }
}
