// STAND-IN host part, not part of the app (README.md): the camera device and GL surface that Robolectric lacks.
package standin;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.util.List;

/**
 * STAND-IN, not part of the app (test host): a capture session that answers like a device. Each
 * single or burst capture gets a result with focus locked and exposure converged, and each request
 * that targets an image reader gets a JPEG frame there; the host is told the repeating request
 * and the last request that produced a picture.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class StandInCaptureSession extends ShadowCameraCaptureSessionImpl {
    @RealObject
    private CameraCaptureSession session;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        CameraHost.repeatingRequest = request;
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        answer(request, callback, handler);
        return super.capture(request, callback, handler);
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        for (CaptureRequest request : requests) {
            answer(request, callback, handler);
        }
        return 1;
    }

    private void answer(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler handler) {
        Handler target = handler != null ? handler : new Handler(Looper.myLooper());
        target.post(() -> {
            if (callback != null) {
                callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                        .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                        .build());
            }
            for (Surface surface : request.getTargets()) {
                if (StandInImageReader.deliver(surface)) {
                    CameraHost.pictureRequest = request;
                }
            }
        });
    }
}
