/*
 * Turns the camera's reported sizes and the view size into a JPEG capture size and a preview size,
 * opens the camera chosen by lens facing, and keeps the setup in callback order: startPreview
 * opens, onOpened builds the preview request and session, and onConfigured starts the repeating
 * preview. Every shot starts in captureWithAutoFocus and ends with JPEG bytes in
 * imageAvailableListener, which hands them to photoListener or to a save task. The helper
 * callbacks in this package read and write its package-private fields directly, and the completion
 * callbacks put focusState back to 0 when they resume the preview.
 */
package com.renlenex.camera2.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import com.renlenex.commonsui.utils.SizeComparator;

import garteto.camera.FrameCallback;
import garteto.camera.PositionListener;
import garteto.camera.PreviewSizeAdjuster;
import garteto.camera.ReadyCallback;
import garteto.camera.VoidCallback;

/**
 * Drives one camera2 device: opens it, runs a repeating preview, and takes single stills or bursts
 * through a focus and exposure state machine in captureCallback. Camera, session and image
 * callbacks are delivered through backgroundHandler, which startBackgroundThread()
 * creates.
 */
@SuppressLint("NewApi")
public class CameraController implements ICamera {
    /**
     * Maps Surface rotation constants to the degrees written into JPEG_ORIENTATION, for example
     * Surface.ROTATION_90 to 90; only the four display rotations are present.
     */
    private static final SparseIntArray ROTATION_DEGREES = new SparseIntArray();

    static {
        ROTATION_DEGREES.append(Surface.ROTATION_0, 0);
        ROTATION_DEGREES.append(Surface.ROTATION_90, 90);
        ROTATION_DEGREES.append(Surface.ROTATION_180, 180);
        ROTATION_DEGREES.append(Surface.ROTATION_270, 270);
    }

    /**
     * A state used for finding out focus state.
     */
    private static final int STATE_WAITING_LOCK = 1;
    /**
     * A state used for pre-capture sequence. This is used for knowing if a pre-capture is done
     */
    private static final int STATE_WAITING_PRECAPTURE = 2;
    /**
     * A state used for waiting until the exposure leaves the pre-capture state.
     */
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;

    /**
     * Set once a still or burst request has been sent. processResult has no case for it, so
     * results are ignored until a completion callback sets focusState back to 0, the value that
     * marks the idle preview.
     */
    private static final int STATE_PICTURE_TAKEN = 4;

    /**
     * Runs each task later on the main thread by posting it to a Handler bound to the main looper.
     */
    public static final Executor MAIN_THREAD_EXECUTOR = new Executor() {
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public final void execute(Runnable runnable) {
            handler.post(runnable);
        }
    };
    private String cameraId;
    /**
     * Created by startBackgroundThread; openCamera, the ImageReader listener and the capture calls
     * all pass it, so it has to exist before startPreview.
     */
    Handler backgroundHandler;
    private int viewWidth;
    private int viewHeight;
    private SurfaceTexture surfaceTexture;
    /**
     * Built in startPreview from surfaceTexture; it is the preview request's only target and is
     * reused by StillCaptureDoneCallback when the preview session is rebuilt.
     */
    Surface previewSurface;
    /**
     * A single permit guards opening and closing. startPreview takes it before openCamera, and
     * onOpened, onDisconnected or onError gives it back (a failed openCamera call does so itself),
     * so stopPreview waits while an open is still in progress.
     */
    private Semaphore cameraOpenLock = new Semaphore(1);
    /**
     * Preview resolution chosen by chooseOptimalPreviewSize; it is already set when
     * previewReadyListener.adjustImageScaling runs, so getPreviewSize returns the new value there.
     */
    private Point previewSize;
    /**
     * JPEG reader at the size chosen by chooseCaptureSize, holding at most 2 images; stopPreview
     * closes it and startPreview makes a new one.
     */
    ImageReader imageReader;
    /**
     * Created in onOpened and kept for the whole camera session. Besides the preview settings it
     * carries the AF and precapture triggers and the zoom crop, and each still request copies
     * crop, AWB, scene mode and exposure compensation from it.
     */
    CaptureRequest.Builder previewRequestBuilder;
    private int displayRotation = 0;
    private CameraCharacteristics characteristics;
    CameraCaptureSession captureSession;
    /**
     * Built from previewRequestBuilder in onConfigured; PhotoCaptureCallback and
     * BurstCaptureCallback resume the repeating preview with this object rather than with a new
     * build.
     */
    CaptureRequest previewRequest;
    /**
     * Made anew in processResult for every shot and null until the first one; applyFlashMode
     * writes into whichever builder is current.
     */
    CaptureRequest.Builder stillRequestBuilder;
    CameraDevice cameraDevice;
    /**
     * Recreated with SHUTTER_CLICK loaded on each startPreview, after the previous one is
     * released; played by the completion callbacks while shutterSoundEnabled is true.
     */
    MediaActionSound shutterSound;
    boolean shutterSoundEnabled = true;

