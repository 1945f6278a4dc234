/*
 * Contract for a camera backend used by the preview screen. It previews onto a SurfaceTexture that
 * the caller supplies, together with the view's width, height and rotation. It takes single
 * pictures, bursts and timed pictures, and can switch between cameras. It also covers zoom, flash,
 * shutter sound and its background thread. Results and state changes are delivered to callbacks
 * installed through the setters, so those are set before the actions that report to them.
 */
package com.renlenex.camera2.api;

import android.graphics.Point;
import android.graphics.SurfaceTexture;

import garteto.camera.FrameCallback;
import garteto.camera.PositionListener;
import garteto.camera.PreviewSizeAdjuster;
import garteto.camera.ReadyCallback;
import garteto.camera.VoidCallback;

/**
 * Contract for a camera backend that previews onto a SurfaceTexture and captures pictures;
 * listeners are supplied through the setters.
 */
public interface ICamera {

    public abstract void takePicture();

    public abstract Point getPreviewSize();

    public abstract int getMaxZoom();

    public abstract boolean hasFlash();

    public abstract boolean isZoomSupported();

    public abstract boolean isFrontCamera();

    public abstract boolean supportsFlashModes();

    public abstract boolean hasMultipleCameras();

    public abstract void startBackgroundThread();

    public abstract void stopBackgroundThread();

    public abstract void setStopRequested(boolean requested);

    public abstract void setCameraOpenedListener(VoidCallback listener);

    public abstract void setBurstProgressListener(PositionListener listener);

    public abstract void setShutterSoundEnabled(boolean enabled);

    public abstract void startBurst(int count);

    public abstract void startTimer(int seconds);

    public abstract void setPictureListener(FrameCallback listener);

    public abstract void setFlashMode(int mode);

    public abstract void setPreviewListener(PreviewSizeAdjuster listener);

    public abstract void setReadyCallback(ReadyCallback listener);

    public abstract void setZoom(int i);

    /**
     * The caller passes the view size and rotation with the surface, so the backend can choose a
     * preview size for that view.
     */
    public abstract void startPreview(int viewWidth, int viewHeight, SurfaceTexture surfaceTexture, int rotation);

    public abstract void stopPreview();

    public abstract void switchCamera();
}
