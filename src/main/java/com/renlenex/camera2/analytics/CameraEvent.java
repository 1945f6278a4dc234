/*
 * Analytics event whose name is chosen by which constructor runs: app open, preview opened, single
 * or burst capture, cross-promotion click or effect applied. Parameter keys come from EventParam.
 */
package com.renlenex.camera2.analytics;

import com.renlenex.analytics.event.AnalyticsEvent;

public final class CameraEvent extends AnalyticsEvent {
    public CameraEvent() {
        super("app_open");
    }

    /**
     * The overloads differ only by argument types, so (String, boolean) is a single capture, (int,
     * boolean) a burst and (String, int) a cross-promotion click; the camera parameter is true for
     * the front camera.
     */
    public CameraEvent(boolean isFrontCamera) {
        super("preview_opened");
        this.addParam(EventParam.CAMERA.getName(), isFrontCamera);
    }

    public CameraEvent(String filterType, boolean isFrontCamera) {
        super("single_captured");
        this.addParam(EventParam.FILTER_TYPE.getName(), filterType);
        this.addParam(EventParam.CAMERA.getName(), isFrontCamera);
    }

    public CameraEvent(int frameCount, boolean isFrontCamera) {
        super("burst_captured");
        this.addParam(EventParam.FRAME_COUNT.getName(), frameCount);
        this.addParam(EventParam.CAMERA.getName(), isFrontCamera);
    }

    public CameraEvent(String bundleID, int rank) {
        super("cross_promo_clicked");
        this.addParam(EventParam.BUNDLE_ID.getName(), bundleID);
        this.addParam(EventParam.RANK.getName(), rank);
    }

    public CameraEvent(String name) {
        super("effect_applied");
        this.addParam(EventParam.NAME.getName(), name);
    }
}
