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
public interface CameraController2 {

    public abstract void close();

    public abstract Point getPreviewSize();

    public abstract int getRotation2();

    public abstract boolean isAutoFocusSupported();

    public abstract boolean isFlashSupported();

    public abstract boolean isPreviewing();

    public abstract boolean isRecording();

    public abstract boolean isRunning();

    public abstract void open();

    public abstract void reconnect();

    public abstract void setAutoFocus(boolean flag);

    public abstract void setErrorListener(VoidCallback voidcallback);

    public abstract void setFocusListener(PositionListener positionlistener);

    public abstract void setMuted(boolean flag);

    public abstract void setOrientation(int i);

    public abstract void setPictureFormat(int i);

    public abstract void setPictureListener(FrameCallback framecallback);

    public abstract void setPreviewFormat(int i);

    public abstract void setPreviewListener(PreviewSizeAdjuster previewsizeadjuster);

    public abstract void setStateListener(ReadyCallback readycallback);

    public abstract void setZoom(int i);

    /**
     * The last argument is named surfaceWidth while the first two ints are unnamed; keep the
     * argument order exactly as the implementation reads it.
     */
    public abstract void startPreview(int i, int j, SurfaceTexture surfacetexture, int surfaceWidth);

    public abstract void stopPreview();

    public abstract void takePicture();
}