    private HandlerThread backgroundThread;
    /**
     * Receives the number of frames still to come: from BurstCaptureCallback at FULL level, from
     * imageAvailableListener otherwise.
     */
    PositionListener burstProgressListener;
    /**
     * Set by selectCamera from the hardware level; with both this and legacyLevel false,
     * getSupportLevel reports FULL.
     */
    private boolean limitedLevel = false;
    private boolean legacyLevel = false;
    /**
     * Cleared by startBurst and set again once the stepwise burst hands its frames to
     * BurstImageSaveTask; PhotoCaptureCallback ends burst mode only while it is true.
     */
    boolean burstSaved = true;
    /**
     * JPEG bytes collected one per frame in the stepwise burst used below FULL hardware level.
     * startBurst sizes it to burstCount.
     */
    private List<byte[]> burstDatas;
    /**
     * 0 means idle preview; captureWithAutoFocus moves it to STATE_WAITING_LOCK and processResult
     * walks it through the states above.
     */
    int focusState = 0;
    /**
     * Frames asked for by the last startBurst; below FULL level the stepwise burst stops
     * collecting when burstDatas reaches this size.
     */
    private int burstCount = 0;
    /**
     * Read by processResult to choose captureBurst over a single still, and by
     * imageAvailableListener to route the JPEG bytes.
     */
    boolean burstMode = false;
    /**
     * Counts down in BurstCaptureCallback; reaching 0 ends the FULL-level burst.
     */
    int burstRemaining = 0;
    private FrameCallback photoListener;
    private VoidCallback cameraOpenedListener;
    private PreviewSizeAdjuster previewReadyListener;
    /**
     * Set from Build.MODEL in onOpened; isNexus6P reads it, so that check only works once the
     * camera has opened.
     */
    private String deviceModel;
    Activity activity;
    /**
     * Flash choice copied into still requests by applyFlashMode. It stays -1 until setFlashMode
     * stores a value.
     */
    int flashMode = -1;
    /**
     * Set through setStopRequested. It ends a stepwise burst at the next frame and stops
     * ShutterTimer from capturing.
     */
    boolean stopRequested = false;
    /**
     * Called after each still completes on the shared session and after ShutterTimer starts its
     * shot.
     */
    ReadyCallback finishListener;

