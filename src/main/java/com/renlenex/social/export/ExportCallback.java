package com.renlenex.social.export;

/**
 * An interface for the controlling export operations.
 */
public interface ExportCallback {

    void onSuccess();

    /**
     * errorCode is one of the ERROR_ constants in ExportService or FacebookService.
     */
    void onError(int errorCode, String errorMessage);

    void onCancel();
}
