// STAND-IN host part, not part of the app (README.md): the camera device and GL surface that Robolectric lacks.
package standin;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

/**
 * STAND-IN, not part of the app (test host): a camera device that, like a real one, delivers the
 * session callbacks on the calling thread's looper when no handler is given, fills request builders
 * with the template's control defaults, and tells the host which camera the session runs on.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class StandInCameraDevice extends ShadowCameraDeviceImpl {
    @RealObject
    private CameraDevice device;

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        CameraHost.sessionCamera = device.getId();
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }

    /** Request builders come with the template's control defaults, as from a device. */
    @Implementation
    @Override
    protected CaptureRequest.Builder createCaptureRequest(int template) {
        CaptureRequest.Builder builder = super.createCaptureRequest(template);
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        return builder;
    }
}