    private boolean touchFocusPending = false;
    /**
     * burstCount requests built from one builder and sent together with captureBurst.
     */
    private List<CaptureRequest> burstRequests;
    /**
     * Receives device events on backgroundHandler, the handler passed to openCamera.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public final void onOpened(CameraDevice cameraDevice) {
            Log.e("ex01", "onOpened...");
            cameraOpenLock.release();
            CameraController.this.cameraDevice = cameraDevice;
            deviceModel = Build.MODEL;
            try {
                // The preview request and session are built only when startPreview has set
                // previewSize and surfaceTexture; otherwise the open device stays idle, though
                // cameraOpenedListener is still called below.
                if (CameraController.this.cameraDevice != null && previewSize != null && surfaceTexture != null) {
                    previewRequestBuilder = CameraController.this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    // We set up a CaptureRequest.Builder with the output Surface.
                    previewRequestBuilder.addTarget(previewSurface);
                    // Preview template with 3A left in auto; AF is plain auto here and
                    // onConfigured switches it to continuous picture before the first repeating
                    // request.
                    previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);

                    Range<Integer>[] aeRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                    // Takes the last FPS range in the order the camera lists them, with no
                    // sorting; for a list of [15,15], [7,30], [24,30] that is [24,30]. Each still
                    // request repeats the same choice.
                    Range<Integer> aeRange = aeRanges[aeRanges.length - 1];

                    Log.e("ex002", "fps " + aeRange);

                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, aeRange);

                    // On the Nexus 6P the session only gets the preview surface
                    if (!isNexus6P()) {
                        // Both outputs go into one session so stills are taken without
                        // reconfiguring. The session callbacks get a null handler, so they run on
                        // the looper of the current thread, which is the backgroundHandler thread
                        // given to openCamera.
                        CameraController.this.cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                                sessionStateCallback, null);
                    } else {
                        // Only the preview output is configured here; processResult then makes a
                        // separate JPEG-only session through stillSessionCallback for each still.
                        CameraController.this.cameraDevice.createCaptureSession(Arrays.asList(previewSurface), sessionStateCallback, null);
                    }

                    Log.e("ex0003", "Test... createCameraPreviewSession() ");
                } else {
                    Log.e("CAMERA2", "startPreview fail, return");
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            Log.e("ex002", "createCameraPreviewSession...");
            // Called even when the session was not created or creation threw, so the listener
            // learns only that the device opened.
            if (cameraOpenedListener != null) {
                cameraOpenedListener.onComplete();
            }
        }

        // Each end state drops cameraDevice, so later calls see no device. onClosed follows
        // onOpened, which has already returned the open permit.
        @Override
        public final void onClosed(CameraDevice cam) {
            Log.e("ex01", "onClosed...");
            cam.close();
            cameraDevice = null;
        }

        @Override
        public final void onDisconnected(CameraDevice camera) {
            Log.e("ex01", "onDisconnected...");
            cameraOpenLock.release();
            camera.close();
            cameraDevice = null;
        }

        @Override
        public final void onError(CameraDevice camera, int error) {
            Log.e("ex01", "onError...");
            cameraOpenLock.release();
            camera.close();
            cameraDevice = null;
            // The error code is only logged; every case then ends the activity below.
            switch (error) {
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                    Log.e("camera/camera2", "camera is already in use");
                    break;
                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                    Log.e("camera/camera2", "too many camera devices are opened");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    Log.e("camera/camera2", "camera device could not be opened");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                    Log.e("camera/camera2", "fatal error. camera should be re-opened");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    Log.e("camera/camera2", "camera service is not working");
                    break;
                default:
                    Log.e("camera/camera2", "unknown error");
                    break;
            }
            // Any device error closes the hosting activity; no reopen is tried.
            if (CameraController.this.activity != null) {
                CameraController.this.activity.finish();
            }
        }
    };
    /**
     * Used for the session made in onOpened and for the preview-only session that
     * StillCaptureDoneCallback rebuilds after a still taken when isNexus6P() is true.
     */
    CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public final void onConfigured(CameraCaptureSession cameraCaptureSession) {
            Log.i("Thread", "onConfigured---->" + Thread.currentThread().getName());
            // If an end state dropped the device before configuration finished, the session is
            // neither kept nor started.
            if (cameraDevice != null) {
                try {
                    captureSession = cameraCaptureSession;
                    // Continuous-picture AF is set only now, so previewRequest and every later
                    // build of this builder carry it.
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                    // Finally, we start displaying the camera preview.
                    previewRequest = previewRequestBuilder.build();
                    // Results of the repeating preview reach captureCallback, but
                    // onCaptureCompleted processes them only while focusState is not 0.
                    cameraCaptureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);

                    Log.e("ex0003", "Test... mSessionPreviewStateCallback ");
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            // Only a toast is shown; no session is kept and the preview does not start.
            Toast.makeText(activity, "onConfigureFailed---Preview", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Runs on backgroundHandler for each JPEG the reader receives and sends the bytes down one of
     * three paths: the stepwise burst below FULL level, a per-frame save during a FULL-level
     * burst, or photoListener for single shots.
     */
    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public final void onImageAvailable(ImageReader reader) {
            Image image = null;
            Image.Plane[] planes = null;
            try {
                // acquireLatestImage drops any older queued image; because the reader holds only 2
                // images, each one has to be closed before later ones can be acquired.
                image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                planes = image.getPlanes();
                if (planes[0].getBuffer() == null) {
                    return;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                if (image != null) {
                    image.close();
                }
            }
            // The bytes are copied out because the buffer belongs to the image and is no longer
            // valid after close.
            ByteBuffer buffer = planes[0].getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            image.close();

            // Below FULL level a burst is a chain of single shots: each frame is stored, then the
            // next one goes through focus and exposure again. With burstCount 5, after the second
            // frame the listener receives 3.
            if (burstMode && getSupportLevel() != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                if (!stopRequested) {
                    burstDatas.add(data);
                    if (burstProgressListener != null) {
                        Log.e("Crash", "burstCount - datas.size() " + (burstCount - burstDatas.size()));
                        burstProgressListener.onPositionChanged((burstCount - burstDatas.size()));
                    }
                }

                // Save once all frames are collected or stopping was requested
                if (burstDatas.size() == burstCount || stopRequested) {
                    stopRequested = false;
                    ImageSaver saver = new ImageSaver(activity);
                    new BurstImageSaveTask(saver, burstDatas).execute();
                    burstSaved = true;
                } else {
                    // Continue taking shots
                    captureWithAutoFocus();
                }
            } else if (burstMode && getSupportLevel() == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                ImageSaver saver = new ImageSaver(activity);
                // At FULL level the frames come from one captureBurst and each is saved on its own
                // as it arrives.
                new SingleImageSaveTask(saver, data).execute();

            } else if (photoListener != null) {
                // Single shots, timer shots included, give their bytes to photoListener; with no
                // listener set they are dropped.
                photoListener.onFrame(data);
            }
        }
    };
    /**
     * Receives results of the preview requests, the AF trigger and the precapture trigger;
     * processResult picks the next step from focusState and the reported AF and AE states.
     */
    CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        private void processResult(CaptureResult result) {

            // States only move forward here, from 1 to 2 to 3 to 4; going back to 0 is left to the
            // completion callbacks and switchCamera.
            switch (focusState) {

                case 0: {
                    boolean touchFocusRequested = false;
                    if (touchFocusRequested) {
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                        touchFocusPending = false;
                        try {
                            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, backgroundHandler);
                        } catch (CameraAccessException e) {
                            Log.e("CAMERA2", "Couldn't do touch focus... \n" + e);
                        }
                    }
                    break;
                }

                // Waiting for the AF lock. A camera that reports no AF state shoots at once; a
                // lock, or a camera where canSkipFocusLock is true, moves on to the AE check; any
                // other AF state waits for the next result.
                case STATE_WAITING_LOCK:

                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Log.e("Focus state ", "STATE_WAITING_LOCK");
                    boolean skipFocusLock = canSkipFocusLock();
                    if (afState == null) {
                        focusState = STATE_PICTURE_TAKEN;
                        // FULL-level burst: burstCount identical requests from one
                        // TEMPLATE_PREVIEW builder aimed at the reader, sent after the repeating
                        // preview stops. burstCount 4 gives four requests and four
                        // BurstCaptureCallback completions.
                        if (burstMode && getSupportLevel() == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                            try {
                                if (null != activity && null != cameraDevice) {
                                    stillRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                    stillRequestBuilder.addTarget(imageReader.getSurface());

                                    burstRequests = new ArrayList<>();
                                    for (int i = 0; i < burstCount; i++) {
                                        burstRequests.add(stillRequestBuilder.build());
                                    }

                                    // The burst callbacks get a null handler, so they run on the
                                    // looper of the thread running processResult, the
                                    // backgroundHandler thread.
                                    CameraCaptureSession.CaptureCallback burstCaptureCallback = new BurstCaptureCallback(CameraController.this);
                                    // Stop preview
                                    captureSession.stopRepeating();
                                    // Burst
                                    captureSession.captureBurst(burstRequests, burstCaptureCallback, null);
                                    // Built requests keep their own target lists, so removing the
                                    // reader from the builder does not change what was sent.
                                    stillRequestBuilder.removeTarget(imageReader.getSurface());
                                }
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                if (null != activity && null != cameraDevice) {
                                    // Single still: TEMPLATE_STILL_CAPTURE aimed at the reader,
                                    // with the same continuous AF and FPS range choice as the
                                    // preview.
                                    stillRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                                    stillRequestBuilder.addTarget(imageReader.getSurface());
                                    stillRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                                    Range<Integer>[] aeRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                                    Range<Integer> aeRange = aeRanges[aeRanges.length - 1];

                                    Log.e("ex002", "fps in captureStill " + aeRange);

                                    stillRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, aeRange);

                                    // applyFlashMode writes into stillRequestBuilder, so it has to
                                    // come after the builder for this shot is created.
                                    applyFlashMode(flashMode);

                                    // Crop, AWB, scene mode and exposure compensation are copied
                                    // from the preview builder so the still matches what the
                                    // preview shows, including any crop set by setZoom.
                                    Rect cropRect = previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
                                    stillRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRect);

                                    int awbMode = previewRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE);
                                    stillRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, awbMode);
                                    int sceneMode = previewRequestBuilder.get(CaptureRequest.CONTROL_SCENE_MODE);
                                    stillRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);
                                    int exposureCompensation = previewRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
                                    stillRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);

                                    // Orientation
                                    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                                    // Display rotation becomes JPEG orientation through
                                    // ROTATION_DEGREES, for example ROTATION_270 becomes 270.
                                    stillRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, ROTATION_DEGREES.get(rotation));

                                    CameraCaptureSession.CaptureCallback stillCaptureCallback = new PhotoCaptureCallback(CameraController.this);
                                    // On the Nexus 6P the still is taken in a separate session
                                    if (!isNexus6P()) {
                                        // The repeating preview stops before the still;
                                        // PhotoCaptureCallback restarts it when the still
                                        // completes.
                                        captureSession.stopRepeating();
                                        captureSession.capture(stillRequestBuilder.build(), stillCaptureCallback, null);
                                        stillRequestBuilder.removeTarget(imageReader.getSurface());

                                    } else {
                                        // A session with only the reader surface replaces the
                                        // current one; StillSessionCallback sends the still once
                                        // it is configured, and StillCaptureDoneCallback then
                                        // rebuilds the preview session.
                                        cameraDevice.createCaptureSession(Arrays.asList(imageReader.getSurface()), stillSessionCallback, backgroundHandler);
                                    }

                                }
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState || skipFocusLock) {
                        // CONTROL_AF_STATE_FOCUSED_LOCKED or CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                        Log.e("Focus state ", "CONTROL_AF_STATE_FOCUSED_LOCKED or CONTROL_AF_STATE_NOT_FOCUSED_LOCKED");
                        // Reached when AF is locked, focused or not, or when the lock may be
                        // skipped; the shot still waits on the AE state.
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // AE converged, or not reported, means no precapture is needed and the
                        // shot is taken now; otherwise the precapture sequence runs first.
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            focusState = STATE_PICTURE_TAKEN;
                            if (burstMode && getSupportLevel() == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                                try {
                                    if (null != activity && null != cameraDevice) {
                                        stillRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                        stillRequestBuilder.addTarget(imageReader.getSurface());

                                        burstRequests = new ArrayList<>();
                                        for (int i = 0; i < burstCount; i++) {
                                            burstRequests.add(stillRequestBuilder.build());
                                        }

                                        CameraCaptureSession.CaptureCallback burstCaptureCallback = new BurstCaptureCallback(CameraController.this);
                                        // Stop preview
                                        captureSession.stopRepeating();
                                        // Burst
                                        captureSession.captureBurst(burstRequests, burstCaptureCallback, null);
                                        stillRequestBuilder.removeTarget(imageReader.getSurface());
                                    }
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                boolean autoFocusCheck = false;
                                if (autoFocusCheck) {
                                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                                    focusState = 0;
                                    try {
                                        // After this, the camera will go back to the normal state of preview.
                                        captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
                                    } catch (CameraAccessException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        if (null != activity && null != cameraDevice) {
                                            stillRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                                            stillRequestBuilder.addTarget(imageReader.getSurface());
                                            stillRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                                            Range<Integer>[] aeRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                                            Range<Integer> aeRange = aeRanges[aeRanges.length - 1];

                                            Log.e("ex002", "fps in captureStill " + aeRange);

                                            stillRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, aeRange);

                                            applyFlashMode(flashMode);

                                            Rect cropRect = previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
                                            stillRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRect);

                                            int awbMode = previewRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE);
                                            stillRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, awbMode);
                                            int sceneMode = previewRequestBuilder.get(CaptureRequest.CONTROL_SCENE_MODE);
                                            stillRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);
                                            int exposureCompensation = previewRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
                                            stillRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);

                                            // Orientation
                                            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                                            stillRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, ROTATION_DEGREES.get(rotation));

                                            CameraCaptureSession.CaptureCallback stillCaptureCallback = new PhotoCaptureCallback(CameraController.this);
                                            // On the Nexus 6P the still is taken in a separate session
                                            if (!isNexus6P()) {
                                                captureSession.stopRepeating();
                                                captureSession.capture(stillRequestBuilder.build(), stillCaptureCallback, null);
                                                stillRequestBuilder.removeTarget(imageReader.getSurface());

                                            } else {
                                                cameraDevice.createCaptureSession(Arrays.asList(imageReader.getSurface()), stillSessionCallback, backgroundHandler);
                                            }

                                        }
                                    } catch (CameraAccessException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        } else {
                            // Run the pre-capture sequence before taking the still
                            try {
                                // The precapture trigger goes out in one request built from the
                                // preview builder; from here the results decide when the still is
                                // taken.
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                                focusState = STATE_WAITING_PRECAPTURE;
                                captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                // Waits until AE shows that the precapture has started, through PRECAPTURE or
                // FLASH_REQUIRED, or until it cannot be observed: no AE state, or canSkipFocusLock
                // is true.
                case STATE_WAITING_PRECAPTURE: {
                    Log.e("Focus state ", "STATE_WAITING_PRECAPTURE");
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ||
                            canSkipFocusLock()) {
                        focusState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    Log.e("Focus state ", "STATE_WAITING_NON_PRECAPTURE");
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Any AE state other than PRECAPTURE, or none, means the precapture sequence
                    // has finished; the shot then takes the same burst or single path as in
                    // STATE_WAITING_LOCK.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        focusState = STATE_PICTURE_TAKEN;
                        if (burstMode && getSupportLevel() == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                            try {
                                if (null != activity && null != cameraDevice) {
                                    stillRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                    stillRequestBuilder.addTarget(imageReader.getSurface());

                                    burstRequests = new ArrayList<>();
                                    for (int i = 0; i < burstCount; i++) {
                                        burstRequests.add(stillRequestBuilder.build());
                                    }

                                    CameraCaptureSession.CaptureCallback burstCaptureCallback = new BurstCaptureCallback(CameraController.this);
                                    // Stop preview
                                    captureSession.stopRepeating();
                                    // Burst
                                    captureSession.captureBurst(burstRequests, burstCaptureCallback, null);
                                    stillRequestBuilder.removeTarget(imageReader.getSurface());
                                }
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                if (null != activity && null != cameraDevice) {
                                    stillRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                                    stillRequestBuilder.addTarget(imageReader.getSurface());
                                    stillRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                                    Range<Integer>[] aeRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                                    Range<Integer> aeRange = aeRanges[aeRanges.length - 1];

                                    Log.e("ex002", "fps in captureStill " + aeRange);

                                    stillRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, aeRange);

                                    applyFlashMode(flashMode);

                                    Rect cropRect = previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
                                    stillRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRect);

                                    int awbMode = previewRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE);
                                    stillRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, awbMode);
                                    int sceneMode = previewRequestBuilder.get(CaptureRequest.CONTROL_SCENE_MODE);
                                    stillRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);
                                    int exposureCompensation = previewRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
                                    stillRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);

                                    // Orientation
                                    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                                    stillRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, ROTATION_DEGREES.get(rotation));

                                    CameraCaptureSession.CaptureCallback stillCaptureCallback = new PhotoCaptureCallback(CameraController.this);
                                    // On the Nexus 6P the still is taken in a separate session
                                    if (!isNexus6P()) {
                                        captureSession.stopRepeating();
                                        captureSession.capture(stillRequestBuilder.build(), stillCaptureCallback, null);
                                        stillRequestBuilder.removeTarget(imageReader.getSurface());

                                    } else {
                                        cameraDevice.createCaptureSession(Arrays.asList(imageReader.getSurface()), stillSessionCallback, backgroundHandler);
                                    }


                                }
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                }

            }
        }

        // Partial results go through the state machine too, so a state can advance before the full
        // result arrives.
        @Override
        public final void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
            processResult(partialResult);
        }

        @Override
        public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // With focusState 0 nothing is waiting on a result, so the steady stream of preview
            // results is skipped.
            if (focusState != 0) {
                super.onCaptureCompleted(session, request, result);
                processResult(result);
            }
        }
    };
    /**
     * State callback for the JPEG-only session that processResult makes when isNexus6P() is true.
     */
    private CameraCaptureSession.StateCallback stillSessionCallback = new StillSessionCallback(this);


    /**
     * context must be an Activity, because it is cast and kept for system services and the window
     * rotation. The Handler built first takes the calling thread's looper, so the constructor has
     * to run on a thread that has one. It ends by choosing a back-facing camera.
     */
    public CameraController(Context context) {
        new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (CameraController.this.activity != null) {
                    Toast.makeText(CameraController.this.activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                }
            }
        };
        activity = (Activity) context;
        final String[] cameraIDs = getCameraIds();
        if (cameraIDs != null) {
            new StringBuilder("there are ").append(cameraIDs.length).append(" cameras on the devices");
            for (int i = 0; i < cameraIDs.length; i++) {
                new StringBuilder("camera #").append(i).append(": ").append(cameraIDs[i]);
            }
            selectCamera(CameraCharacteristics.LENS_FACING_BACK);
        }
    }

    /**
     * Takes the first camera whose LENS_FACING matches; if none matches, cameraId ends as the last
     * id listed. With ids "0" (back) and "1" (front), asking for front sets cameraId to "0" and
     * then stops at "1". If a characteristics lookup fails it returns early, keeping the last
     * cameraId assigned and both level flags false.
     */
    private void selectCamera(int lensFacing) {
        String[] cameraIds = getCameraIds();
        if (cameraIds != null) {
            limitedLevel = false;
            legacyLevel = false;
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = getCharacteristics(id);
                if (characteristics == null) {
                    return;
                }
                if (characteristics.get(CameraCharacteristics.LENS_FACING).intValue() == lensFacing) {
                    cameraId = id;
                    break;
                }
                cameraId = id;
            }
            int supportLevel = getCharacteristics(cameraId).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL).intValue();
            // LIMITED and LEGACY set their flags; FULL and any other level leave both false, so
            // getSupportLevel treats them as FULL.
            switch (supportLevel) {
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                    limitedLevel = true;
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                    legacyLevel = true;
                    break;
                default:
                    break;
            }

            Log.e("CAMERA2", "support level " + supportLevel);

        }
    }

    /**
     * Returns null when the camera service refuses the query.
     */
    private String[] getCameraIds() {
        CameraManager cameraManager = (CameraManager) this.activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return null;
        }
    }

    /**
     * Each call asks CameraManager again; hasFlash, isFrontCamera and the zoom queries do this on
     * every use.
     */
    private CameraCharacteristics getCharacteristics(String str) {
        CameraManager cameraManager = (CameraManager) this.activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            return cameraManager.getCameraCharacteristics(str);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs in a fixed order: read characteristics, pick the capture and preview sizes, tell
     * previewReadyListener, prepare the sound, reader and preview surface, then open the camera.
     * The reader and surface must exist before openCamera because onOpened aims the requests at
     * them.
     */
    @Override
    public final void startPreview(int viewWidth, int viewHeight, SurfaceTexture surfaceTexture, int rotation) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.surfaceTexture = surfaceTexture;
        displayRotation = rotation;
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        Size[] jpegSizes = map.getOutputSizes(ImageFormat.JPEG);
        // Sorted in place with SizeComparator; the last entry is taken as the largest, and
        // chooseCaptureSize indexes from the end of this same order.
        Collections.sort(Arrays.asList(jpegSizes), new SizeComparator());
        Size maxSize = jpegSizes[jpegSizes.length - 1];
        Log.e("CAMERA2", "largest max size: " + maxSize.getWidth() + " x " + maxSize.getHeight());

        // Aspect ratio of the largest JPEG size, for example 4032 x 3024 gives 1.3333334;
        // chooseCaptureSize looks for a size matching it exactly as a float.
        float ar = (float) maxSize.getWidth() / (float) maxSize.getHeight();

        // RAM estimate: four times the heap limit, in MiB. A 512 MiB heap limit gives 2048, which
        // picks the third-largest size in chooseCaptureSize.
        long deviceRam = (Runtime.getRuntime().maxMemory() * 4L) / 1024L / 1024L;

        Log.e("CAMERA2", "Device RAM(Mb) " + deviceRam);

        Size size = chooseCaptureSize(jpegSizes, deviceRam, ar);
        Log.e("CAMERA2", "largest optimized: " + size.getWidth() + " x " + size.getHeight());

        // The preview must cover the view and share the capture size's aspect ratio where a size
        // allows it.
        Size optimalPreviewSize = chooseOptimalPreviewSize(map.getOutputSizes(SurfaceTexture.class), viewWidth, viewHeight, size);
        previewSize = new Point(optimalPreviewSize.getWidth(), optimalPreviewSize.getHeight());

        Log.e("CAMERA2", "mPreviewSize is " + previewSize);

        // inform the listener that the preview size is known
        if (previewReadyListener != null) {
            // Called before the camera opens, so the view can be scaled as soon as the size is
            // known.
            previewReadyListener.adjustImageScaling();
        }

        // The previous sound is released before a new one replaces it, so repeated startPreview
        // calls do not keep old players.
        if (shutterSound != null) {
            shutterSound.release();
        }
        shutterSound = new MediaActionSound();
        shutterSound.load(MediaActionSound.SHUTTER_CLICK);

        // The reader delivers on backgroundHandler, where imageAvailableListener runs.
        imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
        Log.e("ex01", "mImageReader " + imageReader.getWidth() + " x " + imageReader.getHeight());
        imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);
        Log.e("CAMERA2", "initOutputSurface call... ");
        assert surfaceTexture != null;
        // Sets the buffer size the camera renders into, so preview frames arrive at previewSize
        // rather than at the texture's default.
        surfaceTexture.setDefaultBufferSize(previewSize.x, previewSize.y);
        previewSurface = new Surface(surfaceTexture);
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        try {
            // On success the permit stays taken and cameraStateCallback returns it; a refused open
            // returns it here. Waiting longer than 2.5 s throws.
            if (cameraOpenLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                cameraManager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
                return;
            }
            // Reached only when tryAcquire times out.
            throw new RuntimeException("Time out waiting to lock camera opening.");
        } catch (CameraAccessException e) {
            e.printStackTrace();
            cameraOpenLock.release();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        } catch (SecurityException e) {
            e.printStackTrace();
            cameraOpenLock.release();
        }
    }

    /**
     * Two passes: first the smallest size, as ordered by SizeComparator, whose aspect ratio equals
     * aspectSize's in integer math and that is at least minWidth x minHeight; failing that, the
     * largest-area size that fits inside minWidth x minHeight.
     */
    private static Size chooseOptimalPreviewSize(Size[] sizes, int minWidth, int minHeight, Size aspectSize) {
        List<Size> bigEnough = new ArrayList<>();
        int width = aspectSize.getWidth();
        int height = aspectSize.getHeight();
        for (Size option : sizes) {
            // Integer math: with aspect 4000 x 3000 and a 1080 x 1440 view, 1920 x 1440 passes
            // (1920 * 3000 / 4000 = 1440, and both sides are large enough), while 1280 x 720 fails
            // the ratio because 960 is not 720.
            if (option.getHeight() == (option.getWidth() * height) / width && option.getWidth() >= minWidth && option.getHeight() >= minHeight) {
                bigEnough.add(option);
            }
        }
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeComparator());
        }
        // Otherwise take the largest size that fits into the view
        Size largest = null;
        for (Size option : sizes) {
            // Takes an option only when it is no wider and no taller than the view and its area
            // beats the current pick; on equal areas the earlier option stays.
            if (!(option.getWidth() > minWidth || option.getHeight() > minHeight || (largest != null && (largest.getWidth() * largest.getHeight()) >= (option.getWidth() * option.getHeight())))) {
                largest = option;
            }
        }
        Log.e("CAMERA2", "PreviewSize: " + largest.getWidth() + " x " + largest.getHeight());
        return largest;
    }

    @Override
    public final boolean hasMultipleCameras() {
        // True for two or more camera ids.
        return getCameraIds().length > 1;
    }

    @Override
    public final void takePicture() {
        // The JPEG arrives later in imageAvailableListener and goes to photoListener.
        captureWithAutoFocus();
    }

    @Override
    public final void setStopRequested(boolean requested) {
        // Read on each stepwise burst frame and when ShutterTimer finishes; it stays set until
        // cleared here or by a stepwise burst.
        stopRequested = requested;
        Log.e("CAMERA2", "Action stoped ? " + requested);
    }

    /**
     * Needs previewRequestBuilder from onOpened. The START trigger stays in previewRequestBuilder
     * until a completion callback sets CANCEL, so other builds in between carry it too. Without a
     * session, focusState still changes but no request is sent.
     */
    final void captureWithAutoFocus() {
        // This is how to tell the camera to lock focus.
        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            focusState = STATE_WAITING_LOCK;
            if (captureSession != null)
                captureSession.capture(previewRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies flashMode to stillRequestBuilder, not to the preview, and sets nothing when
     * hasFlash() is false. Mode 2 switches the AE mode instead of setting FLASH_MODE.
     */
    final void applyFlashMode(int flashMode) {
        // hasFlash reads the current camera on each call; without a flash the builder is left as
        // it is. The initial -1 falls to the last branch and sets FLASH_MODE_OFF.
        if (!hasFlash()) {
            return;
        }
        // 1: flash on, 2: auto flash, otherwise off
        if (flashMode == 1) stillRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE);
        else if (flashMode == 2) stillRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        else stillRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
    }

    @Override
    public final void stopPreview() {
        try {
            // The permit is given back in finally so the next startPreview can take it; session,
            // device and reader are closed in that order and their fields cleared.
            cameraOpenLock.acquire();
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraOpenLock.release();
        }
    }

    @Override
    public final Point getPreviewSize() {
        return previewSize;
    }

    @Override
    public final void switchCamera() {
        Log.e("CAMERA2", "swap...");

        // Flips between back and front; selectCamera falls back to the last id when no camera
        // faces the other way.
        int facing = getCharacteristics(this.cameraId).get(CameraCharacteristics.LENS_FACING).intValue();
        if (facing == CameraCharacteristics.LENS_FACING_BACK) {
            selectCamera(CameraCharacteristics.LENS_FACING_FRONT);
        } else {
            selectCamera(CameraCharacteristics.LENS_FACING_BACK);
        }
        // The old session, device and reader are closed and then replaced by startPreview;
        // focusState is reset so a shot in progress on the old camera is abandoned.
        if (captureSession != null) {
            captureSession.close();
        }
        if (cameraDevice != null) {
            cameraDevice.close();
        }
        if (imageReader != null) {
            imageReader.close();
        }
        focusState = 0;
        startPreview(viewWidth, viewHeight, surfaceTexture, displayRotation);
    }

    /**
     * Maps i to a crop of the active array: i at or below 0 becomes 1, otherwise i * 10. Example:
     * active array 4000 x 3000, maximum zoom 4 (divisor 2) and i = 5 give 50, shrinkX 500, shrinkY
     * 375 and the crop 270, 207, 3749, 2812, which is 3479 wide, above the 1000 limit.
     */
    @Override
    public final void setZoom(int i) {
        if (i <= 0) {
            i = 1;
        } else {
            i *= 10;
        }
        if (characteristics != null) {
            Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // intValue drops the fraction, so a maximum of 3.5 counts as 3 both in the divisor and
            // in the size limit.
            int maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue();
            // At least 1: a maximum zoom below 2 would make the divisor 0
            int zoomDivisor = Math.max(1, maxZoom / 2);
            int centerX = rect.centerX();
            int centerY = rect.centerY();
            int shrinkX = (i * centerX) / 100 / zoomDivisor;
            int shrinkY = (i * centerY) / 100 / zoomDivisor;
            int cropWidth = rect.right - shrinkX - 1 - 20;
            int cropHeight = rect.bottom - shrinkY - 1 - 20;
            // The crop's width and height take off the whole shrink and the 20-pixel inset. A crop
            // smaller than the active array divided by the maximum zoom is not applied.
            if (cropWidth >= rect.right / maxZoom && cropHeight >= rect.bottom / maxZoom) {
                // Half of the shrink is taken from each side, so the crop stays centred.
                Rect crop = new Rect(20 + shrinkX / 2, 20 + shrinkY / 2, rect.right - shrinkX / 2 - 1, rect.bottom - shrinkY / 2 - 1);
                // The crop goes into previewRequestBuilder, so the next still copies it, and the
                // repeating preview restarts with it at once.
                this.previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, crop);
                try {
                    if (this.captureSession != null) {
                        this.captureSession.setRepeatingRequest(this.previewRequestBuilder.build(), this.captureCallback, this.backgroundHandler);
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            } else {
                Log.i("sb_zoom", "sb_zoomsb_zoomsb_zoom");
            }
        }
    }

    @Override
    public final int getMaxZoom() {
        // The maximum digital zoom truncated to an int and multiplied by 20; 4.0 gives 80.
        return getCharacteristics(this.cameraId).get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue() * 20;
    }

    @Override
    public final boolean isZoomSupported() {
        // True when the camera reports any maximum digital zoom above 0.
        return getCharacteristics(cameraId).get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).floatValue() > 0.0F;
    }

    @Override
    public final void setPictureListener(FrameCallback listener) {
        photoListener = listener;
    }

    @Override
    public final void setPreviewListener(PreviewSizeAdjuster listener) {
        previewReadyListener = listener;
    }

    @Override
    public final void setCameraOpenedListener(VoidCallback listener) {
        cameraOpenedListener = listener;
    }

    @Override
    public final void setBurstProgressListener(PositionListener listener) {
        burstProgressListener = listener;
    }

    @Override
    public final void setReadyCallback(ReadyCallback listener) {
        this.finishListener = listener;
    }

    private boolean isLegacyLevel() {
        Log.e("ex02", "isSupportLevelLegacy " + legacyLevel);
        return legacyLevel;
    }

    // Hardware level as reported by the camera: legacy, limited or full
    private int getSupportLevel() {
        return isLegacyLevel() ? CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                : (limitedLevel ? CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
                : CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    }

    // Focus lock is not awaited on legacy devices, the front camera or fixed-focus lenses
    private boolean canSkipFocusLock() {
        CameraCharacteristics cameraCharacteristics = getCharacteristics(cameraId);
        return isLegacyLevel() || isFrontCamera()
                || cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE).floatValue() == 0.0F;
    }

    @Override
    public final void startBurst(int i) {
        // burstMode is set before captureWithAutoFocus because processResult reads it to choose
        // captureBurst or single stills. startBurst(3) sets burstCount and burstRemaining to 3 and
        // makes a list with room for 3 frames.
        burstMode = true;
        burstSaved = false;
        burstCount = i;
        burstRemaining = i;
        if (this.burstDatas != null) {
            this.burstDatas.clear();
        }
        this.burstDatas = new ArrayList<>(i);
        captureWithAutoFocus();
    }

    @Override
    public final void startTimer(int i) {
        Log.e("ex03", "seconds " + i);
        // Seconds become milliseconds, so 3 gives 3000, with a tick every second; the timer calls
        // captureWithAutoFocus when done.
        new ShutterTimer(this, (long) (i * 1000)).start();
    }

    @Override
    public final boolean hasFlash() {
        // Unboxes FLASH_INFO_AVAILABLE of the current camera, looked up again on each call.
        return getCharacteristics(this.cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE).booleanValue();
    }

    @Override
    public final void setFlashMode(int i) {
        // Sets the preview AE mode back to ON and only stores the choice; the choice reaches a
        // still request through applyFlashMode when processResult builds the shot.
        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        flashMode = i;
    }

    @Override
    public final boolean supportsFlashModes() {
        // True only when the AE modes include ON, ON_AUTO_FLASH and ON_ALWAYS_FLASH; singleMode
        // marks ON_AUTO_FLASH and autoMode marks ON_ALWAYS_FLASH. A camera listing OFF, ON and
        // ON_AUTO_FLASH gives false.
        boolean singleMode = false;
        boolean onMode = false;
        boolean autoMode = false;
        int[] flashModes = getCharacteristics(cameraId).get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);

        if (flashModes == null) {
            return false;
        }

        // The first three modes are logged only when there are more than two, so the indexes stay
        // in range.
        if (flashModes.length > 2) {
            Log.e("CONTROL_AE_MODE", "flashModes " + flashModes[0] + " " + flashModes[1] + " " + flashModes[2]);
        }

        int length = flashModes.length;
        for (int i = 0; i < length; i++) {
            int flashMode = flashModes[i];

            if (flashMode == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH) {
                Log.e("CONTROL_AE_MODE", "CONTROL_AE_MODE_ON_AUTO 2");
                singleMode = true;
            } else if (flashMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH) {
                Log.e("CONTROL_AE_MODE", "CONTROL_AE_MODE_ON_ALWAYS 3");
                autoMode = true;
            } else if (flashMode == CaptureRequest.CONTROL_AE_MODE_ON) {
                Log.e("CONTROL_AE_MODE", "CONTROL_AE_MODE_ON 1");
                onMode = true;
            }
        }

        boolean aeFlashMode = singleMode && onMode && autoMode;

        return aeFlashMode;
    }

    @Override
    public final boolean isFrontCamera() {
        // Compares LENS_FACING of the current camera, looked up again on each call.
        return getCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING).intValue() == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public final void startBackgroundThread() {
        // Must run before startPreview; the handler from this thread is the one given to
        // openCamera, the reader and the capture calls.
        backgroundThread = new HandlerThread("Android_L_Camera");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    @Override
    public final void stopBackgroundThread() {
        // quitSafely lets messages that are already due run before the looper stops, and join
        // waits for the thread to end.
        backgroundThread.quitSafely();

        try {
            this.backgroundThread.join();
            this.backgroundThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void setShutterSoundEnabled(boolean enabled) {
        shutterSoundEnabled = enabled;
    }

    private boolean isNexus6P() {
        // deviceModel is set in onOpened; the session setup and the shot paths call this only
        // after that.
        return deviceModel.equals("Nexus 6P");
    }

    /**
     * Picks from the ascending sizes by estimated RAM: the largest above 2048 MiB, the third
     * largest from 1024 to 2048, and the fifth largest below 1024. It then steps to smaller sizes
     * until the float aspect ratio equals ar exactly, or keeps the smallest when none does. For
     * example, 1024 gives decreaseCount 3.
     */
    private static Size chooseCaptureSize(Size[] sizes, long deviceRam, float ar) {
        Size maxSize;

        // With ascending sizes 640x480, 1280x720, 1920x1080 and 4000x3000 and ar 1.3333334: RAM
        // 3000 starts at 4000x3000, which matches; RAM 1500 starts at 1280x720, misses the ratio
        // and steps to 640x480; RAM 512 is clamped to 4 and starts at 640x480.
        int decreaseCount = 1;
        if (deviceRam >= 1024L && deviceRam <= 2048L)
            decreaseCount = 3;
        else if (deviceRam <= 1024)
            decreaseCount = 5;
        // A camera with fewer sizes starts at its smallest
        decreaseCount = Math.min(decreaseCount, sizes.length);

        maxSize = sizes[sizes.length - decreaseCount];

        // Step down to smaller sizes until the aspect ratio matches
        while ((float) maxSize.getWidth() / (float) maxSize.getHeight() != ar) {
            if (sizes.length > decreaseCount) {
                decreaseCount++;
                maxSize = sizes[sizes.length - decreaseCount];
            } else {
                // No smaller size is left, so the smallest one is kept
                break;
            }
        }

        return maxSize;
    }
}
