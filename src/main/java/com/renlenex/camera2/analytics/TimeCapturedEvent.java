/*
 * Analytics event "time_captured" carrying the capture duration and whether the front camera was
 * used.
 */
package com.renlenex.camera2.analytics;

import com.renlenex.analytics.event.AnalyticsEvent;

public final class TimeCapturedEvent extends AnalyticsEvent {
    public TimeCapturedEvent(int duration, boolean isFrontCamera) {
        super("time_captured");
        this.addParam(EventParam.DURATION.getName(), duration);
        this.addParam(EventParam.CAMERA.getName(), isFrontCamera);
    }
}
