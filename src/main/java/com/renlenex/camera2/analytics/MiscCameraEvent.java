/*
 * Further analytics events: mask applied with its name, share opened with no parameters, and
 * timelapse captured with its period and camera side.
 */
package com.renlenex.camera2.analytics;

import com.renlenex.analytics.event.AnalyticsEvent;

public final class MiscCameraEvent extends AnalyticsEvent {
    public MiscCameraEvent(String name) {
        super("mask_applied");
        this.addParam(EventParam.NAME.getName(), name);
    }

    public MiscCameraEvent() {
        super("share_opened");
    }

    public MiscCameraEvent(int period, boolean isFrontCamera) {
        super("timelapse_captured");
        this.addParam(EventParam.PERIOD.getName(), period);
        this.addParam(EventParam.CAMERA.getName(), isFrontCamera);
    }
}
